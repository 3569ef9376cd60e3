package com.syrorio.jbroker.transport.doors;

import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.RequestHandler;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedAction;

import java.io.File;

/**
 * DoorsServerEndPoint expects requests to come in on a named door in the file
 * system and dispatches them concurrently on separate threads supplied by the
 * Door library within the JVM.
 */ 

public class DoorsServerEndPoint implements DoorServer {

    private final int _port;
    
    private final RequestHandler _handler; // used to dispatch requests
    private final DoorServer _server;      // used to call back from Door library

    private Door _door;

    private final ClassLoader _classLoader;
    
    static final String DOORS_DIRECTORY = "/tmp/jbroker/doors";
    
    static final File _doorDir = new File(DOORS_DIRECTORY);

    public static boolean _dump = false;

    private static final boolean _debug = false;

    /**
     * @param addresses addresses this endpoint is responsible
     * @param threads number of threads for the door
     * @param handler handler of incoming requests
     */
    public DoorsServerEndPoint(Address[] addresses, final int threads,
            RequestHandler handler) {
        
        // Only the first address is used, and it must be a TcpAddress. Its port names the door
        // file.
        _port = ((TcpAddress)addresses[0]).getPort();
        _handler = handler;

        // Kept in a field so the anonymous action below can register this endpoint as the door's
        // callback.
        _server = this;

        // Errors are printed, not thrown. If createDoor fails, _door ends up null and isEnabled()
        // returns false.
        _door = (Door) AccessController.doPrivileged(new PrivilegedAction() {
               public Object _run() {
                   if(!_doorDir.exists()) {
                       _doorDir.mkdirs();
                   }
                   try {
                       _door = Door.createDoor(_server,
                                               threads,
                                               Door.DOOR_UNREF);
                       // The file name is the decimal port, e.g. port 1050 is published as file
                       // 1050 in _doorDir, the same path DoorsClientEndPoint opens.
                       _door.publishDoor(new File(_doorDir,
                                                  Integer.toString(_port)));
                   } catch (Exception e) {
                       e.printStackTrace();
                       if (_door != null) {
                           try { _door.revoke(); } catch (Exception e2) { }
                       }
                       _door = null;
                   }

                   return _door;
               }
           });

        // Captured at construction so that door threads can later be given the creator's context
        // loader.
        _classLoader = ClassUtil.getContextClassLoader();
    }

    public boolean isEnabled() {
        return _door != null;
    }

    public void setContextClassLoader() {
        // Does nothing when no loader was captured.
        if(_classLoader == null) return;
        
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object _run() {
                    Thread.currentThread().setContextClassLoader(_classLoader);
                    return null;
                }
            });
    }

    public DoorCallResult invoke(byte[] data, int bufferSize) {
        OutputStream resultStream = _handler.handleRequest(data);

        // When the handler produces no result stream, null is returned to the door and no reply is
        // built.
        if (resultStream != null) {
            // set the size of the message in it
            //
            resultStream.write_long(resultStream.get_offset() - 12, 8);

            if (_dump) {
                System.out.println("Response:");
                resultStream.dump(System.out);
            }

            // The uncopied buffer is paired with get_offset(), its valid length.
            return new DoorCallResult(resultStream.getBytesNoCopy(),
                                            resultStream.get_offset());
        } else {
            return null;
        }
    }

    public void unreferenced() {
        // nothing to clean up on the endpoint side
    }
}
