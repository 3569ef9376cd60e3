package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ServerEndPoint;
import com.syrorio.jbroker.util.InetUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.omg.CORBA.COMM_FAILURE;

/**
* TcpServerEndPoint implements a TCP socket based end point for
* servers to listen for incoming GIOP/IIOP connections.
* <p>
* This socket based end point will establish a socket server
* listening for incoming requests.  As requests are recieved
* this class hands off the corresponding <code>Socket</code>
* to the handler associated with the end point.
* <p>
* If specifying a host name to associate with this server end point
* then it is responsibility of the user to ensure that the name
* is valid on this host.
*/
public class TcpServerEndPoint implements ServerEndPoint {
	protected int              _listenPort;
	protected ServerSocket     _ssocket;
	protected ConnectionHandler _handler;
	protected ListenerThread    _listener;
	protected String           _hostname;
	protected TcpAddress       _address;
	protected boolean          _shutdown;
	/**
	 * -1 means the option is left at the OS default. The properties are read only when
	 * JavaVMUtil.isPost11() holds.
	 */
	protected int              _sendBufSize = -1;
	protected int              _recvBufSize = -1;
	protected boolean          _tcpNoDelay;
	protected boolean          _orbDebug;

	/**
	* The default any port value.  Using this value when creating a
	* GIOP resource (i.e. ServerEndPoint) will result in the TCP/IP
	* stack implementation selecting a local port number.
	*/
	public static final int ANY_PORT = 0;

    private static final boolean _debug = false;

	/**
	 * Leaves every field unset; _ssocket must be assigned before initializeEndPoint runs.
	 */
	protected TcpServerEndPoint(){	}

	/**
	* This constructor uses an already created server socket for
	* listening.
	* <p>
	* @param ssocket the server socket to listen on
	* @param orb the ORB parent
	*/
	public TcpServerEndPoint(ServerSocket ssocket, ORB orb){
		_ssocket = ssocket;
		_handler = orb.getConnectionHandler();
		if (JavaVMUtil.isPost11()) {
			_sendBufSize = orb.get_properties().getInt("ORBSendBufferSize", -1);
			_recvBufSize = orb.get_properties().getInt("ORBReceiveBufferSize", -1);
		}
		_orbDebug = orb.get_properties().getBoolean("ORBDebug", false);
		_tcpNoDelay = orb.get_properties().getBoolean("ORBTcpNoDelay", false);
		// On VMs where JavaVMUtil.isPost13() is false, a receive buffer of 65536 or more is
		// dropped to -1, which leaves the OS default.
		if (!JavaVMUtil.isPost13() && _recvBufSize >= 65536) {
			_recvBufSize = -1;
            if (_orbDebug) {
    			System.out.println("warn: receive buffer > 64K is only allowed on JDK 1.4 and up");
            }
		}
		initializeEndPoint();
	}

	/**
	* This constructor is intended for use with a specific domain
	* name.  It is the responsibility of the user to make sure that
	* the name provided is valid.
	* <p>
	* This constructor will also accept a 'null' name, and in this
	* case will listen on all local interfaces.
	* <p>
	* @param port the port number  (or ANY_PORT for 'unspecified')
	* @param hostName the DNS domain name for this end point
	* @param orb the ORB to use as this end points parent
	*/
	public TcpServerEndPoint(int port, String hostName, ORB orb){
		this(port, Constants.SERVER_SOCKET_BACKLOG, hostName, orb);
	}

