package com.syrorio.jms.admin.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean behind the destination list. It records which button was pressed and which destination
 * it applies to.
 */
public class ModifyDestForm extends ActionForm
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
	 * Return the destination type
	 */
	public String getDestinationType()
	{
		return _destType;
	}
	
	/**
	 * Set the destination type
	 */	
	public void setDestinationType( String destinationType )
	{
		// Lower-cased on set, so "Queue" is stored as "queue". A null argument throws
		// NullPointerException, so validate sees null only if the type was never submitted.
		_destType = destinationType.toLowerCase();		
	}
	
	/**
	 * Return the destination name
	 */
	public String getDestinationName()
	{
		return _destName;
	}
	
	/**
	 * Set the destination name
	 */	
	public void setDestinationName( String destName )
	{
		_destName = destName;		
	}

	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		ActionErrors errors = new ActionErrors();
		
		// Make sure we know the destination type
		if( _destType == null || _destType.length() < 1 )
       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noDestinationType" ) );						       				 
		
		// Make sure we have a destination name set.
		if( _newButton == null || _newButton.length() <= 0 )
		{
			// A name is required unless the new button was pressed. A new destination has no name
			// yet, while delete and edit both act on an existing one.
			if( _destName == null || _destName.length() < 1 )
	      		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noDestinationName" ) );					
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
	
	// Holds the current destination type
	private String _destType = null;
	
	// Holds the current destination name
	private String _destName = null;
	
	
	private static final String NEW_BUTTON_NAME = "new";
}
