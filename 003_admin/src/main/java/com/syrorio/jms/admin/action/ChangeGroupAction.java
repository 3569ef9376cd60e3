/*
 * Handles a Struts request that creates a group or replaces its member list on the broker named by
 * the session's ServerForm. perform refuses the WORLD group before connecting, then opens an admin
 * queue connection to get JMQSecurityAdmin. For action "new" it rejects a name that already
 * resolves to a principal and creates the group; for an edit it removes all current members. It
 * then adds each non-blank user from the form. Once the connection exists, it is closed before
 * each forward or exception.
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ChangeGroupForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;

import javax.jms.JMSException;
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

public class ChangeGroupAction extends Action 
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
		ChangeGroupForm f = (ChangeGroupForm)form;

    HttpSession session = request.getSession();
    ServerForm serverForm = (ServerForm)session.getAttribute("serverForm");
    if (serverForm == null)
    {
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.connectionTimeout"));

      saveErrors(request, errors);
      return (mapping.findForward("disconnected"));
    }

    String groupName = f.getGroupName();

    Enumeration eList = f.getUserEnumeration();
	  
    // WORLD accepts no members, so the request stops at "failure" with error.noUsersAllowed before
    // any connection is opened; the comparison is case-sensitive.
    if (groupName.equals("WORLD"))
    {
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.noUsersAllowed"));

      saveErrors(request, errors);

      return (mapping.findForward("failure"));
    }

    QueueConnectionFactory qcf = null;
    JMQConnection qc = null;
    JMQSecurityAdmin admin = null;

	  try
	  {
      qcf = new JMQQueueConnectionFactory("iiop", 
		  serverForm.getHostName(), "admin",
      Integer.parseInt(serverForm.getHostPort()),
		  serverForm.getUserName(), serverForm.getPassword()); 
      // Connection failures, including a non-numeric port, are reported as error.connectionFailed
      // and send the user to "disconnected".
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
      serverForm.setSecurityName(groupName);

      if (f.getAction().equals("new"))
      {
        // Any principal that getPrincipal already returns for this name blocks creation, reported
        // as error.duplicatePrincipal.
        Principal a = admin.getPrincipal(groupName);
        if (a != null)
        {
          errors.add(ActionErrors.GLOBAL_ERROR,
            new ActionError("error.duplicatePrincipal"));

          saveErrors(request, errors);
          qc.close();
          return ( mapping.findForward("failure"));
        }
  
        admin.createGroup(groupName);
      }
      else
      {
        // Clearing first makes the form's list the complete new membership, not an addition to the
        // old one.
        deleteAllUsersFromGroup(admin, groupName);
      }

      addUserListToGroup(admin, groupName, eList);

      qc.close();
    } 
    catch (Exception e)
	  {
		  try
		  {
		    qc.close();
		  }
		  catch (Exception ce)
		  {
		  }
		  // Any failure after connecting becomes a ServletException with the stack trace text.
		  throw new ServletException(ExceptionHelper.getStackTrace(e));
	  }

		return (mapping.findForward("show"));
	}

	private void deleteAllUsersFromGroup(JMQSecurityAdmin admin, 
    String groupName)
          throws JMSException, RemoteException
	{
    // The member list is fetched once before the loop, so removals do not disturb it; an empty
    // array removes nothing.
    String userList[] = admin.listGroupMembers(groupName);

    for (int i = 0; i < userList.length; i++)
    {
      admin.removePrincipalFromGroup(userList[i], groupName);
    }
	}

	/**
	 * Adds each non-blank user name to the group.
	 */
	private void addUserListToGroup(JMQSecurityAdmin admin, 
    String groupName, Enumeration userList)
          throws JMSException, RemoteException
	{
    while (userList.hasMoreElements())
    {
      String userName =
        (String) userList.nextElement();

	    // Trimming drops surrounding spaces, so " u1 " adds "u1", and an all-blank element is
	    // skipped.
	    userName = userName.trim();

      if (userName.length() > 0)
			  admin.addPrincipalToGroup(userName, groupName);
    }
	}
}