	/**
	* This constructor is intended for use with a specific domain
	* name.  It is the responsibility of the user to make sure that
	* the name provided is valid.
	* <p>
	* This constructor will also accept a 'null' name, and in this
	* case will listen on all local interfaces.
	* <p>
	* @param port the port number  (or ANY_PORT for 'unspecified')
	* @param backlog the listen backlog of the server socket
	* @param hostName the DNS domain name
	* @param orb the ORB parent
	*/
	public TcpServerEndPoint(int port, int backlog, String hostName, ORB orb){
		if (JavaVMUtil.isPost11()) {
			_sendBufSize = orb.get_properties().getInt("ORBSendBufferSize", -1);
			_recvBufSize = orb.get_properties().getInt("ORBReceiveBufferSize", -1);
		}
		_orbDebug = orb.get_properties().getBoolean("ORBDebug", false);
		_tcpNoDelay = orb.get_properties().getBoolean("ORBTcpNoDelay", false);
		if (!JavaVMUtil.isPost13() && _recvBufSize >= 65536) {
			_recvBufSize = -1;
            if (_orbDebug) {
    			System.out.println("warn: receive buffer > 64K is only allowed on JDK 1.4 and up");
            }
		}
		try {
			_hostname = hostName;
			_handler = orb.getConnectionHandler();
			InetAddress address = (hostName == null) ? null
								 : InetUtil.getInetAddress(hostName);
			// Receive buffers of 64K and up must be set on the listening socket before it binds.
			// This path therefore creates it unbound, sets the size, then binds, and accepted
			// sockets take the size from it. Smaller sizes are set on each accepted socket in the
			// listener instead.
			if (_recvBufSize == -1 || _recvBufSize < 65536) {
				_ssocket = new ServerSocket(port, backlog, address);
			}
			else {
				// JDK 1.4 and up only
				Object socketAddress = Class.forName("java.net.InetSocketAddress").getConstructor(
					new Class[] {inetAddressClass == null ? (inetAddressClass = class$("java.net.InetAddress")) : inetAddressClass, Integer.TYPE}
				).newInstance(new Object[] {address, new Integer(port)});
				// Reflection keeps this class loadable on VMs that lack InetSocketAddress and the
				// unbound ServerSocket API. The class$ lookups cache the classes in the static
				// fields below.
				_ssocket = (ServerSocket) (serverSocketClass == null ? (serverSocketClass = class$("java.net.ServerSocket")) : serverSocketClass).newInstance();
				(serverSocketClass == null ? (serverSocketClass = class$("java.net.ServerSocket")) : serverSocketClass).getMethod("setReceiveBufferSize", new Class[] { Integer.TYPE })
					.invoke(_ssocket, new Object[] { new Integer(_recvBufSize) });
				Class socketAddressClass = Class.forName("java.net.SocketAddress");
				(serverSocketClass == null ? (serverSocketClass = class$("java.net.ServerSocket")) : serverSocketClass).getMethod("bind", new Class[] { socketAddressClass, Integer.TYPE })
					.invoke(_ssocket, new Object[] { socketAddress, new Integer(backlog) });
			}
		}
		catch (BindException e) {
			if (_ssocket != null) try { _ssocket.close(); } catch (Exception e2) { }
			throw new COMM_FAILURE("Socket bind exception: "+ e.getMessage() + ".");
		}
		catch (Exception e) {
			e.printStackTrace();
			if (_ssocket != null) try { _ssocket.close(); } catch (Exception e2) { }
			throw new COMM_FAILURE();
		}
		initializeEndPoint();
	}

	public void shutdown()
	{
        // The flag is set before the socket is closed, so the listener, whose accept then throws,
        // does not report the close as an error. Errors from stopping or closing are ignored.
        _shutdown = true;
        try {
            _listener.stop();
        } catch (Exception e) {}
        try {
            _ssocket.close();
        } catch (Exception e) {}
    }

	protected void initializeEndPoint(){
		// Read back the bound port, so ANY_PORT becomes the port the stack chose, e.g. 0 becomes
		// 40123.
		_listenPort = _ssocket.getLocalPort();
		if(_hostname == null){
			try{
				_hostname = _ssocket.getInetAddress().getHostAddress();
				if(_hostname.equals("0.0.0.0"))
					_hostname = InetUtil.getLocalHost().getHostAddress();
				_hostname = _hostname.trim();
			}
			catch(Exception ex){ }
		}
		// Built from the socket's bound address, which stays the wildcard even when _hostname was
		// replaced above.
		_address = new com.syrorio.jbroker.transport.TcpAddress(_ssocket.getInetAddress(), _listenPort);
		// Started last, because the listener reads this end point's fields as soon as it runs.
		startListenerThread(_ssocket);
	}

	/**
	* Start the listener thread.
	* <p>
	* If overriding this method to change the default behavior of the
	* thread then the method should start the thread as a daemon
	* thread, that is <code>thread.setDaemon(true)</code>, so that it
	* does not keep the JVM from exiting.
	*/
	protected void startListenerThread(ServerSocket ssocket) {
		startListenerThread(ssocket, "ORB IIOP Listener");
	}


