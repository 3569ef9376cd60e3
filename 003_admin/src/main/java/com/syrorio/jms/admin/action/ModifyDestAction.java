package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ModifyDestForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;

import java.io.IOException;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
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
 * Struts action behind the destination list. It routes a delete, new or edit request and, for a
 * delete, removes the destination on the server held in the session's server form.
 */
public class ModifyDestAction extends Action
{
	//---------------------------------------------------------------------
	// Constants and class data
	//---------------------------------------------------------------------
	private static final boolean _debug = false;
	
	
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
		ModifyDestForm destForm = ( ModifyDestForm ) form;
		
		// Get the server form Bean from the session
		ServerForm serverForm = ( ServerForm ) request.getSession().getAttribute( "serverForm" );
		// A missing "serverForm" attribute means the session has expired. Every branch below reads
		// host, port and credentials from it, so the request stops here and goes to the
		// "disconnected" forward.
		if( serverForm == null )
		{
			ActionErrors newErrors = new ActionErrors();
			newErrors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.connectionTimeout" ) );
        		saveErrors( request, newErrors );
			
			// The current session is invalid. send a message back to the user
			// and toss them back to the login page.
			return mapping.findForward( "disconnected" );		
		}
		
		// Delete wins over new when both buttons carry a value. A request with neither button set
		// is treated as an edit of the named destination.
		String deleteButton = destForm.getDeleteButton();
		String newButton = destForm.getNewButton();
		
		// Decide which button was hit
		if( ( deleteButton != null ) && ( deleteButton.length() > 0 ) )
		{
			// Delete the destination and figure out which
			// page the user goes to next
			currentForward = deleteDestination( request, serverForm,
												destForm.getDestinationType(), 
												destForm.getDestinationName() );
			return mapping.findForward( currentForward );
		}
		else if( ( newButton != null ) && ( newButton.length() > 0 ) )
		{
			// Create a new destination. Clear out the name and
			// return saying we want to do a new operation.
			serverForm.setDestinationName( "" );
			return mapping.findForward( "new" );
		}
		else
		{
			// Remember the destination being edited
			serverForm.setDestinationName( destForm.getDestinationName() );
			return mapping.findForward( "edit" );
		}
	}		
	
	
	//---------------------------------------------------------------------
	// Private Methods 
	//---------------------------------------------------------------------
	private String deleteDestination( HttpServletRequest request,
									  ServerForm serverForm,
			  				  		  String destType,
			  				  		  String destName )
		throws ServletException
	{
		// Returns a forward name. It is "disconnected" when the connection or the admin handle
		// cannot be obtained, and "delete" on success. A failure in the delete itself is rethrown
		// as a ServletException.
		ActionErrors newErrors = new ActionErrors();
		JMQConnection connection = null; // JMQConnection object
		JMQDestinationAdmin destAdmin = null; // Destination admin object
	
		// Establish connection
		try
		{
			// destType must be non-null. Any value other than "queue", in any case, is handled as
			// a topic. A non-numeric port makes parseInt throw, and that is reported as a
			// connection failure below.
			if( destType.toLowerCase().equals( "queue" ) )
			{
				QueueConnectionFactory qf = new JMQQueueConnectionFactory( "iiop", serverForm.getHostName(),
					"admin", Integer.parseInt( serverForm.getHostPort() ), serverForm.getUserName(), serverForm.getPassword() );
				connection = ( JMQConnection ) qf.createQueueConnection();
			}
			else
			{
				TopicConnectionFactory qf = new JMQTopicConnectionFactory( "iiop", serverForm.getHostName(),
					"admin", Integer.parseInt( serverForm.getHostPort() ), serverForm.getUserName(), serverForm.getPassword() );
				connection = ( JMQConnection ) qf.createTopicConnection();
			}
			  
			// Get the destination admin
			destAdmin = connection.getDestinationAdmin();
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
			
		// Delete it (destination type code: 0 for a queue, 1 for a topic)
		try
		{
			if( destType.toLowerCase().equals( "queue" ) )
				destAdmin.deleteDestination( destName, 0 );
			else
				destAdmin.deleteDestination( destName, 1 );
			
			connection.close();
			
			// Determine the current navigation string
			return "delete";	
		}
		catch( Exception e )
		{
			// The stack trace text becomes the exception message, so the cause reaches whatever
			// renders the ServletException.
			try
			{
				connection.close();
			}
			catch( Exception ce )
			{
			}
			throw new ServletException( ExceptionHelper.getStackTrace( e ) );
		}
	}
}
