/*
 * Tests the connection details entered in ServerForm and marks the form connected only if they
 * work. perform checks the ORB version by reflection and points the ORBDefaultInitRef system
 * property at the host and port. It then opens an admin queue connection, lists destinations as a
 * test and closes it. Each failure type maps to its own error key and the "failure" forward, and
 * the connected flag stays false until every step passes.
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;
import com.syrorio.jms.naming.JMQObjectFactory;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.jms.JMSSecurityException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MakeConnectionAction extends Action 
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
    ServerForm s = (ServerForm)form;
    // Reset first, so a failed attempt never leaves an earlier success standing.
    s.setConnected(false);

    //test if connection works

    try
    {
      checkVersion();

      // System properties are JVM-wide, so this and ORBDefaultInitRef below affect every
      // connection in the web application, not only this request.
      System.setProperty ("JMQClientPull", "true");

      String hostname = s.getHostName();
      String portStr = s.getHostPort();
      String userName = s.getUserName();
    	  String pass = s.getPassword();
		int port = Integer.parseInt(portStr);
	int type = 0;

      // set the default URL

      String baseUrl = "iioploc://" + hostname +
        ":" + port;

      String currentUrl = System.getProperty ("ORBDefaultInitRef");

      if (!baseUrl.equals(currentUrl))
      {
        // set the new URL

        JMQObjectFactory.setORB(null);

        // The ORB held by JMQObjectFactory is cleared just before this, so only a change of host
        // or port drops it.
        System.setProperty ("ORBDefaultInitRef", baseUrl);
      }

      QueueConnectionFactory qcf = new JMQQueueConnectionFactory("iiop",
      	hostname, "admin", port, userName, pass);

      JMQQueueConnection qc = (JMQQueueConnection) qcf.createQueueConnection();

      try
      {
        JMQDestinationAdmin da = qc.getDestinationAdmin();

        // Listing destinations of type 0, the code ChangeDestAction uses for queues, checks both
        // the login and admin access; the result is discarded.
        da.getDestinations(type);
      }
      catch (Exception le)
      {
        try
        {
          qc.close();
        }
        catch (Exception ce) { }

        // The connection is closed first, then the original exception is rethrown to the outer
        // handlers.
        throw le;
      }

	    qc.close();

      TopicConnectionFactory tct = new JMQTopicConnectionFactory("iiop",
      	hostname, "admin", port, userName, pass);
    }
    catch (VersionException ve)
	{
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.version", ve.getVersion()));
			
    }
	catch (JMSSecurityException se)
	{
	  // This subclass catch must come before the generic Exception one; it turns a rejected login
	  // into error.invalidUserNamePassword.
	  errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.invalidUserNamePassword"));
	}

	catch (Exception e)
	{
      // Anything else, such as a non-numeric port or an unreachable host, is reported as bad host
      // details.
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.badHostDetails"));
	}

  	if (!errors.empty())
  	{
  		saveErrors(request, errors);

  		return (mapping.findForward("failure"));
  	}

	s.setConnected(true);

  	return (mapping.findForward("success"));
  }

	/**
	 * Throws a VersionException if the ORB version is below 4.0
	 * or cannot be determined.
	 */
	private void checkVersion() 
	{
		// Stays -1.0 if the class or method is missing or the call fails, since every Throwable is
		// swallowed; such a case reports the version "-1.0".
		double version = -1.0;
		
		try {
			Class versionClass = Class.forName("com.syrorio.jbroker.Version");
			
			Method getVersionMethod = versionClass.getMethod("getVersion", null);
			
			// getVersion is called as a static method with no arguments, and its Double result is
			// unboxed.
			version = ((Double) getVersionMethod.invoke(null, null)).doubleValue();
		}
		catch (Throwable ive) { }
		
		// For example, 3.5 fails and 4.0 passes.
		if (version < 4.0) {
			throw new VersionException("wrong ORB version", Double.toString(version));
		}
	}

	/**
	 * Unchecked, so checkVersion needs no throws clause; it carries the found version as text for
	 * the error.version message.
	 */
	private static final class VersionException extends RuntimeException 
	{
		private final String _version;
		
		public VersionException(String message, String version) {
			super(message);

			_version = version;
		}
		
		public String getVersion() {
			return (_version);
		}
	}
}
