/*
 * Lists the members of one named group on a JMS broker and evaluates the tag body once per member,
 * exposing each user name as a page attribute. getNameList fetches the member array over a queue
 * connection that is closed in every case. _namePostn then walks that array: each
 * setOutputAttributes call reads the current slot and moves to the next.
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

public class GroupUsersTag extends BaseTag
{
    private static final boolean _debug = false;
    public void setGroupName( String groupName ) 
    {
	_groupName = groupName;
    }
  
    public int doStartTag() throws JspException
    {
	// A pooled handler is used again: drop the list of its last use.
	_nameList = null;
	_namePostn = 0;
	getNameList();

	// A missing group name leaves _nameList null and an empty group gives length zero; both cases
	// skip the body.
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
	// Tested after each pass. For two members, doInitBody exposes index 0; the first check (1 < 2)
	// exposes index 1; the second (2 < 2) fails and ends the loop.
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
	pageContext.setAttribute( GroupUsersTei.USERNAME_TEI_PROPERTY,
				  _nameList[_namePostn++] );
    }

    private void getNameList() throws JspException
    {
	if ( _groupName == null || _groupName.length() < 1 ) {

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
		_nameList = ((JMQConnection)con).getSecurityAdmin().listGroupMembers( _groupName );
	    }
	    finally {
		con.close();
	    }
	}
	catch ( Exception e ) {

	    throw new JspException( ExceptionHelper.getStackTrace(e) );
	}
    }

    private String[] _nameList = null;
    /**
     * Index of the next name to expose; doStartTag resets it on each use.
     */
    private int _namePostn = 0;
    private String _groupName = null;
}
