package com.syrorio.jbroker.api.activation;

import com.syrorio.jbroker.util.StringUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Properties;

/**
 * This class represents a descriptor for an server.
 */
public class ServerDesc implements Serializable
{
	/**
	 * Serializable descriptor of a server to activate. The arrays are stored and returned by
	 * reference, not copied.
	 */
	private String _mainClass;
	private String _alias;
	private String[] _classPath;
	private String[] _args;
	private String[] _vmFlags;
	private String _logDir;


	/**
	 * One parameter constructor for <code>ServerDesc</code> creates 
	 * and initializes the object with values from a `descriptor' file.
	 * @param props Properties of the server.
	 * @exception ActivationException Thrown if the main class or alias is missing.
	 */
	public ServerDesc(Properties props)
		throws ActivationException
	{
		// The fields are filled first, then the main class and alias are checked. A null or empty
		// value for either rejects the descriptor.
		initialize(props);
		if (_mainClass == null || _mainClass.equals("") == true
			|| _alias == null || _alias.equals("") == true)
		{
			throw new ActivationException("main class or alias not specified");
		}
	}

	private void initialize(Properties props) 
	{
		// These keys are the same ones getProperties writes. A missing key gives null, which is
		// what StringUtil.tokens receives.
		_mainClass = props.getProperty("server.main");
		_alias = props.getProperty("server.alias");
		_classPath = StringUtil.tokens(props.getProperty("server.classpath"));
		_args = StringUtil.tokens(props.getProperty("server.args"));
		_vmFlags = StringUtil.tokens(props.getProperty("server.vmflags"));
		// Only the log directory has a default, the empty string. The other missing keys stay
		// null.
		_logDir = props.getProperty("server.logdir", "");
	}


	/**
	 * Six parameter constructor for <code>ServerDesc</code> creates and 
	 * initializes the object with provided values.
	 * @param mainClass Name of the main class of the server.
	 * @param alias Alias for the server.
	 * @param classPath Class path for the server.
	 * @param args Execution arguments for the server.
	 * @param vmFlags VM flags for the server.
	 * @param logDir Directory for server logs.
	 * @exception ActivationException Thrown if the main class or alias is missing.
	 */
	public ServerDesc(String mainClass, String alias, String[] classPath,
		String[] args, String[] vmFlags, String logDir)
		throws ActivationException
	{
		_mainClass = mainClass;
		_alias = alias;
		_classPath = classPath;
		_args = args;
		_vmFlags = vmFlags;
		_logDir = logDir;

		// This is the same check as in the Properties constructor. The setters below do not repeat
		// it, so a null or empty class name or alias can still be set later.
		if (_mainClass == null || _mainClass.equals("")==true
			|| _alias == null || _alias.equals("")==true)
		{
			throw new ActivationException("main class or alias not specified");
		}
	}

	 /** 
	  * This method sets the main class name.
	  * @param className 
	  */
	public final void setClassName(String className)
	{
		_mainClass = className;
	}

	 /** 
	  * This method returns the main class name.
	  * @return className 
	  */
	public final String getClassName()
	{
		return _mainClass;
	}

	/** 
	 * This method sets the alias name.
	 * @param alias Alias name.
	 */
	public final void setAlias(String alias)
	{
		_alias = alias;
	}

	 /** 
	  * This method gets the alias name.
	  * @return alias String of alias name.
	  */
	public final String getAlias()
	{
		return _alias;
	}

	 /** 
	  * This method set the classPath entries.
	  * @param classPath Array of classPath entries.
	  */
	public final void setClassPath(String[] classPath)
	{
		_classPath = classPath;
	}

	 /** 
	  * This method returns the classPath entries.
	  * @return classPath Array of classPath entries.
	  */
	public final String[] getClassPath()
	{
		return _classPath;
	}

	 /** 
	  * This method set execution arguments.
	  * @param args Arguments to server.
	  */
	public final void setArgs(String[] args)
	{
		_args = args;
	}

	 /** 
	  * This method gets the execution arguments.
	  * @return args Array of execution arguments.
	  */
	public final String[] getArgs() 
	{
		return _args;
	}

	/**
	 * This method sets the VM flags.
	 * @param vmFlags Array of VM flags.
	 */
	public final void setVmFlags(String[] vmFlags)
	{
		_vmFlags = vmFlags;
	}

	/**
	 * This method returns the VM flags.
	 * @return vmFlags Array of VM flags.
	 */
	public final String[] getVmFlags()
	{
		return _vmFlags;
	}

	/**
	 * This method sets the directory for server logs.
	 * @param logDir String of the directory path.
	 */
	public final void setLogDir(String logDir)
	{
		_logDir = logDir;
	}

	/**
	 * This method returns the directory for server logs.
	 * @return logDir String of the directory path.
	 */
	public final String getLogDir()
	{
		return _logDir;
	}


	 /** 
	 * This method creates a `name=value' pair representation of the
	 * server descriptor.
	 * @return props Properties of server descriptor.
	 */
	public final Properties getProperties() 
	{
		// Properties rejects null values with NullPointerException. _mainClass, _alias, _logDir
		// and each flattened value must therefore be non-null here.
		Properties p = new Properties();
		p.put("server.main", _mainClass);
		p.put("server.alias", _alias);
		p.put("server.classpath", StringUtil.flatten(_classPath));
		p.put("server.args", StringUtil.flatten(_args));
		p.put("server.vmflags", StringUtil.flatten(_vmFlags));
		p.put("server.logdir", _logDir);
		return p;
	}

	/**
	 * This method prints the properties of the server descriptor.
	 * @param writer Server descriptor writer.
	 */
	public final void print(PrintWriter writer)
	{
		// Human-readable listing in a different key order from getProperties. A null field prints
		// as "null" rather than failing.
		writer.println("-- listing properties --");
		writer.println("server.alias=" + _alias);
		writer.println("server.main=" + _mainClass);
		writer.println("server.args=" + StringUtil.flatten(_args));
		writer.println("server.vmflags=" + StringUtil.flatten(_vmFlags));
		writer.println("server.classpath=" + StringUtil.flatten(_classPath));
		writer.println("server.logdir=" + _logDir);
		writer.flush();
	}
}
