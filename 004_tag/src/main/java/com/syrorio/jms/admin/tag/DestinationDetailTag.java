/*
 * Reads the properties of one queue or topic from a JMS broker and exposes nine of them as page
 * attributes for the tag body. doStartTag starts from an empty Properties and lets
 * getDestinationInfo replace it with the broker's result, over a connection that is closed in
 * every case. setOutputAttributes then maps each property to a display value, with a default for
 * each missing one. Unlike the list tags, it extends TagSupport directly and includes its body
 * once, unbuffered.
 */
package com.syrorio.jms.admin.tag;

import com.syrorio.jms.admin.util.ExceptionHelper;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;

import java.util.Properties;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class DestinationDetailTag extends TagSupport
{
    private static final boolean _debug = false;
    public void setHostName( String hostName ) 
    {
	_hostName = hostName;
    }
  
    public void setHostPort( String hostPort ) 
    {
	_hostPort = hostPort;
    }

    public void setUserName( String userName ) 
    {
	_userName = userName;
    }
  
    public void setPassword( String password ) 
    {
	_password = password;
    }
  
    /**
     * The type is lowercased so that getDestinationInfo can compare it with "queue"; a null
     * argument leaves the earlier value in place.
     */
    public void setDestinationType( String destType )
    {
	if ( destType != null ) _destType = destType.toLowerCase();
    }

    public void setDestinationName( String destName ) 
    {
	_destName = destName;
    }

    public int doStartTag() throws JspException
    {
	// A pooled handler is used again: drop the properties of its last use.
	_destProps = new Properties();
	// With no destination name, getDestinationInfo returns at once, so every attribute set below
	// takes its default.
	getDestinationInfo();
	setOutputAttributes();

	// getDestinationInfo turns a null broker result into an empty Properties and otherwise throws,
	// so on a normal return the body is included.
	return _destProps == null ? SKIP_BODY : EVAL_BODY_INCLUDE;
    }

    public int doEndTag()
    {
	return Tag.EVAL_PAGE;
    }

    /**
     * Defaults for absent keys: the ACL becomes "none", the three flags become "true", and the
     * five limits become an empty string.
     */
    private void setOutputAttributes() 
    {
	String str = null;
	
	str = _destProps.getProperty( "destination.acl" );
	pageContext.setAttribute( DestinationDetailTei.ACL_NAME_PROP,
				  str == null ? DestinationDetailTei.NONE_VALUE : str );

	str = _destProps.getProperty( "destination.durableAllowed" );
	// Any value other than "false", in any case, counts as true: "FALSE" gives "false", while "no"
	// or a missing key gives "true".
	pageContext.setAttribute( DestinationDetailTei.DURABLE_CONSUMERS_ALLOWED_PROP,
				  str == null || !str.equalsIgnoreCase( DestinationDetailTei.FALSE_VALUE ) ? DestinationDetailTei.TRUE_VALUE : DestinationDetailTei.FALSE_VALUE );

	str = _destProps.getProperty( "destination.maxConsumerNum" );
	pageContext.setAttribute( DestinationDetailTei.MAX_CONSUMER_NUM_PROP,
				  str == null ? DestinationDetailTei.NULL_VALUE : str );

	str = _destProps.getProperty( "destination.maxMessageSize" );
	pageContext.setAttribute( DestinationDetailTei.MAX_MSG_SIZE_PROP,
				  str == null ? DestinationDetailTei.NULL_VALUE : str );

	str = _destProps.getProperty( "destination.maxUnconsumedMsgBytes" );
	pageContext.setAttribute( DestinationDetailTei.MAX_UNCONSUMED_MSGBYTES_PROP,
				  str == null ? DestinationDetailTei.NULL_VALUE: str );

	str = _destProps.getProperty( "destination.maxUnconsumedMsgNum" );
	pageContext.setAttribute( DestinationDetailTei.MAX_UNCONSUMED_MSGNUM_PROP,
				  str == null ? DestinationDetailTei.NULL_VALUE : str );

	str = _destProps.getProperty( "destination.enableSend" );
	pageContext.setAttribute( DestinationDetailTei.SEND_ENABLED_PROP,
				  str == null || !str.equalsIgnoreCase( DestinationDetailTei.FALSE_VALUE ) ? DestinationDetailTei.TRUE_VALUE : DestinationDetailTei.FALSE_VALUE );

	str = _destProps.getProperty( "destination.enableReceive" );
	pageContext.setAttribute( DestinationDetailTei.RECEIVE_ENABLED_PROP,
				  str == null || !str.equalsIgnoreCase( DestinationDetailTei.FALSE_VALUE ) ? DestinationDetailTei.TRUE_VALUE : DestinationDetailTei.FALSE_VALUE );

	str = _destProps.getProperty( "destination.messageExpiration" );
	pageContext.setAttribute( DestinationDetailTei.MESSAGE_EXPIRATION_PROP,
				  str == null ? DestinationDetailTei.NULL_VALUE : str );
    }

    /**
     * Chooses the connection factory by _destType: exactly "queue" selects a queue connection and
     * type code 0, and any other value selects a topic connection and code 1. A null _destType, a
     * bad port or any admin failure ends up as a JspException with the stack trace text.
     */
    private void getDestinationInfo() throws JspException
    {
	if ( _destName == null || _destName.length() < 1 ) {

	    return;
	}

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
		_destProps = con.getDestinationAdmin().getDestinationProperties( _destName, type );
		if ( _destProps == null ) _destProps = new Properties();
	    }
	    finally {
		// The connection is closed here even when the admin call throws, before the exception is
		// wrapped below.
		con.close();
	    }
	}
	catch ( Exception e ) {

	    throw new JspException( ExceptionHelper.getStackTrace(e) );
	}
    }

    private String _hostName;
    private String _hostPort;
    private String _userName;
    private String _password;
    private String _destType;
    private String _destName;
    /**
     * Initialised so the field is not null before the first doStartTag, which replaces it on each
     * use.
     */
    private Properties _destProps = new Properties();
}
