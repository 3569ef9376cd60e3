package com.syrorio.jms.admin.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for adding or changing a user. The password has to be typed twice.
 */
public class ChangeUserForm extends ActionForm
{
	//---------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------
	/**
	 * Return the action that is currently being performed
	 */
	public String getAction()
	{
		return _action;
	}
	
	/**
	 * Set the action that is currently being performed
	 */	
	public void setAction( String action )
	{
		_action = action;
	}

	/**
	 * Return the user name
	 */
	public String getUserName()
	{
		return _userName;
	}
	
	/**
	 * Set the user name
	 */	
	public void setUserName( String userName )
	{
		_userName = userName;
	}
	
	/**
	 * Return the password
	 */
	public String getPassword()
	{
		return _password;
	}
	
	/**
	 * Set the password
	 */	
	public void setPassword( String password )
	{
		_password = password;
	}	

	/**
	 * Return the passwordAgain
	 */
	public String getPasswordAgain()
	{
		return _passwordAgain;
	}
	
	/**
	 * Set the passwordAgain
	 */	
	public void setPasswordAgain( String passwordAgain )
	{
		_passwordAgain = passwordAgain;
	}	
	
	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		// All checks run independently, so one bad submission can report several errors.
		ActionErrors errors = new ActionErrors();
		
		// Check the action
		if( _action == null || _action.length() < 1 )
       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noConfigAction" ) );
		
		// Make sure we have a user name
		if( _userName == null || _userName.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noUserName" ) );						       				 
		
		// Make sure we have a password
		if( _password == null || _password.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noPassword" ) );						       				 
	
		// Make sure we have a password again	
		if( _passwordAgain == null || _passwordAgain.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noPasswordAgain" ) );					       				 
	
		// Make sure they match
		if( _password != null )
		{
			// This runs only when a password was given, and the comparison is case-sensitive. If
			// the second entry is missing, equals(null) is false, so both noPasswordAgain and
			// badPassword are reported. Two empty strings match here, but the earlier checks have
			// already flagged them.
			if( !_password.equals( _passwordAgain ) )
	       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.badPassword" ) );
		}
		
		return errors;
	}
	

	//---------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------

	// The current operation
	private String _action = null;
	
	// The user name
	private String _userName = null;
	
	// The password
	private String _password = null;

	// The password again
	private String _passwordAgain = null;
}
