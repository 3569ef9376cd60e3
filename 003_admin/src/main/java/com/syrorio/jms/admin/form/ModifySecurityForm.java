package com.syrorio.jms.admin.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean behind the security list. It records which button was pressed and the type and name of
 * the group, user or acl it applies to.
 */
public class ModifySecurityForm extends ActionForm
{
	//---------------------------------------------------------------------
	// Public Methods 
	//---------------------------------------------------------------------
	/**
	 * Return the new button action
	 */
	public String getNewButton()
	{
		return _newButton;
	}
	
	/**
	 * Set the new button action
	 */
	public void setNewButton( String newButton )
	{
		_newButton = newButton;
	}
	
	/**
	 * Return the delete button action
	 */
	public String getDeleteButton()
	{
		return _deleteButton;
	}
	
	/**
	 * Set the delete button action
	 */
	public void setDeleteButton( String deleteButton )
	{
		_deleteButton = deleteButton;		
	}

	/**
	 * Return the security type
	 */
	public String getSecurityType()
	{
		return _securityType;
	}
	
	/**
	 * Set the security type
	 */	
	public void setSecurityType( String securityType )
	{
		// Lower-cased on set, so the action can compare against lower-case literals. A null
		// argument throws NullPointerException.
		_securityType = securityType.toLowerCase();		
	}
	
	/**
	 * Return the security name
	 */
	public String getSecurityName()
	{
		return _securityName;
	}
	
	/**
	 * Set the security name
	 */	
	public void setSecurityName( String securityName )
	{
		_securityName = securityName;		
	}

	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		ActionErrors errors = new ActionErrors();
		
		// Make sure we know the security type
		if( _securityType == null || _securityType.length() < 1 )
       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noSecurityType" ) );						       				 
		
		// Make sure we have a security name set.
		if( _newButton == null || _newButton.length() <= 0 )
		{
			// A name is required unless the new button was pressed. Delete and edit both act on an
			// existing element, while a new one has no name yet.
			if( _securityName == null || _securityName.length() < 1 )
	      		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noSecurityName" ) );					
		}
		
		return errors;
	}	


	//---------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------

	// Holds if the new button was pressed
	private String _newButton = null;
	
	// Holds if the delete button was pressed
	private String _deleteButton = null;
	
	// Holds the current security type
	private String _securityType = null;
	
	// Holds the current security name
	private String _securityName = null;
	
	
	private static final String NEW_BUTTON_NAME = "new";
}
