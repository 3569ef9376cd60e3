/*
 * Handles a Struts request that creates a queue or topic, or replaces its properties, on the
 * broker named by the session's ServerForm. perform builds a Properties set from the form through
 * DestinationProperties. It then opens a queue or topic admin connection according to the
 * destination type and passes a numeric type code to JMQDestinationAdmin. For action "new" it
 * calls createDestination after a duplicate check; otherwise it calls setDestinationProperties.
 * Any open connection is closed before returning or throwing.
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ChangeDestForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.admin.util.DestinationProperties;
import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;

import java.io.IOException;
import java.util.Properties;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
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

public class ChangeDestAction extends Action 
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
		ChangeDestForm f = (ChangeDestForm)form;

    HttpSession session = request.getSession();
    ServerForm serverForm = (ServerForm)session.getAttribute("serverForm");
    if (serverForm == null)
    {
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.connectionTimeout"));

      saveErrors(request, errors);
      return (mapping.findForward("disconnected"));
    }

    String type = f.getDestinationType().
		  toLowerCase();

		// The type is lowercased first, so "Queue" and "QUEUE" select a queue; every other value,
		// not only "topic", takes the topic branch.
		boolean isQueue = type.equals("queue");
    String destName = f.getDestinationName();

	  // One Properties object serves both creation and update, built from all nine form values.
	  Properties props =
	    DestinationProperties.getProperties(f.getAcl(),
	      f.isDurableAllowed(), f.getMaxConsumerNum(),
	      f.getMaxMessageSize(), f.getMaxUnconsumedMsgNum(),
	      f.getMaxUnconsumedMsgBytes(), f.isEnableSend(),
	      f.isEnableReceive(), f.getMessageExpiration());

    QueueConnectionFactory qcf = null;
    TopicConnectionFactory tcf = null;
    JMQConnection qc = null;
    JMQConnection tc = null;
    JMQDestinationAdmin admin = null;
	  // Type code handed to the destination admin: 0 for a queue, 1 for a topic; it stays -1 only
	  // when connecting fails, and that path returns early.
	  int inttype = -1;

	  try
	  {
      if (isQueue)
      {
        qcf = new JMQQueueConnectionFactory("iiop", 
		      serverForm.getHostName(), "admin",
          Integer.parseInt(serverForm.getHostPort()),
		      serverForm.getUserName(), serverForm.getPassword());
        qc = (JMQConnection)qcf.createQueueConnection();

        admin = qc.getDestinationAdmin();

        // queue
        inttype = 0;
      }
      else
      {
        tcf = new JMQTopicConnectionFactory("iiop", 
		      serverForm.getHostName(), "admin",
          Integer.parseInt(serverForm.getHostPort()),
		      serverForm.getUserName(), serverForm.getPassword());
        tc = (JMQConnection)tcf.createTopicConnection();

        admin = tc.getDestinationAdmin();

        // topic
        inttype = 1;
      }
	  }
	  catch (Exception e)
	  {
      // Only one branch ran, so at most one of qc and tc is set here.
      try
      {
        if (qc != null) qc.close();
        if (tc != null) tc.close();
      }
      catch (Exception ce) {}

      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.connectionFailed"));

	    saveErrors(request, errors);

			return (mapping.findForward("disconnected"));
    }

	  try
	  {
      serverForm.setDestinationName(destName);

      if (f.getAction().equals("new"))
      {
        Properties a = null;

        // Any exception from the lookup counts as "does not exist": a stays null and creation goes
        // ahead.
        try
        {
          a = admin.getDestinationProperties(destName, inttype);
        }
        catch (Exception e) {}

        if (a != null)
        {
          errors.add(ActionErrors.GLOBAL_ERROR,
            new ActionError("error.duplicatePrincipal"));

          saveErrors(request, errors);
          // Only the connection of the branch that ran is non-null, so isQueue picks the one to
          // close.
          if (isQueue) qc.close(); else tc.close();
          return ( mapping.findForward("failure"));
        }

        admin.createDestination(destName, inttype, props);
      }
      else
		  {
			  // Editing sends the complete property set built from the form for the existing
			  // destination.
			  admin.setDestinationProperties(destName, inttype, props);
		  }

      if (isQueue) qc.close();
      else tc.close();
	  } 
    catch (Exception e)
	  {
      try
      {
        if (qc != null) qc.close();
        if (tc != null) tc.close();
      }
      catch (Exception ce) {}

		  // Failures after connecting surface as a ServletException with the stack trace text, not
		  // as a form error.
		  throw new ServletException(ExceptionHelper.getStackTrace(e));
	  }

		return (mapping.findForward("show"));
	}
}
