/*
 * Lists user, group or ACL names from a JMS broker and evaluates the tag body once per name,
 * exposing each name as a page attribute. getNameList picks the list according to the securityType
 * attribute, over a queue connection that is closed in every case. _namePostn then walks the
 * resulting array one slot per body pass.
 */
package com.syrorio.jms.admin.tag;

import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;

import java.io.IOException;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class SecurityListTag extends BaseTag
{
    private static final boolean _debug = false;
    public void setSecurityType( String securityType ) 
    {
	_securityType = securityType;
    }
  
    public int doStartTag() throws JspException
    {
	// A pooled handler is used again: start from the first name.
	_namePostn = 0;
	getNameList();

	// An empty list from the broker skips the body. Each branch of getNameList assigns a fresh
	// array, so nothing from an earlier use survives a successful call.
	if ( _nameList != null && _nameList.length > 0 ) {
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
	// _namePostn already points past the slot exposed last, so the loop stops once every name has
	// been shown.
	if ( _namePostn < _nameList.length ) {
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
	pageContext.setAttribute( SecurityListTei.NAME_TEI_NAME_PROPERTY,
				  _nameList[_namePostn++] );
    }

    /**
     * The type is compared case-insensitively. A null type, a bad port or a failing admin call is
     * rethrown as a JspException holding the stack trace text.
     */
    private void getNameList() throws JspException
    {
	try {

	    QueueConnectionFactory f1 = (QueueConnectionFactory)new JMQQueueConnectionFactory( "iiop",
								     _hostName,
								     "admin",
								     Integer.parseInt(_hostPort),
								     _userName,
								     _password );
	    
	    QueueConnection con = f1.createQueueConnection();
	    try {
	    if ( _securityType.toLowerCase().equals( "group" ) ) {

		String[] securityNameList = ((JMQConnection)con).getSecurityAdmin().listAllGroups();
		_nameList = securityNameList;
	    }
	    else if ( _securityType.toLowerCase().equals( "user" ) ) {

		String[] securityNameList = ((JMQConnection)con).getSecurityAdmin().listAllUsers();
		_nameList = securityNameList;
	    }
	    else if ( _securityType.toLowerCase().equals( "usergroup" ) ) {

		String [] userList = ((JMQConnection)con).getSecurityAdmin().listAllUsers();
		String [] groupList = ((JMQConnection)con).getSecurityAdmin().listAllGroups();
		// Users come first, then groups: two users and three groups give a five-slot array with
		// the groups at indexes 2 to 4. A name found in both lists appears twice.
		String [] completeList = new String[userList.length+groupList.length];

		System.arraycopy( userList, 0, completeList, 0, userList.length );
		System.arraycopy( groupList, 0, completeList, userList.length, groupList.length );

		_nameList = completeList;
	    }
	    else if ( _securityType.toLowerCase().equals( "aclonly" ) ) {

		// Unlike the default branch below, this branch adds no "none" entry.
		String[] securityNameList = ((JMQConnection)con).getSecurityAdmin().getAllAclNames();
		_nameList = securityNameList;
	    }
	    else {

		// Any other type, including "acl", lists ACL names behind a leading "none" entry; for ACLs
		// a and b the result is none, a, b.
		String [] securityNameList = ((JMQConnection)con).getSecurityAdmin().getAllAclNames();
		_nameList = new String[securityNameList.length+1];

		_nameList[0] = "none";
		for ( int i = 0; i < securityNameList.length; i++ ) {
		    _nameList[i+1] = securityNameList[i];
		}
	    }
	    } finally {
	    con.close();
	    }
	}
	catch ( Exception e ) {

	    throw new JspException( ExceptionHelper.getStackTrace(e) );
	}
    }

    private String[] _nameList = null;
    private int _namePostn = 0;
    private String _securityType = null;
}
