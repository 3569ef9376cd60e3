/*
 * Handles a Struts upload request by streaming the file from ImportForm to
 * JMQConfig.setConfiguration, together with the host, port and credentials in the session's
 * ServerForm. Any failure, including a non-numeric port, is shown as error.badImport with the
 * exception message and the "failure" forward. On success it clears the selected destination and
 * security names and forwards to "success".
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ImportForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.server.JMQConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportAction extends Action 
{
	/**
	 * Loads an uploaded configuration file into the connected server.
	 */
	public ActionForward perform(
    	ActionMapping mapping,
	    ActionForm form,
      	HttpServletRequest request,
      	HttpServletResponse response)
  		throws IOException, ServletException
  	{
		ActionErrors errors = new ActionErrors();
		ServerForm s = (ServerForm)null;
	  
		s = (ServerForm)request.getSession().getAttribute("serverForm");
		ImportForm f = (ImportForm)form;

		if (s == null)
		{
  			errors.add(ActionErrors.GLOBAL_ERROR,
    				new ActionError("error.connectionTimeout"));

  			saveErrors(request, errors);
			return (mapping.findForward("disconnected"));
		}

		try
		{
			InputStream inputStream = f.getFile().getInputStream();

			// The stream is opened before the port is parsed, but both steps sit in the same try,
			// so either failure lands in the catch below.
			int port = Integer.parseInt(s.getHostPort());

			JMQConfig.setConfiguration(s.getHostName(), port, s.getUserName(), s.getPassword(), inputStream);
		}
		catch (Exception e)
		{
			// The exception message is passed as the message argument, so the page can show the
			// cause text.
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.badImport", e.getMessage()));

			saveErrors(request, errors);
			return (mapping.findForward("failure"));
		}

	  	// Reached only after a successful import; a failed import leaves the selected names as
	  	// they were.
	  	s.setDestinationName("");
	  	s.setSecurityName("");
	  
		return (mapping.findForward("success"));
	}
}
