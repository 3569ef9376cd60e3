/*
 * Lists the queue or topic names on a JMS broker and evaluates the tag body once per name,
 * exposing each name as a page attribute. doStartTag calls getDestinations, which opens a
 * connection of the chosen kind, copies the returned name array into a list whose iterator is kept
 * in _destList, and closes the connection. doInitBody and doAfterBody each take the next name.
 * When no names remain, the buffered bodies are written to the enclosing writer.
 */
package com.syrorio.jms.admin.tag;

import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class DestinationListTag extends BaseTag
{
    private static final boolean _debug = false;
    public void setDestinationType( String destType )
    {
	// The type is lowercased so that getDestinations can compare it exactly with "queue".
	_destType = destType == null ? null : destType.toLowerCase();
    }

    public int doStartTag() throws JspException
    {
	getDestinations();

	// An empty name array gives an iterator with no elements, so the body is skipped.
	if ( _destList != null && _destList.hasNext() ) {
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
	// The iterator is non-null here because the body only runs once doStartTag has found at least
	// one name.
	if ( _destList.hasNext() ) {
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
	pageContext.setAttribute( DestinationListTei.DESTINATION_TEI_NAME_PROPERTY,
				  _destList.next() );
    }

    /**
     * Any _destType other than "queue" lists topics. Each run either assigns a fresh iterator or
     * throws a JspException.
     */
    private void getDestinations() throws JspException
    {
	try {

	    int type;
	    JMQConnection con = null;
	    if ( _destType.equals( "queue" ) ) {
		con = (JMQConnection)((QueueConnectionFactory)new JMQQueueConnectionFactory( "iiop",
						     _hostName,
						     "admin",
						     Integer.parseInt(_hostPort),
						     _userName,
						     _password )).createQueueConnection();
		type = 0;
	    }
	    else {
		con = (JMQConnection)((TopicConnectionFactory)new JMQTopicConnectionFactory( "iiop",
						     _hostName,
						     "admin",
						     Integer.parseInt(_hostPort),
						     _userName,
						     _password )).createTopicConnection();
		type = 1;
	    }

	    try {
	    String[] dests = con.getDestinationAdmin().getDestinations( type );
	    // The list is sized to the array, so the copy needs no growth.
	    ArrayList aList = new ArrayList( dests.length );
	    for ( int i = 0; i < dests.length; i++ ) {
		aList.add( dests[i] );
	    }
	    _destList = aList.iterator();

	    }
	    finally {
		con.close();
	    }
	}
	catch ( Exception e ) {

	    throw new JspException( ExceptionHelper.getStackTrace(e) );
	}
    }

    private Iterator _destList = null;
    private String _destType = null;
}
