package com.syrorio.jms.admin.form;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for adding or changing an acl. It holds the action, the acl name and the principals as
 * one colon-separated string.
 */
public class ChangeAclForm extends ActionForm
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
	 * Return the acl name
	 */
	public String getAclName()
	{
		return _aclName;
	}
	
	/**
	 * Set the acl name
	 */	
	public void setAclName( String aclName )
	{
		_aclName = aclName;
	}
	
	/**
	 * Return the list of principals
	 */
	public String getPrincipalList()
	{
		return _principalList;
	}
	
	/**
	 * Set the list of principals
	 */	
	public void setPrincipalList( String _principals )
	{
		_principalList = _principals;
	}	
	
	/**
	 * Return an enumeration of current principals
	 */
	public Enumeration getPrincipalEnumeration()
	{
		// Splits on ':' only, and StringTokenizer skips empty pieces, so "a::b" yields "a" and
		// "b". The list must have been set; a null list makes the tokenizer throw
		// NullPointerException.
		return new StringTokenizer( _principalList, PRINCIPAL_LIST_DELIMINATORS );
	}
	
	
	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		// The principal list is not checked, so an acl with no principals passes validation.
		ActionErrors errors = new ActionErrors();
		
		// Check the action
		if( _action == null || _action.length() < 1 )
       		errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noConfigAction" ) );
		
		// Make sure we have an acl name
		if( _aclName == null || _aclName.length() < 1 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noAclName" ) );					       				 
		
		return errors;
	}
	

	//---------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------

	// The current operation
	private String _action = null;
	
	// The acl name
	private String _aclName = null;

	// The list of principals
	private String _principalList = null;
	/**
	 * Principals here are split on ':' alone, while group user lists also accept ';' and ','.
	 */
	private String PRINCIPAL_LIST_DELIMINATORS = ":";
}
