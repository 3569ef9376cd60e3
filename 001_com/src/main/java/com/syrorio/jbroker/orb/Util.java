/*
 * Static helpers for RMI over IIOP. They derive repository IDs from Java classes, map repository
 * IDs back to stub class names and load those stubs, and write or read CORBA system exceptions in
 * a reply. The repository ID forms come from the constants at the end: IDL_PREFIX + scoped name +
 * VERSION10 for CORBA types, and RMI_PREFIX + class name + VERSION00 for the others.
 * writeSysException and readSysException use the same order: a repository ID string, the minor
 * code, and then the completion value.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.ClientResponse;
import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.util.ClassUtil;

import org.omg.CORBA.SystemException;

/**
 * Helper methods for supporting RMI over IIOP.
 */
public final class Util {
	private Util() {}

	// get the name of the top level servant remote type in support of
	// an rmi/iiop client using a dynamic servant
    public static String servantType(Class servantClass) {
	// Counts the direct interfaces that extend java.rmi.Remote, leaving Remote itself out. With
	// none, it recurses into the superclass; with one, it returns that interface's name; with
	// several, it returns the servant class name. For example, Impl implementing only a.Foo, which
	// extends Remote, gives "a.Foo".
	Class remoteClass = null;
	String type = null;
	if (servantClass == null)
	    return null;
	int remoteCnt = 0;
	Class[] interfaces = servantClass.getInterfaces();
	for (int i = 0; i < interfaces.length; i++) {
	    // The Remote class is loaded on first use and cached in the static remoteClass.
	    if ((Util.remoteClass == null ?
					Util.remoteClass =
					classForName("java.rmi.Remote") :
					Util.remoteClass).isAssignableFrom(interfaces[i]) &&
		!interfaces[i].equals(Util.remoteClass == null ?
							Util.remoteClass =
							classForName("java.rmi.Remote") :
							Util.remoteClass)) {
		remoteCnt++;
		remoteClass = interfaces[i];
	    }
	}
	switch (remoteCnt) {
	case 0:
	    // The recursion ends with null once getSuperclass passes Object.
	    type = servantType(servantClass.getSuperclass());
	    break;
	        
	case 1:
	    type = remoteClass.getName();
	    break;

	default:
	    type = servantClass.getName();
	    break;
	}
	return type;
    }

    public static final String getObjectRepositoryId(Class theClass) {
		String repid;
		// Class a.b.C gives "IDL:a/b/C:1.0" if it implements org.omg.CORBA.Object, and otherwise
		// "RMI:a.b.C" followed by VERSION00.
		if ((corbaObjectClass == null ?
									corbaObjectClass =
									classForName("org.omg.CORBA.Object") :
									corbaObjectClass)
				.isAssignableFrom(theClass)) {
			repid = IDL_PREFIX +
				theClass.getName().replace('.',  SCOPE_DELIMITER) + VERSION10;
		} else {
			repid = RMI_PREFIX +
				theClass.getName() + VERSION00;   
		}
		return repid;
    }

    /**
     * An RMI ID for a.b.C gives "a.b._C_Stub". "IDL:omg.org/CosNaming/NamingContext:1.0" gives
     * "org.omg.CosNaming._NamingContextStub". Any other form gives null.
     */
    public static final String getStubName(String repid) {
    	String name = null;
		if (repid.startsWith(RMI_PREFIX) && repid.endsWith(VERSION00)) {
			String fqn = repid.substring(RMI_PREFIX_LEN,
										 repid.length()-RMI_VERSION_LEN);
			name = getStubPrefix(fqn) + "_Stub";

		} else if (repid.startsWith(IDL_PREFIX) &&
				   repid.endsWith(VERSION10)) {
			String fqn = repid.substring(IDL_PREFIX_LEN,
										 repid.length()-IDL_VERSION_LEN);
			// map the omg.org/ scope to the org.omg package
			if (fqn.startsWith(OMG_ORG)) {
				fqn = ORG_OMG_DOT +
					fqn.substring(OMG_ORG_LEN);
			}
	    
			fqn = fqn.replace(SCOPE_DELIMITER, '.');
			name = getStubPrefix(fqn) + "Stub";
		}
		return name;
	}

	/**
	 * Puts an underscore before the simple name: "a.b.C" becomes "a.b._C", and "C" becomes "_C".
	 */
	private static final String getStubPrefix(String fqn) {
		String name;
		int p = fqn.lastIndexOf('.');
		if (p == -1) {
			name = "_" + fqn;
		} else {
			name = fqn.substring(0, p) + "._" + fqn.substring(p+1);
		}
		return name;
	}

	public static String getPrefixedStubName(String repid, String stubname) {
		// Only RMI IDs whose stub lives in one of the packages listed below get a name, for
		// example "org.omg.stub.java.util._Foo_Stub"; every other ID gives null.
		return ( (repid.startsWith(RMI_PREFIX) && repid.endsWith(VERSION00) &&
				 (requiresPackagePrefix(stubname)))
			   ? PACKAGE_PREFIX + stubname : null);
    }

    // stubs for classes in these packages are looked up under PACKAGE_PREFIX
	public static boolean requiresPackagePrefix(String className) {
    	return (className.startsWith("java.") ||
				className.startsWith("javax.") ||
				className.startsWith("com.sun.") ||
				className.startsWith("net.jini.") ||
				className.startsWith("jini."));
    }

