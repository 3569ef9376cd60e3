/*
 * Client side of the door transport. The constructor opens the door published under the port's
 * name in the server's door directory, inside a privileged action. invoke sends an already built
 * GIOP request through that door and turns the reply bytes into a response stream. One-way
 * requests return null without reading a reply, and failures other than UNKNOWN become
 * COMM_FAILURE with completion MAYBE.
 */
package com.syrorio.jbroker.transport.doors;

import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.Request;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedActionException;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import java.io.File;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UNKNOWN;

/**
 * DoorsClientEndPoint
 */

public class DoorsClientEndPoint implements ClientEndPoint {
    private final ORB _orb;
    private final int _port;
    private Door _door = null;
    public static boolean _dump = false;

    public DoorsClientEndPoint(ORB orb, final IOPProfile prof) throws Exception {
        this(orb, prof.port());
    }

    /**
     * create a door based client endpoint for the door published under the
     * given port number.
     */

    public DoorsClientEndPoint(ORB orb, final int proxyPort)
            throws Exception {
        _orb = orb;
        _port = proxyPort;

        try {
            _door = (Door) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object _run() throws Exception {
                    // The file name is the decimal port, e.g. port 4000 maps to a file named 4000
                    // in the shared directory.
                    File doorName = new File(DoorsServerEndPoint._doorDir, 
                                             Integer.toString(_port));
                    
                    if(!doorName.exists()) {
                        throw new DoorException("door not available");
                    } else {
                        return Door.getDoor(doorName);
                    }
                }
            });
        } catch (PrivilegedActionException e) {
            // Unwraps the privileged-action failure so callers see the original exception, such as
            // the DoorException for a missing door file.
            throw e.getException();
        }
    }

    public InputStream invoke(com.syrorio.jbroker.orb.OutputStream out) {
        if (_door == null) {
            // Nothing has been sent at this point, so completion is reported as NO.
            throw new COMM_FAILURE(MinorCodes.UNABLE_TO_CONTACT,
                    CompletionStatus.COMPLETED_NO);
        }

        Request request = (Request) out;

        boolean responseExpected = false;

        try {

            responseExpected = request.responseExpected();

            // set the size in the message since we didn't know it when it was being created
            //
            out.write_long(out.get_offset() - 12, 8);

            if (_dump) {
                System.out.println("Request:");
                out.dump(System.out);
            }

            // Sends the backing array without copying, with the written length passed as the size
            // argument.
            byte[] response = _door.call(out.getBytesNoCopy(),
                    out.get_offset());

            // For a one-way request any reply is ignored.
            if (!responseExpected) {
                return null;
            }

            if (response == null) {
                throw new UNKNOWN("no response back from door_call",
                        MinorCodes.NO_RESPONSE,
                        CompletionStatus.COMPLETED_MAYBE);
            }

            return (InputStream) GiopUtil.createResponse(_orb, response);
        } catch (UNKNOWN e) {
            // Rethrown as is so the NO_RESPONSE minor code is not converted to COMM_FAILURE by the
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new COMM_FAILURE(e.getMessage(),
                    MinorCodes.DOOR_CALL_ERROR,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public boolean switchesThread() {
        return true;
    }

    /**
     * Always true; no connection state is kept beyond the door handle.
     */
    public boolean isConnected() {
        return true;
    }
}
