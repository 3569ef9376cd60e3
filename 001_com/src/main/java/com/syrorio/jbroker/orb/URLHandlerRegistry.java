/*
 * Maps URL protocol names to handlers that turn a URL string into a CORBA object reference for one
 * ORB. The constructor creates an instance of each class in _builtIns and registers it under the
 * name its getProtocol returns. handleURL takes the protocol from the URL, looks up the handler,
 * and turns failures other than CORBA system exceptions into BAD_PARAM. The corbaloc and corbaname
 * handlers rewrite the URL and pass it back through the ORB's registry, so one lookup can go
 * through a second handler.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.api.bootstrap.InitialReferences;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.naming.NamingUtil;
import com.syrorio.jbroker.util.CORBAURL;
import com.syrorio.jbroker.util.IIOPURL;

import java.net.URLConnection;
import java.util.Hashtable;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NamingContextHelper;

/**
 * A Registry which stores URLHandlers for a specific ORB.
 */
public class URLHandlerRegistry {
	private final ORB _orb;
	/**
	 * Protocol name to URLHandler; lookups are exact, case-sensitive String matches, and an
	 * unknown name yields null.
	 */
	private final Hashtable _handlers;

	public URLHandlerRegistry(ORB orb) {
		_orb = orb;
		_handlers = new Hashtable(17);
		try {
			// Handlers are registered in array order, and each class needs a no-argument
			// constructor because it is created with newInstance.
			for (int i = 0; i<_builtIns.length; i++)
				addURLHandler((URLHandler)_builtIns[i].newInstance());
		} catch(Exception e) {
		}
	}

	public URLHandler getURLHandler(String name) {
		return (URLHandler) _handlers.get(name);
	}

	/**
	 * Synchronized so the check and the put happen as one step; a second handler for a protocol is
	 * rejected with BAD_PARAM instead of replacing the first.
	 */
	public synchronized void addURLHandler(URLHandler handler) {
		String protocol = handler.getProtocol();
		if (_handlers.get(protocol) != null)
			throw new BAD_PARAM("URL handler for protocol \""+protocol+"\" already registered");

		_handlers.put(handler.getProtocol(), handler);
	}

	public org.omg.CORBA.Object handleURL(String URL) {
		String protocol = com.syrorio.jbroker.util.URL.getProtocol(URL);
		if (protocol == null)
			throw new BAD_PARAM("no protocol specified");

		URLHandler handler = (URLHandler) _handlers.get(protocol);
		if (handler == null)
			throw new BAD_PARAM("unsupported protocol: " + protocol);

		// CORBA system exceptions from a handler pass through unchanged; an
		// ArrayIndexOutOfBoundsException or any other exception becomes BAD_PARAM with the same
		// message.
		try {
			return handler.handleURL(URL,_orb);
		} catch (ArrayIndexOutOfBoundsException aiob) {
			throw new BAD_PARAM(aiob.getMessage());
		} catch (SystemException se) {
			throw se;
		} catch (Exception e) {
			if (e instanceof SystemException)
				throw (SystemException)e;
			throw new BAD_PARAM(e.getMessage());
		}
	}

	// turn a stringified IOR into an object reference
	static class IORHandler implements URLHandler {
		public String getProtocol() {
			return "IOR";
		}

		public org.omg.CORBA.Object handleURL(String URL, ORB orb) {
			// The whole URL string, prefix included, is read as a stringified IOR.
			return orb.ior_to_object(IOR.read(orb, URL), null);
		}
	}

	// Receive a stringified IOR from a web server.
	static class HTTPHandler implements URLHandler {
		public String getProtocol() {
			return "http";
		}

		public org.omg.CORBA.Object handleURL(String URL, ORB orb)
			throws Exception {

			// java.net.URL selects the transport from the scheme, so FileHandler and FTPHandler
			// reuse this method and differ only in the protocol name they register.
			java.net.URL url = new java.net.URL(URL);
			URLConnection connection = url.openConnection();
			int contentLength = connection.getContentLength();
			java.io.InputStream in = connection.getInputStream();
			try {
				byte[] data;
				// getContentLength returns -1 when the length is unknown; the stream is then read
				// in 1024-byte chunks until read returns -1.
				if (contentLength < 0) {
					// That's bad. We have to read the stringified ior
					// until the end of the stream.
					java.io.ByteArrayOutputStream buf =
						new java.io.ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int n;
					while ((n = in.read(chunk)) != -1)
						buf.write(chunk, 0, n);
					data = buf.toByteArray();
					contentLength = data.length;
				} else {
					// With a known length, exactly that many bytes are read into the array.
					data = new byte[contentLength];
					GiopUtil.read(data, 0, contentLength, in);
				}

				// chomp whitespaces from the end, so that ior strings which were
				// stored or transferred with trailing whitespace are accepted.

				while (contentLength > 0
					&& Character.isWhitespace((char)data[contentLength -1])) {
					contentLength--;
				}

				return orb.string_to_object(new String(data,0,contentLength));
			} finally {
				// The stream is closed even when reading or string_to_object throws.
				in.close();
			}
		}
	}

	// Receive a stringified IOR from a file.
	static class FileHandler extends HTTPHandler {
		public String getProtocol() {
			return "file";
		}
	}

	// Receive a stringified IOR from an FTP location.
	static class FTPHandler extends HTTPHandler {
		public String getProtocol() {
			return "ftp";
		}
	}

	// iioploc handler.
	static class IIOPLocHandler implements URLHandler {
		public String getProtocol() {
			return "iioploc";
		}

