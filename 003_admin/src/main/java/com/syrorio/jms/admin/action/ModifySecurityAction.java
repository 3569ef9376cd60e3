package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ModifySecurityForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.admin.util.ServerProperties;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;

import java.io.IOException;

import javax.jms.QueueConnectionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action behind the security list. It routes a delete, new or edit request for a group,
 * user or acl, and for a delete removes the element through the security admin.
 */
public class ModifySecurityAction extends Action
{
	//---------------------------------------------------------------------
	// Constants and class data
	//---------------------------------------------------------------------
	private static final boolean _debug = false;
	
	public static final String NEW_ACTION = "new";
	
	
	//---------------------------------------------------------------------
	// Public Methods 
	//---------------------------------------------------------------------
	public ActionForward perform( ActionMapping mapping,
								  ActionForm form, 
								  HttpServletRequest request, 
			  					  HttpServletResponse response )
		throws IOException, ServletException
	{
		String currentForward = "";
		
		// Grab the user form
		ModifySecurityForm securityForm = ( ModifySecurityForm ) form;
		
		// Get the server form Bean from the session
		ServerForm serverForm = ( ServerForm ) request.getSession().getAttribute( "serverForm" );
		// A missing "serverForm" attribute means the session has expired. Nothing below can run
		// without its connection details.
		if( serverForm == null )
		{
			ActionErrors newErrors = new ActionErrors();
			newErrors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.connectionTimeout" ) );
        		saveErrors( request, newErrors );
			
			// The current session is invalid. send a message back to the user
			// and toss them back to the login page.
			return mapping.findForward( "disconnected" );		
		}
			
		// Grab the form data 
		String deleteButton = securityForm.getDeleteButton();
		String newButton = securityForm.getNewButton();
		// The form's setter has already lower-cased the type, so the literals below are lower
		// case. The type must be non-null here. Any type other than "group" or "user" is treated
		// as an acl.
		String securityType = securityForm.getSecurityType().toLowerCase();		
		
		// Decide which button was hit
		if( ( deleteButton != null ) && ( deleteButton.length() > 0 ) )
		{
			// Delete the security element and figure out which
			// page the user goes to next
			currentForward = deleteSecurityElement( request, serverForm, 
					securityType, securityForm.getSecurityName() );
			return mapping.findForward( currentForward );
		}
		else if( ( newButton != null ) && ( newButton.length() > 0 ) )
		{
			// Create a new security element. Clear out the name and
			// return saying we want to do a new operation.
			serverForm.setSecurityName( "" );
			// Each security type has its own page, so the "new" and "edit" branches each pick one
			// of three forwards rather than a single one.
			if( securityType.equals( "group" ) )
				return mapping.findForward( "new_group" );
			else if( securityType.equals( "user" ) )
				return mapping.findForward( "new_user" );
			else
				return mapping.findForward( "new_acl" );
		}
		else
		{
			// Remember the security element being edited
			serverForm.setSecurityName( securityForm.getSecurityName() );
			if( securityType.equals( "group" ) )
				return mapping.findForward( "edit_group" );
			else if( securityType.equals( "user" ) )
				return mapping.findForward( "edit_user" );
			else
				return mapping.findForward( "edit_acl" );
		}
	}		
	
	
	//---------------------------------------------------------------------
	// Private Methods 
	//---------------------------------------------------------------------
	private String deleteSecurityElement( HttpServletRequest request,
									  ServerForm serverForm,
			  				  		  String securityType,
			  				  		  String securityName )
		throws ServletException
	{
		// Returns "disconnected" if no security admin can be obtained. It returns "failure" for a
		// reserved group name or for the logged-in user, leaving the element in place, and
		// "delete" on success.
		ActionErrors newErrors = new ActionErrors();
		JMQConnection connection = null; // JMQConnection object
		JMQSecurityAdmin securityAdmin = null; // Security admin object
	
		// Establish connection
		try
		{
			// The security admin is reached through a queue connection whatever the element type
			// is.
			QueueConnectionFactory qf = new JMQQueueConnectionFactory( "iiop", serverForm.getHostName(),
					"admin", Integer.parseInt( serverForm.getHostPort() ), serverForm.getUserName(), serverForm.getPassword() );
			connection = ( JMQConnection ) qf.createQueueConnection();
			  
			// Get the security admin
			securityAdmin = connection.getSecurityAdmin();
		}
		catch( Exception e )
		{
			if( connection != null )
			{
				try { connection.close(); } catch( Exception ce ) { }
			}
			newErrors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.connectionFailed" ) );
			saveErrors( request, newErrors );
			return "disconnected";
		}			
			
		// Delete it	
		try
		{
			if( securityType.equals( "group" ) )
			{
				// The name is upper-cased before it is looked up in RESERVED_SECURITY_GROUPS. A
				// match stops the delete with an error.
				if( ServerProperties.RESERVED_SECURITY_GROUPS.contains( securityName.toUpperCase() ) )
				{
					newErrors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.reservedGroupName" ) );
					saveErrors( request, newErrors );
					connection.close();
					return "failure";
				}
				else
					securityAdmin.deleteGroup( securityName );
			}
			else if( securityType.equals( "user" ) )
			{
				// Don't delete the user that we're logged in as!
				if( securityName.equalsIgnoreCase( serverForm.getUserName() ) )
				{
					// The comparison ignores case, so deleting "ADMIN" is refused while logged in
					// as "admin".
					newErrors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.reservedUserName" ) );
					saveErrors( request, newErrors );
					connection.close();
					return "failure";
				}
				else
					securityAdmin.deleteUser( securityName );
			}
			else
				securityAdmin.deleteAcl( securityName );
			
			connection.close();
			
			// Determine the current navigation string
			return "delete";	
		}
		catch( Exception e )
		{
			try
			{
				connection.close();
			}
			catch( Exception closeException )
			{
			}
			throw new ServletException( ExceptionHelper.getStackTrace( e ) );
		}
	}
}
