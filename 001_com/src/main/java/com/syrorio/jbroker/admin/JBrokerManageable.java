/*
 * Top of the manageable hierarchy, named jBrokerAdmin: it records its creation time and reads the
 * Java and OS versions once, then reports uptime and JVM memory on request and passes child
 * registration to the collection base class.
 */
package com.syrorio.jbroker.admin;

import com.syrorio.jbroker.api.admin.Manageable;
import com.syrorio.jbroker.api.admin.ManageableCollectionBase;
import com.syrorio.jbroker.util.SystemProperties;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * This class represents the manageable at the top of
 * the JBroker administered system.
 */
public final class JBrokerManageable extends ManageableCollectionBase
{
	private final String _osVersion;
	private final String _javaVersion;
	/**
	 * Milliseconds at construction; getUpTime subtracts this from the current time.
	 */
	private final long   _startTime;


	JBrokerManageable()
	{
		super("jBrokerAdmin");
		_startTime = System.currentTimeMillis();
		String javaVer = null;
		String osVer = null;

		// A failure here leaves both versions null; a missing OS property instead appears as the
		// text null inside osVer, because string concatenation prints null that way.
		try
		{
			Properties props = SystemProperties.getSysProps();
			javaVer = props.getProperty("java.version");
			osVer = props.getProperty("os.name") + " " + props.getProperty("os.arch") +
				" " + props.getProperty("os.version");
		}
		catch (Throwable t)
		{
		}

		_javaVersion = javaVer;
		_osVersion = osVer;
	}

	public String getOSVersion()
	{
		return _osVersion;
	}


	public String getJavaVersion()
	{
		return _javaVersion;
	}

	public long getUpTime()
	{
		return ((System.currentTimeMillis() - _startTime));
	}

	public long getTotalMemory()
	{
		return (Runtime.getRuntime().totalMemory());
	}

	public float getFreeMemoryPercent()
	{
		// Example: 32 MB free of 128 MB total gives 0.25, returned as 25.0.
		double pfm = (double)getFreeMemory() / (double)getTotalMemory();
		return ((float)pfm * 100.0F);
	}

	public synchronized long getFreeMemory()
	{
		return (Runtime.getRuntime().freeMemory());
	}

	// com.syrorio.jbroker.admin.ManageableBase add Component Admin 
	public void addManageable(Manageable manageable)
		throws RemoteException
	{
		super.addManageable(manageable);
	}

	public boolean removeManageable(Manageable manageable)
		throws RemoteException
	{
		return super.removeManageable(manageable);
	}
}
