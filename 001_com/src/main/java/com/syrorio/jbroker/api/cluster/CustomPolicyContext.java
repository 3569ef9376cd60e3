/*
 * Serializable carrier for an application object and a SystemException, passed with the address
 * sequence to CustomPolicyController.getAddress.
 */
package com.syrorio.jbroker.api.cluster;

import java.io.Serializable;

import org.omg.CORBA.SystemException;

public class CustomPolicyContext implements Serializable
{
	private Object _data;
	private SystemException _exception;
	
	public Object getContextData()
	{
		return _data;
	}
	
	public void setContextData(Object data)
	{
		_data = data;
	}

	public SystemException getException()
	{
		return _exception;
	}
	
	public void setException(SystemException ex)
	{
		_exception = ex;
	}
	
}
