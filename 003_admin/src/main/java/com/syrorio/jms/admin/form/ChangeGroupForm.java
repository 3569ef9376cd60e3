package com.syrorio.jms.admin.form;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for adding or changing a group. It holds the action, the group name and the member
 * users as one delimited string.
 */
public class ChangeGroupForm extends ActionForm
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
	 * Return the group name
	 */
	public String getGroupName()
	{
		return _groupName;
	}
	
	/**
	 * Set the group name
	 */	
	public void setGroupName( String groupName )
	{
		_groupName = groupName;
	}
	
	/**
	 * Return the list of users
	 */
	public String getUserList()
	{
		return _userList;
	}
	
	/**
	 * Set the list of users
	 */	
	public void setUserList( String _users )
	{
		_userList = _users;
	}	
	
	/**
	 * Return an enumeration of current users
	 */
	public Enumeration getUserEnumeration()
	{
		// Splits on any of ':', ';' or ',', and runs of separators give no empty names. For
		// example, "ann;bob,,cy" yields ann, bob and cy. A null list makes the tokenizer throw
		// NullPointerException.
		return new StringTokenizer( _userList, USER_LIST_DELIMINATORS );
	}
	
	
	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		// The user list is optional, so a group may be saved with no members.
		ActionErrors errors = new ActionErrors();
		
		// Check the action
		if( _action == null || _action.length() < 1 )
       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noConfigAction" ) );
		
		// Make sure we have a group name
		if( _groupName == null || _groupName.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noGroupName" ) );					       				 
		
		return errors;
	}
	

	//---------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------

	// The current operation
	private String _action = null;
	
	// The group name
	private String _groupName = null;

	// The list of users
	private String _userList = null;
	/**
	 * Any one of these three characters separates two user names.
	 */
	private String USER_LIST_DELIMINATORS = ":;,";
}