		public org.omg.CORBA.Object handleURL(String URL,ORB orb)
			throws Exception {
			IIOPURL url = new IIOPURL(URL);
			// The IOR is built from the URL's addresses, with the resource string's bytes as the
			// object key.
			IOR ior = IOR.createIOR(orb,url,url.getResource().getBytes(),null);
			try {
				Address[] addresses = orb.getAddresses();
				IIOPURL.Address[] addresses2 = url.getAddresses();
				// The local shortcut applies only when both this ORB and the URL have exactly one
				// address and the port and host string match exactly; a ClassCastException or a
				// failed lookup lands in the catch below.
				if (addresses.length == 1 && addresses2.length == 1
					&& ((TCPAddress) addresses[0]).getPort() == addresses2[0]._port
					&& ((TCPAddress) addresses[0]).getHost().equals(addresses2[0]._host)) {
					// the URL points at this ORB: locate the object through
					// the local object adapter.
					byte[] objectKey = ior.getIOPProfile().objectKey();
					ior = orb.getAdapterRegistry().getAdapter(objectKey)
						.locate(objectKey);

					// don't run the located ior through the locate interceptor
					return orb.ior_to_object(ior,null);
				}
			} catch (Exception e) {
				// fall back to the locate interceptor
			}

			// Remote path: the default locate interceptor gets the IOR built from the URL.
			return orb.ior_to_object(orb.getDefaultLocateInterceptor()
				.interceptLocate(ior),null);
		}
	}

	static class IIOPBootHandler implements URLHandler {
		public String getProtocol() {
			return "iiopboot";
		}

		// ask each address's initial references for the resource, in order
		public org.omg.CORBA.Object handleURL(String URL, ORB orb)
			throws Exception {


			IIOPURL url = new IIOPURL(URL);
			IIOPURL.Address[] addresses = url.getAddresses();
			InitialReferences initRefs;
			org.omg.CORBA.Object refereeOR;
			String refName;

			// Addresses are tried in URL order; a null result or an exception from get moves to
			// the next one, and BAD_PARAM follows only if none succeeds or the list is empty.
			for (int i = 0 ; i<addresses.length; i++) {
				// This call is outside the try, so an exception here ends the loop and goes to the
				// registry's handleURL.
				initRefs =
					orb.getInitialReference(addresses[i]._host,
											addresses[i]._port);
				try {
					refName = url.getResource();
					refereeOR = initRefs.get(refName);
					if (refereeOR == null)
						continue;

					return refereeOR;
				} catch (Exception e) {
				}
			}
			throw new BAD_PARAM("unable to resolve iiopboot URL");
		}
	}

	static class IIOPHandler extends IIOPBootHandler {
		public String getProtocol() {
			return "iiop";
		}
	}

	// resolve a reference from the naming service CosNaming::NamingContext.
	static class IIOPNameHandler implements URLHandler {
		public String getProtocol() {
			return "iiopname";
		}
		public org.omg.CORBA.Object handleURL(String URL, ORB orb)
			throws Exception {


			IIOPURL url = new IIOPURL(URL);
			// The object key is always NameService; the URL's resource is instead parsed as a name
			// and resolved in the returned context.
			IOR ior = IOR.createIOR(orb,url,"NameService".getBytes(),null);
			org.omg.CORBA.Object nsRef = orb.ior_to_object(
										orb.getDefaultLocateInterceptor()
											.interceptLocate(ior),
											namingContextClass == null ?
													namingContextClass =
													classForName("org.omg.CosNaming.NamingContext")
																	:	namingContextClass);
			return NamingContextHelper.narrow(nsRef)
				.resolve(NamingUtil.parseNameString(url.getResource()));
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so that the lookup can sit inside an
	 * expression.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);	
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// resolve initial references
	static class RIRHandler implements URLHandler {
		public String getProtocol() {
			return "rir";
		}

		public org.omg.CORBA.Object handleURL(String URL, ORB orb)
			throws Exception {

			// Drops the protocol and one separator character, then trims: "rir:RootPOA" gives
			// "RootPOA", and "rir:" gives "", which becomes NameService.
			String name = URL.substring("rir".length() +1).trim();
			if (name.equals(""))
				name = "NameService";

			return orb.resolve_initial_references(name);
		}
	}

	static class CORBALocHandler implements URLHandler {
		public String getProtocol() {
			return "corbaloc";
		}

		public org.omg.CORBA.Object handleURL(String URL, ORB orb)
			throws Exception {

			CORBAURL url = new CORBAURL(URL,"corbaloc");

			// A URL that names an initial reference resolves its key directly; any other URL is
			// rewritten and dispatched again through the ORB's registry.
			return url.isRIR() ?
					orb.resolve_initial_references(url.getKey()) :
					orb.getURLHandlerRegistry().handleURL(url.rewriteURL());
		}
	}

	static class CORBANameHandler extends CORBALocHandler {
		public String getProtocol() {
			return "corbaname";
		}

		public org.omg.CORBA.Object handleURL(String URL, ORB orb)
			throws Exception {

			CORBAURL url = new CORBAURL(URL,"corbaname");
			// The location part is resolved as in corbaloc, and then the name part is resolved in
			// the NamingContext found there.
			org.omg.CORBA.Object o = orb.getURLHandlerRegistry()
											.handleURL(url.rewriteURL());
			return NamingContextHelper.narrow(o).resolve(
				NamingUtil.parseNameString(url.getName()));
		}
	}

	static final Class[] _builtIns = { IORHandler.class,
										HTTPHandler.class,
										FileHandler.class,
										FTPHandler.class,
										IIOPLocHandler.class,
										IIOPHandler.class,
										IIOPBootHandler.class,
										IIOPNameHandler.class,
										RIRHandler.class,
										CORBALocHandler.class,
										CORBANameHandler.class
									};

	static Class namingContextClass;

	private static final boolean _debug = false;
}
