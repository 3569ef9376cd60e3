package com.syrorio.jbroker;

/**
 * This class defines constant values used by the various classes in the
 * com.syrorio.jbroker package.
 */
public class Constants {
	/**
	 * Default endianness of messages. Set to little endian when the
	 * ORBDefaultEndian system property is "little".
	 */
	public static boolean DEFAULT_ENDIAN = false;
	static {
		// Read once when the class loads, so later changes to ORBDefaultEndian are ignored. Only
		// "little", in any letter case, switches the default; any other value keeps it false.
		if ("little".equalsIgnoreCase(System.getProperty("ORBDefaultEndian"))) {
			// Any value of ORBDebug turns on this message, not only "true".
			if (System.getProperty("ORBDebug") != null) {
				System.out.println("defaulting to little endian");
			}
			DEFAULT_ENDIAN = true;
		}
	}

	/**
	 * Inidcate if GIOP message fragmentation is to be used.
	 */
	public static final boolean GIOP_FRAGMENTATION = false;
	/**
	 * Size of GIOP buffer
	 */
	public static int GIOP_BUFFER_SIZE = 2048;

	/**
	 * Default size of any buffer.
	 */
	public static int DEFAULT_ANY_BUFFER_SIZE = 64;
	/**
	 * Default size of server socket backlogs.
	 */
	public static int SERVER_SOCKET_BACKLOG = 50;
	/**
	 * Default size of a POA object table.
	 */
	public static int OBJECT_TABLE_SIZE = 64;
	/**
	 * Number of locate requests sent before giving up.
	 */
	public static int MAX_LOCATES = 3;
	/**
	 * Maximum number of bytes in a MOP message.
	 * 
	 * @see com.syrorio.jbroker.multicast
	 */
	public static int MOP_MAX_DATAGRAM_SIZE = 2048;
}
