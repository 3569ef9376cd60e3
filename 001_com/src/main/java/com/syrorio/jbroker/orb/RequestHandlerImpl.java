/*
 * Dispatches incoming GIOP messages by message type and builds the reply stream to send back, or
 * returns null when no reply is due. Requests and locate requests go to the adapter found from the
 * object key. Replies go to the ResponseHandler set through setResponseHandler. Error and fragment
 * messages make it send a close message on the current thread's socket and then close that socket.
 * Datagrams are passed as multicast requests to the adapter under id 5, and counters track each
 * kind of request handled.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.MessageHeader;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.GIOP.ServerLocateRequest;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.tools.PrintIOR;

import java.net.DatagramPacket;
import java.net.Socket;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.UnknownException;

public class RequestHandlerImpl implements RequestHandler
{
    private final ORB           _orb;
    private final AdapterRegistry _adapters;

    protected long              _numRequests;
    protected long              _numLocateRequests;
    protected long              _numMulticastRequests;
    private ResponseHandler     _responseHandler;

    /**
     * Static switches that print stack traces and forwarded IORs to standard output; they apply to
     * every handler instance.
     */
    public static boolean _debug  = false;
    public static boolean _debug2 = false;


    public RequestHandlerImpl(ORB orb)
    {
        _orb = orb;
        _adapters = _orb.getAdapterRegistry();
    }

    public ORB getORB()
    {
        return _orb;
    }

    public final void setResponseHandler(ResponseHandler responseHandler)
    {
        _responseHandler = responseHandler;
    }

    public final OutputStream handleRequest(byte[] bytes)
    {
        OutputStream out = null;
        byte msgType = MessageHeader.messageType(bytes);
        // Byte 6 of the GIOP header holds the flags; bit 0 is passed on as the byte-order flag.
        boolean byteOrder = ((bytes[6] & 0x01) != 0);

        // Cases follow the GIOP message type numbers: 0 Request, 1 Reply, 2 CancelRequest, 3
        // LocateRequest, 5 CloseConnection, 6 MessageError and 7 Fragment. Type 4 (LocateReply)
        // and any unknown type fall to the default.
        switch (msgType)
        {
            // Request: every failure after the request is read becomes a reply. LocateException
            // gives a location forward, SystemException is returned as itself, and anything else
            // becomes UNKNOWN. A message that can't be read as a request has no id to reply to, so
            // its exception propagates, as for LocateRequest.
            case 0:
                _numRequests++;
                ServerRequest request = new ServerRequest(_orb, bytes, byteOrder);
                try
                {
                    byte[] objectKey   = request.header().objectKey();
                    Adapter adapter  = _adapters.getAdapter(objectKey);
                    out              = adapter.dispatch(request);
                }
                catch (LocateException e)
                {
                    if ( _debug2 )
                    {
                        System.out.println("Location Forward:");
                        PrintIOR.print(_orb, e.getIOR(), System.out);
                    }
                    out = (OutputStream) request.createLocationForwardReply(e.getIOR());
                }
                catch (SystemException e)
                {
                    if ( _debug )
                    {
                        Throwable t = e;
                        if ( e instanceof UnknownException )
                            t = ((UnknownException) e).originalEx;
                        t.printStackTrace();
                    }
                    out = (OutputStream) request.createSystemExceptionReply(e);
                }
                catch (Throwable e)
                {
                    if ( _debug )
                        e.printStackTrace();
                    out = (OutputStream) request.createSystemExceptionReply(new UNKNOWN());
                }
                break;

            // A reply to a request this ORB sent out; setResponseHandler must have been called
            // first, and no outgoing stream is produced.
            case 1:
                _responseHandler.handleResponse(bytes);
                break;

            // Cancel requests are accepted and ignored, returning null.
            case 2:
                break;

            case 3:
                 _numLocateRequests++;
                ServerLocateRequest lRequest =
                    new ServerLocateRequest(_orb, bytes, byteOrder);
                // Only failures inside locate or reply creation become an unknown-object reply;
                // errors thrown while reading the message or finding the adapter propagate to the
                // caller.
                byte[] objectKey   = lRequest.header().objectKey();
                Adapter adapter  = _adapters.getAdapter(objectKey);
                try
                {
                    IOR ior = adapter.locate(objectKey);
                    if ( _debug2 && (ior!=null) )
                        PrintIOR.print(_orb, ior, System.out);
                    out = lRequest.createForwardReply(ior);
                }
                catch (Exception e)
                {
                    if ( _debug )
                        e.printStackTrace();
                    out = lRequest.createUnknownObjectReply();
                }
                break;

            // A CloseConnection from the peer is not answered; it is reported to the caller as
            // UNKNOWN.
            case 5:
                throw new UNKNOWN();

            // Error and fragment messages are not processed; the connection is closed instead and
            // null is returned.
            case 6:
            case 7:
                closeConnection(bytes);
                break;

            default:
                throw new UNKNOWN();
        }
        return out;
    }

    /**
     * Each datagram counts as a multicast request and is wrapped for the adapter registered under
     * id 5; that adapter's dispatch result is returned as is.
     */
    public final OutputStream handleRequest(DatagramPacket request)
    {
         _numMulticastRequests++;
        Adapter adapter = _adapters.getAdapter(5);
        return adapter.dispatch(new com.syrorio.jbroker.multicast.ServerRequest(_orb, request));
    }


    private void closeConnection(byte[] bytes)
    {
        try
        {
            // A close message is only the 12-byte GIOP header, so the stream is sized for that
            // alone.
            OutputStream out = new OutputStreamImpl(_orb, 12);
            // Type 5 is CloseConnection; the two version bytes are copied from the incoming
            // message, so the peer sees the version it used.
            MessageHeader.write(out,
                                (byte) 5,
                                bytes[4],
                                bytes[5]);
            // Slot 0 of the current thread's thread-local object holds the socket, so this must
            // run on the thread serving that connection.
            Socket s = (Socket) _orb.getThreadLocal(null).getObject(0);
            out.write(s.getOutputStream());
            s.close();
        }
        catch (Exception e)
        {
            // Any failure while writing or closing is reported as UNKNOWN.
            throw new UNKNOWN();
        }
    }

}
