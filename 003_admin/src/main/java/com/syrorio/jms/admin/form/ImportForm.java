/*
 * Form bean that carries one uploaded file for import and checks in validate that a file of
 * positive size was sent.
 */
package com.syrorio.jms.admin.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class ImportForm extends ActionForm
{
	//---------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------
	/**
	 * Return the file to import
	 */
	public FormFile getFile()
	{
		return _file;
	}
	
	/**
	 * Set the file to import
	 */	
	public void setFile( FormFile file )
	{
		_file = file;
	}
	
	/**
	 * Perform form validation
	 */			
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
	{
		// A null file and an empty upload both give the same single "error.noFile" global error;
		// any positive size passes, with no check of the file's content or type.
		ActionErrors errors = new ActionErrors();
		
		// Make sure the file is valid
		if( _file == null || _file.getFileSize() <= 0 )
	       	errors.add( ActionErrors.GLOBAL_ERROR, new ActionError( "error.noFile" ) );					 
		
		return errors;
	}
	

	//---------------------------------------------------------------------
	// Data
	//---------------------------------------------------------------------
	private FormFile _file = null;
}
