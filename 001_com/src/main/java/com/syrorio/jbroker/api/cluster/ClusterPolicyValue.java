package com.syrorio.jbroker.api.cluster;

import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;
import com.syrorio.jbroker.util.Arrays;

import org.omg.CORBA.BAD_PARAM;

//==========================================================================================
//  File:  ClusterPolicyValue.java
//
//  Description: The IOR policy value for the ClusterPolicy. Sub-classes TransportPolicyValue,
//               which holds the primary addresses. The alternate addresses are
//               returned by the getAlternateAddresses() method.
//
//==========================================================================================


public class ClusterPolicyValue
	extends TransportPolicyValue
{
	private final int _scheme;
	private final TCPAddress[] _alternateAddrs;
	/**
	 * Primary addresses plus alternates, built on first use; transient, so it is rebuilt after
	 * deserialization.
	 */
	private transient TCPAddress[] _allAddrs;
	
	/**
	 * RoundRobin address selection scheme
	 */
	public static final int RR_SCHEME = 1;

	/**
	 * RoundRobin address selection on error only scheme
	 */
	public static final int RR_RO_SCHEME = 2;

	/**
	 * FailOver address selection scheme
	 */
	public static final int FO_SCHEME = 3;

	/**
	 * FailOver address selection on error only scheme
	 */
	public static final int FO_RO_SCHEME = 4;

	/**
	 * Application defined address selection scheme
	 */
	public static final int CUSTOM_SCHEME = 5;	
	
	public ClusterPolicyValue(TCPAddress primaryAddr, TCPAddress[] addressList,int scheme)
	{
		// A single primary address is wrapped in a one-element array.
		this(new TCPAddress[]{primaryAddr},addressList,scheme);
	}
	
	public ClusterPolicyValue(TCPAddress[] primaryAddrs, TCPAddress[] addressList,int scheme)
	{
		super(primaryAddrs);
		// A null alternate list becomes an empty array, so the alternates are never null.
		_alternateAddrs = addressList == null ? new TCPAddress[0] : addressList;
		_scheme = scheme;
		// Only 1 to 5 (RR_SCHEME through CUSTOM_SCHEME) are accepted; anything else throws
		// BAD_PARAM after the superclass is built.
		if(_scheme>CUSTOM_SCHEME || _scheme < RR_SCHEME)
		{
			throw new BAD_PARAM("invalid cluster scheme");
		}
	}

	
	public int getScheme()
	{
		return _scheme;
	}

	/**
	 * Get the list of alternate addresses contained in the policy
	 */
	public TCPAddress[] getAlternateAddresses()
	{
		return _alternateAddrs;
	}

	/**
	 * Get a list containing the primary addresses and the alternate addresses
	 */ 
	public TCPAddress[] getAllAddresses()
	{
		//Lazy initialization
		if(_allAddrs==null)
		{
			synchronized(this)
			{
				if(_allAddrs==null)
				{
					// For example, one primary and two alternates give a three-element array.
					_allAddrs = (TCPAddress[])Arrays.add(_primaryAddrs,_alternateAddrs);
				}
			}
		}
		return _allAddrs;
	}

	/**
	 * Compares scheme, primaries and alternates and ignores the cached _allAddrs; another type
	 * yields false through the caught ClassCastException.
	 */
	public boolean equals(Object obj)
	{
		if(this==obj)
		{
			return true;
		}
		if(obj==null)
		{
			return false;
		}
		boolean eq = false;
		try 
		{
			ClusterPolicyValue other = (ClusterPolicyValue)obj;
			eq = _scheme == other._scheme &&
					 Arrays.equal(_primaryAddrs,other._primaryAddrs) &&
					 Arrays.equal(_alternateAddrs,other._alternateAddrs);
		}
		catch(ClassCastException cce)
		{
		}
		return eq;
	}
	
	
}
