/*
 * Handles a Struts request that creates a user or changes a user's password on the broker named by
 * the session's ServerForm. perform opens an admin queue connection with the stored admin
 * credentials and gets JMQSecurityAdmin. For action "new" it rejects a name that getPrincipal
 * already finds, then calls createUser; any other action calls updatePassword with the form
 * password. Once the connection exists, it is closed before each forward or exception.
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ChangeUserForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;

import java.io.IOException;
import java.security.Principal;

import javax.jms.QueueConnectionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeUserAction extends Action 
{
	private static final boolean _debug = false;

	public ActionForward perform(
    ActionMapping mapping,
	    ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
  		throws IOException, ServletException
  {
    ActionErrors errors = new ActionErrors();
   	ServerForm serverForm;

		ChangeUserForm f = (ChangeUserForm)form;

    HttpSession session = request.getSession();
    serverForm = (ServerForm)session.getAttribute("serverForm");
    if (serverForm == null)
    {
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.connectionTimeout"));

      saveErrors(request, errors);
      return (mapping.findForward("disconnected"));
    }

    String hostname = serverForm.getHostName();
	  String portStr = serverForm.getHostPort();
    // These are the account being created or changed, distinct from the ServerForm credentials
    // used to log in as admin.
    String userName = f.getUserName();
    String pass = f.getPassword();

    QueueConnectionFactory qcf = null;
    JMQConnection qc = null;
    JMQSecurityAdmin admin = null;

	  try
	  {
      qcf = new JMQQueueConnectionFactory("iiop", 
		  serverForm.getHostName(), "admin",
      Integer.parseInt(serverForm.getHostPort()),
		  serverForm.getUserName(), serverForm.getPassword()); 
      // If getSecurityAdmin fails after this succeeds, the catch closes qc before reporting
      // error.connectionFailed.
      qc = (JMQConnection)qcf.createQueueConnection();

		  admin = qc.getSecurityAdmin();
	  }
	  catch (Exception e)
	  {
      if (qc != null)
      {
        try { qc.close(); } catch (Exception ce) { }
      }
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.connectionFailed"));

	    saveErrors(request, errors);

			return (mapping.findForward("disconnected"));
    }

    try
    {
      // Stored before any broker call, so the name is set even when the change below throws.
      serverForm.setSecurityName(userName);

      if (f.getAction().equals("new"))
      {
        Principal p= null;

        // A non-null principal means the name is taken, whether by a user or any other principal
        // type getPrincipal returns.
        p = admin.getPrincipal(userName);
        if (p != null)
        {
          errors.add(ActionErrors.GLOBAL_ERROR,
            new ActionError("error.duplicatePrincipal"));

          saveErrors(request, errors);
          qc.close();
          return ( mapping.findForward("failure"));
        }
  
        admin.createUser(userName, pass);
      }
      else
      {
        // Any action other than "new" is an edit, which changes only the password of the named
        // user.
        admin.updatePassword(userName, pass);
      }

      qc.close();
    } 
    catch (Exception e)
	  {
		  try { qc.close(); } catch (Exception ce) { }
		  // The connection is closed quietly, then the failure surfaces as a ServletException with
		  // the stack trace text.
		  throw new ServletException(ExceptionHelper.getStackTrace(e));
	  }

		return (mapping.findForward("show"));
	}
}
