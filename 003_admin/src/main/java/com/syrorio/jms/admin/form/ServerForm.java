package com.syrorio.jms.admin.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The server connection form
 */

public class ServerForm extends ActionForm
{
	public static final String SERVER_FORM_SESSION_INSTANCE = "serverForm";

    /**
     * Returns the name of the machine where the broker is running.
     */
    public String getHostName()
	{
		return (_hostName);
	}

    public void setHostName(String machineName)
	{
		_hostName = machineName;
	}

    /**
     * Returns the user name to be used for broker authentication.
     */
    public String getUserName()
	{
		return (_userName);
	}

    public void setUserName(String userName)
	{
		_userName = userName;
	}

    /**
     * Returns the password to be used for broker authentication.
     */
    public String getPassword()
	{
		return (_password);
	}

    public void setPassword(String password)
	{
		_password = password;
	}

    /**
     * Returns the port on which the broker can be contacted .
     */
    public String getHostPort()
	{
		return (_hostPort);
	}

    public void setHostPort(String port)
	{
		_hostPort = port;
	}

    /**
     * Returns whether this form is marked as connected.
     */
    public boolean isConnected()
	{
		return (_isConnected);
	}

    /**
     * Returns the flag as the text "true" or "false".
     */
    public String getConnected()
	{
		return (new Boolean(_isConnected).toString());
	}

    public void setConnected(boolean connect)
	{
		_isConnected = connect;
	}

    /**
     * Returns the type of the destination selected for admin.
     */
    public String getDestinationType()
	{
		return (_destType);
	}

    public void setDestinationType(String typeName)
	{
		_destType = typeName;
	}

    /**
     * Returns the name of the destination selected for admin.
     */
    public String getDestinationName()
    {
		return (_destName);
	}

    public void setDestinationName(String destName)
	{
		_destName = destName;
	}

    /**
     * Returns the type of the security entry selected for admin.
     */
    public String getSecurityType()
    {
		return (_securityType);
	}

    public void setSecurityType(String securityType)
	{
		_securityType = securityType;
	}

    /**
     * Returns the name of the security entry selected for admin.
     */
    public String getSecurityName()
	{
		return (_securityName);
	}

    public void setSecurityName(String securityName)
	{
		_securityName = securityName;
	}

    /**
     * Standard validation method
     * @param mapping the action mapping
     * @param request the HTTP servlet request
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
    	// The destination and security selections and the connected flag are cleared before any
    	// check, so every submitted form, valid or not, comes back disconnected with empty
    	// selections.
    	_destType = "";
    	_destName = "";
    	_securityType = "";
    	_securityName = "";
    	setConnected(false);
    	ActionErrors errors = new ActionErrors();
    	// A missing host and an empty host both count as absent.
    	if (_hostName == null || _hostName.length() < 1)
		{
	    	errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.noHostName"));
    	}
    	if (_hostPort == null || _hostPort.length() < 1)
    	{
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.noHostPort"));
    	}
    	else
    	{
	    	try
	    	{
	    		// This only checks that the port is a decimal int. Values such as "0", "-1" or
	    		// "70000" still pass, and the port stays stored as text.
	    		Integer.parseInt(_hostPort);
    		}
    		catch (NumberFormatException nfe)
    		{
		    	errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.illegalHostPort"));
			}
    	}
    	// An empty error list means the host and port are accepted.
    	return (errors);
    }

    /**
     * Standard toString method
     */
    public String toString()
    {
		StringBuffer sb = new StringBuffer();
		sb.append("{host=").append(_hostName);
		sb.append(",port=").append(_hostPort);
		sb.append(",user=").append(_userName);
		sb.append(",password=").append(_password);
		sb.append(",isConnected=").append(_isConnected);
		sb.append(",destinationType=").append(_destType);
		sb.append(",destinationName=").append(_destName);
		sb.append(",securityType=").append(_securityType);
		sb.append(",_securityName=").append(_securityName);
		sb.append("}");
		return (sb.toString());
	}

    private String _hostName;
    private String _hostPort;

    private String _userName;
    private String _password;

    /**
     * A new form starts out not connected. validate() also resets this flag on every call.
     */
    private boolean _isConnected = false;

    private String _destType;
    private String _destName;
    private String _securityType;
    private String _securityName;
}