	public static Class loadStubClass(String repid,
									  ClassLoader classLoader,
									  ClassLoader rtClassLoader) {
		Class theClass = null;

		// Lookup order: the plain stub name in classLoader, then in rtClassLoader, then the
		// prefixed name in both; a null from forName0 moves on to the next candidate.
		String stubName = getStubName(repid);
		if (stubName != null) {
	    	theClass = ClassUtil.forName0(stubName,classLoader);
	    	if (theClass == null && rtClassLoader != null)
			theClass = ClassUtil.forName0(stubName,rtClassLoader);
		}
    
    	if (theClass == null) {
	    	String stubName2 = getPrefixedStubName(repid, stubName);
	    	if (stubName2 != null) {
				theClass = ClassUtil.forName0(stubName2,classLoader);         
				if (theClass == null)
		    		theClass = ClassUtil.forName0(stubName2,rtClassLoader);   
	    	}
		}
	    return theClass;   
	}

	public static final boolean isSystemExceptionId(String repid) {
		return repid.startsWith(SYSEX_PREFIX);
	}

	public static void writeSysException(SystemException ex, OutputStream out) {
		if (ex instanceof org.omg.CORBA.portable.UnknownException) {
	    	// Replaced by UNKNOWN with minor 0 and COMPLETED_MAYBE, so the reply carries a
	    	// standard system exception name.
	    	ex = new org.omg.CORBA.UNKNOWN(ex.getMessage(),0,
									org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}
		String exName = ex.getClass().getName();
		// For example, BAD_PARAM is written as "IDL:omg.org/CORBA/BAD_PARAM:1.0".
		out.write_string(SYSEX_PREFIX +
						exName.substring(exName.lastIndexOf('.')+1)
						+ SYSEX_VERSION);
		out.write_long(ex.minor);
		out.write_long(ex.completed.value());
	}

	public static SystemException readSysException(ClientResponse response) {
		SystemException ex = null;
		
		ServiceContextList serviceContextList = response.header()
														.serviceContextList();

		if (serviceContextList != null) {
			// service context 9 carries the original Java exception
			ServiceContext context =
				serviceContextList.getContextWithId(9);
			if (context != null) {
				InputStream in =
					new InputEncapsulation((ORB)response.orb(),
										   context.data());
				throw new org.omg.CORBA.portable.UnknownException(
												(Throwable)in.read_value());
			}
		}

		// Read in writeSysException order. An ID that is not in the omg.org/CORBA form maps to
		// UNKNOWN, and a class that can't be created falls back to org.omg.CORBA.UNKNOWN.
		String repid = response.read_string();
		String exName = UNKNOWN_TOKEN;	
		if (repid.startsWith(SYSEX_PREFIX) && repid.endsWith(SYSEX_VERSION)) {
			exName =
				repid.substring(SYSEX_PREFIX_LEN,
								repid.lastIndexOf(SYSEX_VERSION));

		}
		exName = SYSEX_CLASS_PREFIX + exName;
		try {
			ex = (SystemException)Class.forName(exName).newInstance();
		} catch (Exception e) {
			exName = SYSEX_CLASS_PREFIX + UNKNOWN_TOKEN;
			try {	
				ex = (SystemException)Class.forName(exName).newInstance();
			} catch (Exception e2) {
			}
		}
		ex.minor = response.read_long();
		// 0 is COMPLETED_YES and 1 is COMPLETED_NO, matching CompletionStatus.value(); any other
		// value becomes COMPLETED_MAYBE.
		switch (response.read_long()) {
		case 0:
	    	ex.completed =
				org.omg.CORBA.CompletionStatus.COMPLETED_YES;
	    	break;

		case 1:
	    	ex.completed =
				org.omg.CORBA.CompletionStatus.COMPLETED_NO;
	    	break;

		default:
	    	ex.completed =
				org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE;
		} 
		return ex;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);	
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static final String IDL_PREFIX           = "IDL:";
	private static final String RMI_PREFIX           = "RMI:";
	private static final String VERSION10          = ":1.0";
	private static final String VERSION00          = ":0000000000000000";
	private static final String ORG_OMG_DOT        = "org.omg.";
	private static final String OMG_ORG            = "omg.org/";
	/**
	 * Prefix and suffix lengths are computed once and used by the substring calls that strip them.
	 */
	private static final int IDL_PREFIX_LEN   = IDL_PREFIX.length();
	private static final int RMI_PREFIX_LEN   = RMI_PREFIX.length();
	private static final int IDL_VERSION_LEN  = VERSION10.length();
	private static final int RMI_VERSION_LEN  = VERSION00.length();
	private static final int OMG_ORG_LEN      = OMG_ORG.length();
	private static final char       SCOPE_DELIMITER       = '/';
	private static final String PACKAGE_PREFIX = "org.omg.stub.";
	private static final String   SYSEX_PREFIX        = "IDL:omg.org/CORBA/";
	private static final int    SYSEX_PREFIX_LEN = SYSEX_PREFIX.length();
	private static final String   SYSEX_VERSION        = ":1.0";
	private static final String UNKNOWN_TOKEN   = "UNKNOWN";
	private static final String SYSEX_CLASS_PREFIX = "org.omg.CORBA.";

	/**
	 * Class objects filled on first use by classForName.
	 */
	static Class remoteClass;
	static Class corbaObjectClass;

	private static final boolean _debug = false;
}