	/**
	* Start the listener thread with the given thread name.
	* <p>
	* If overriding this method to change the default behavior of the
	* thread then the method should start the thread as a daemon
	* thread, that is <code>thread.setDaemon(true)</code>, so that it
	* does not keep the JVM from exiting.
	*/
	protected void startListenerThread(ServerSocket ssocket, String threadName) {
        _listener = new ListenerThread(this, ssocket, threadName);
        _listener.setDaemon(true); 	// don't block JVM on exit
        _listener.start();
	}

	/**
	* Returns the connection handler that accepted connections are
	* handed to.
	* <p>
	* @return the connection handler for this end point
	*/
	public final ConnectionHandler getHandler(){
		return _handler;
	}

	/**
	* Returns the listening port for this end point
	* <p>
	* @return the listen port for this end point
	*/
	public final int listenPort(){
		return _listenPort;
	}

	/**
	* Returns the host name for this end point
	* <p>
	* @return the name of the host associated with this end point
	*/
	public final String hostName(){
		return _hostname;
	}

	/**
	* Return the address corresponding to this end point
	* <p>
	* @return the address serving this end point
	*/
	public final Address getAddress(){
		return _address;
	}

	/**
	* Returns the socket factory used by the handler to create connections
	* <p>
	* @return the socket factory for this handler
	*/
	protected SocketFactory getSocketFactory(){
		return _handler.getSocketFactory();
	}

	/**
	* Wrapper around the ServerSocket accept().
	* <p>
	* Override this method to customize how connections are accepted.
	* <p>
	* @return a new connected socket
	*/
	protected java.net.Socket accept(ServerSocket ssocket) throws IOException {
		return ssocket.accept();
	}

	/**
	 * Loads a class by name and turns a missing class into NoClassDefFoundError.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class inetAddressClass;
	static Class serverSocketClass;

	/**
	* The thread listening for connections.
	* <p>
	* Accepts connections on the server socket, applies the configured
	* socket options and hands each connection to the end point's handler.
	*/
	final static class ListenerThread extends Thread {
		private final ServerSocket _serverSocket;
		private final TcpServerEndPoint outer;

		ListenerThread(TcpServerEndPoint that,
				ServerSocket serverSocket,
				String threadName) {
			super(threadName);
			this.outer = that;
			_serverSocket = serverSocket;
		}

		/**
		 * Loops until accept throws. A failure setting options on or handing off one connection
		 * closes only that socket and the loop goes on. An IOException from accept ends
		 * listening and closes the server socket.
		 */
		public void run(){
			try {
				while(true) {
					final java.net.Socket socket = outer.accept(_serverSocket);
					// An overridden accept may return null; that result is skipped.
					if (socket == null)
						continue;
					try {
					if (outer._sendBufSize != -1) {
						socket.setSendBufferSize(outer._sendBufSize);
                        if (outer._orbDebug && socket.getSendBufferSize() != outer._sendBufSize) {
                            System.out.println("warn: actual socket send buffer size is " + socket.getSendBufferSize());
                        }
					}
					// Sizes of 65536 and up were set on the listening socket before bind and are
					// not set again here.
					if (outer._recvBufSize != -1 && outer._recvBufSize < 65536) {
						socket.setReceiveBufferSize(outer._recvBufSize);
                        if (outer._orbDebug && socket.getReceiveBufferSize() != outer._recvBufSize) {
                            System.out.println("warn: actual socket receive buffer size is " + socket.getReceiveBufferSize());
                        }
					}
					if (outer._tcpNoDelay) {
						socket.setTcpNoDelay(true);
					}
						outer._handler.handleConnection(outer.getSocketFactory().getSocket(socket));
					}
					catch (Exception e) {
						e.printStackTrace();
						try {
							socket.close();
						}
						catch (Exception e2) { }
					}
				}
			}
			catch (IOException ex){
				// After shutdown the closed socket makes accept throw; that is expected and not
				// reported.
				if (!outer._shutdown) {
					System.err.println("exception during socket accept");
					ex.printStackTrace(System.err);
				}
				try {
					_serverSocket.close();
				}
				catch (Exception e2) { }
			}
		}
	}
}
