/*
 * Routes a menu click. After confirming that the session holds a connected ServerForm, it records
 * the destination or security type chosen by the "action" request parameter. It then clears any
 * selected names and forwards to the mapping entry with the same name as that parameter.
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ServerForm;

import java.io.IOException;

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

public class MenuAction extends Action 
{
  private static final String ACTION_PARAMETER = "action";

	/**
	 * Selects the destination or security type for the chosen menu entry
	 * and forwards to the page named by the "action" parameter.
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
  
    HttpSession session = request.getSession();
    s = (ServerForm)session.getAttribute("serverForm");
	if (s == null)
	{
  	  errors.add(ActionErrors.GLOBAL_ERROR,
    	new ActionError("error.connectionTimeout"));

  	  saveErrors(request, errors);
	  return (mapping.findForward("disconnected"));
	}

    String action = request.getParameter("action");

    // A ServerForm can exist without a working connection, since MakeConnectionAction sets
    // connected only after a successful test.
    if (!s.isConnected())
    {
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.mustConnect"));

  	  saveErrors(request, errors);
      
      return (mapping.findForward("disconnected"));
    }
	  
    // Values other than these five change no type but still clear the names and forward; "acl"
    // stores the security type "aclonly".
    if (action.equals("queue"))
      s.setDestinationType("queue");
    else if (action.equals("topic"))
	    s.setDestinationType("topic");
    else if (action.equals("group"))
      s.setSecurityType("group");
    else if (action.equals("user"))
      s.setSecurityType("user");
    else if (action.equals("acl"))
      s.setSecurityType("aclonly");
    
  	s.setDestinationName("");
	  s.setSecurityName("");

    // The parameter value doubles as the forward name, so each menu value needs a forward of the
    // same name in the Struts mapping.
    return (mapping.findForward(action));
	}
}
