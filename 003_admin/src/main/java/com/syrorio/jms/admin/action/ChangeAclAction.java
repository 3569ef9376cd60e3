/*
 * Handles a Struts request that creates an ACL or replaces the entries of an existing one on the
 * broker named by the session's ServerForm. perform opens an admin queue connection over IIOP with
 * the stored host, port and credentials and gets the JMQSecurityAdmin. For action "new" it rejects
 * an existing name and registers an empty ACL; otherwise it clears the current entries. In both
 * cases it adds one entry per form principal and writes the ACL back with updateAcl. Once the
 * connection exists, it is closed before each forward or exception.
 */
package com.syrorio.jms.admin.action;

import com.syrorio.jms.admin.form.ChangeAclForm;
import com.syrorio.jms.admin.form.ServerForm;
import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.util.Enumeration;
import java.util.StringTokenizer;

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

public class ChangeAclAction extends Action 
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
		ChangeAclForm f = (ChangeAclForm)form;

    HttpSession session = request.getSession();
    // Without the ServerForm in the session there are no connection details, so the request ends
    // at the "disconnected" forward with error.connectionTimeout.
    ServerForm serverForm = (ServerForm)session.getAttribute("serverForm");
    if (serverForm == null)
    {
      errors.add(ActionErrors.GLOBAL_ERROR,
        new ActionError("error.connectionTimeout"));

      saveErrors(request, errors);
      return (mapping.findForward("disconnected"));
    }

    String aclName = f.getAclName();
	  
    QueueConnectionFactory qcf = null;
    JMQConnection qc = null;
    JMQSecurityAdmin admin = null;

	  try
	  {
      // The port is kept as a string; a non-numeric value throws NumberFormatException, which the
      // catch below reports as error.connectionFailed.
      qcf = new JMQQueueConnectionFactory("iiop", 
		  serverForm.getHostName(), "admin",
      Integer.parseInt(serverForm.getHostPort()),
		  serverForm.getUserName(), serverForm.getPassword()); 
      qc = (JMQConnection)qcf.createQueueConnection();

		  admin = qc.getSecurityAdmin();
	  }
	  catch (Exception e)
	  {
      // qc is non-null here only if the connection was made and getSecurityAdmin failed, so that
      // open connection is closed before returning.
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
      // The name is stored in the session's ServerForm before any broker call, so it is set even
      // when the update below throws.
      serverForm.setSecurityName(aclName);

      // For action "new", a non-null result from getAcl counts as a duplicate name and ends at the
      // "failure" forward.
      Acl a = admin.getAcl(aclName);
      if (f.getAction().equals("new"))
      {
        if (a != null)
        {
          errors.add(ActionErrors.GLOBAL_ERROR,
            new ActionError("error.duplicateAcl"));

          saveErrors(request, errors);
          qc.close();
          return ( mapping.findForward("failure"));
        }
  
        // The ACL is registered empty; its entries are added by the shared code below and saved
        // through updateAcl.
        a = admin.newAcl();

        admin.createAcl(aclName, a);
      }
      else
      {
        // For an edit all existing entries are removed first, so the form's list replaces the old
        // entries rather than merging with them.
        deleteAllPrincipalsFromGroup(admin, a);
      }

      addPrincipalsToGroup (admin, a,
                            f.getPrincipalEnumeration());

      // The entries were changed on the local Acl object; this call sends the result to the broker
      // under aclName.
      admin.updateAcl(aclName, a);

      qc.close();
    } 
    catch (Exception e)
	  {
		  try { qc.close(); } catch (Exception ce) { }
		  // Any broker failure after connecting becomes a ServletException carrying the full stack
		  // trace text instead of a form error.
		  throw new ServletException(ExceptionHelper.getStackTrace(e));
	  }

		return (mapping.findForward("show"));
	}

	/**
	 * Removes each entry using the ADMINISTRATORS principal as caller; java.security.acl requires
	 * the caller to be an owner, which addPrincipalsToGroup arranges when entries are added.
	 */
	private void deleteAllPrincipalsFromGroup(JMQSecurityAdmin admin, 
    Acl acl)
          throws JMSException, RemoteException,
          NotOwnerException
	{
    // A copy: removing while walking the ACL's live entries would skip every second one.
    for (Enumeration e = java.util.Collections.enumeration(java.util.Collections.list(acl.entries())); e.hasMoreElements();)
    {
      AclEntry ace = (AclEntry)e.nextElement();

      acl.removeEntry(admin.getPrincipal("ADMINISTRATORS"), ace);
    }
	}

	/**
	 * Each element has the form "name-permission,permission,...";
	 * the permission part is optional.
	 */
	private void addPrincipalsToGroup(JMQSecurityAdmin admin, 
    Acl acl, Enumeration principalEnumeration)
          throws JMSException, RemoteException,
          NotOwnerException
	{
    while (principalEnumeration.hasMoreElements())
    {
      String principalLongName =
        (String) principalEnumeration.nextElement();

      // Splits on "-", so "user1-PRODUCE,CONSUME" gives the name "user1" and the permission list
      // "PRODUCE,CONSUME".
      StringTokenizer st =
        new StringTokenizer(principalLongName,
          NAME_PERMISSION_DELIMINATOR);

      String principalName = (String)st.nextElement();

      // With no "-" part, permissions stays empty and the entry is added with no permissions at
      // all.
      String permissions = "";
      
      if (st.hasMoreTokens())
        permissions = (String)st.nextElement();

      Principal owner = admin.getPrincipal("ADMINISTRATORS");
      Principal principal = admin.getPrincipal(principalName);

      AclEntry ae = admin.newAclEntry();

      ae.setPrincipal(principal);

      StringTokenizer ps =
        new StringTokenizer(permissions, ",");
    
      while (ps.hasMoreElements())
      {
        String p = (String)ps.nextElement();

        // Matching ignores case; any other non-empty token adds the manage permission, so "manage"
        // and "x" both grant it.
        if (p.equalsIgnoreCase("PRODUCE"))
          ae.addPermission(admin.getProducePermission());
        else if (p.equalsIgnoreCase("CONSUME"))
          ae.addPermission(admin.getConsumePermission());
        else
          ae.addPermission(admin.getManagePermission());
      }

			// Each listed principal also becomes an owner, with ADMINISTRATORS as caller; the Acl
			// throws NotOwnerException if that caller is not already an owner.
			acl.addOwner(owner, principal);
      acl.addEntry(principal, ae);
    }
	}

  /**
   * Separator between the principal name and its permission list in each form element; it is set
   * at construction, before perform runs.
   */
  private String NAME_PERMISSION_DELIMINATOR = "-";
}
