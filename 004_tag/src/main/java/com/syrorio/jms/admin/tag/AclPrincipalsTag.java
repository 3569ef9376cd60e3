/*
 * Lists the principals of one named ACL on a JMS broker and evaluates the tag body once per
 * principal, exposing each principal name and its permissions as page attributes. doStartTag calls
 * getNameList, which opens a queue connection to the admin service, reads every ACL entry into
 * _principalsList (name to comma-joined permissions), points _currentPrincipal at an iterator over
 * its keys, and closes the connection whether or not a call fails. doInitBody and doAfterBody each
 * advance that iterator through setOutputAttributes. When the iterator runs out, the buffered
 * bodies are written to the enclosing writer.
 */
package com.syrorio.jms.admin.tag;

import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;

import java.io.IOException;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class AclPrincipalsTag extends BaseTag
{
    private static final boolean _debug = false;
    public void setAclName( String aclName ) 
    {
	_aclName = aclName;
    }
  
    public int doStartTag() throws JspException
    {
	// A pooled handler is used again: drop the principals of its last use.
	_principalsList.clear();
	_currentPrincipal = null;
	getNameList();

	// _currentPrincipal stays null when no ACL name was given or the broker returned no ACL, and
	// an ACL with no entries gives an empty iterator; in each case the body is skipped.
	if ( _currentPrincipal != null && _currentPrincipal.hasNext() ) {
	    return BodyTag.EVAL_BODY_BUFFERED;
	}

	return Tag.SKIP_BODY;
    }

    public void doInitBody() 
    {
	setOutputAttributes();
    }

    public int doAfterBody() throws JspException
    {
	// This runs after each body pass, and the body only runs once doStartTag has found a first
	// name, so the iterator is non-null here.
	if ( _currentPrincipal.hasNext() ) {
	    setOutputAttributes();
	    return BodyTag.EVAL_BODY_BUFFERED;
	}

	try {

	    // Write all the evaluated bodies out
	    getBodyContent().writeOut(getPreviousOut());
	}
	catch (IOException e) {

	    throw new JspException(ExceptionHelper.getStackTrace(e));
	}
    
	return Tag.SKIP_BODY;
    }

    public int doEndTag()
    {
	return Tag.EVAL_PAGE;
    }

    private void setOutputAttributes() 
    {
	// Each call consumes one key, in HashMap iteration order rather than the ACL's entry order.
	String principal = (String)_currentPrincipal.next();
	pageContext.setAttribute( AclPrincipalsTei.PRINCIPAL_NAME_TEI_PROPERTY,
				  principal );

	String permission = (String)_principalsList.get( principal );
	pageContext.setAttribute( AclPrincipalsTei.PERMISSION_TEI_PROPERTY,
				  permission );
    }

    /**
     * A failure to connect, a _hostPort that Integer.parseInt rejects, or a failing admin call is
     * rethrown as a JspException carrying the stack trace text.
     */
    private void getNameList() throws JspException
    {
	if ( _aclName == null || _aclName.length() < 1 ) {

	    return;
	}

	try {

	    QueueConnectionFactory f1 = (QueueConnectionFactory)new JMQQueueConnectionFactory( "iiop",
								     _hostName,
								     "admin",
								     Integer.parseInt(_hostPort),
								     _userName,
								     _password );
	    
	    QueueConnection con = f1.createQueueConnection();
	    try {
	    Acl acl = ((JMQConnection)con).getSecurityAdmin().getAcl( _aclName );
	    if ( acl != null ) {

		Enumeration principals = acl.entries();
		while ( principals.hasMoreElements() ) {

		    StringBuffer permissions = new StringBuffer( 20 );

		    AclEntry aclEntry = (AclEntry)principals.nextElement();
		    String name = aclEntry.getPrincipal().getName();
		    Enumeration perms = aclEntry.permissions();
		    // Permissions are joined by their toString with commas and no trailing separator, so
		    // the two permissions READ and WRITE become "READ,WRITE".
		    while ( perms.hasMoreElements() ) {
			permissions.append( ((Permission)perms.nextElement()).toString() );
			if ( perms.hasMoreElements() ) permissions.append( "," );
		    }

		    // Entries are keyed by principal name, so a later entry for the same name replaces the
		    // earlier one.
		    _principalsList.put( name, permissions.toString() );
		}

		_currentPrincipal = _principalsList.keySet().iterator();
	    }

	    }
	    finally {
	    con.close();
	    }
	}
	catch ( Exception e ) {

	    throw new JspException( ExceptionHelper.getStackTrace(e) );
	}
    }

    /**
     * Maps principal name to its permission string; the field is final, so it is cleared rather
     * than replaced between uses.
     */
    private final HashMap _principalsList = new HashMap();
    private Iterator _currentPrincipal = null;
    private String _aclName = null;
}
