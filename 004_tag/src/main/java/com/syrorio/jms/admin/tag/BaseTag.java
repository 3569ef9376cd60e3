/*
 * Holds the broker host, port, user name and password that each subclass passes to its connection
 * factory.
 */
package com.syrorio.jms.admin.tag;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class BaseTag extends BodyTagSupport
{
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

    protected String _hostName = null;
    /**
     * The port is kept as text and parsed with Integer.parseInt only when a subclass connects;
     * BaseTei checks a literal value earlier.
     */
    protected String _hostPort = null;
    protected String _userName = null;
    protected String _password = null;
}
