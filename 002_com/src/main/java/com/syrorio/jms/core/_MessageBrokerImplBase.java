/*
 * Server-side skeleton for the MessageBroker CORBA interface. The ORB hands each incoming request
 * to _invoke with its operation name, which a static table maps to a case number. Each case
 * unmarshals arguments in the order the client stub writes them, calls the matching operation that
 * a subclass implements, and writes a normal reply or an exception reply. A JMSException becomes
 * an exception reply in JMSExceptionHelper's encoding; any other exception propagates out of
 * _invoke to the ORB.
 */
package com.syrorio.jms.core;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSExceptionHelper;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

abstract public class _MessageBrokerImplBase
    extends ObjectImpl
    implements MessageBroker, InvokeHandler
{

    /**
     * Maps operation names to the case labels of the switch in _invoke; every number here must
     * match a label there.
     */
    private static final Map _mtable = new HashMap();

    static {

        _mtable.put("getName", new java.lang.Integer(0));
        _mtable.put("getClusterInfo", new java.lang.Integer(1));
        _mtable.put("getRouterInfo", new java.lang.Integer(2));
        _mtable.put("getProperties", new java.lang.Integer(3));
        _mtable.put("getSecureBroker", new java.lang.Integer(4));
        _mtable.put("getConnection", new java.lang.Integer(5));
        _mtable.put("listConnections", new java.lang.Integer(6));
        _mtable.put("shutdown", new java.lang.Integer(7));
    }
    /**
     * Single repository id this servant reports through _ids.
     */
    private static final String[] __ids =
        {
            "IDL:com/syrorio/jms/core/MessageBroker:1.0"
        };

    public OutputStream _invoke(
        String method, InputStream _input, ResponseHandler handler) {

        OutputStream _out = null;

        // Get method index.
        java.lang.Integer isu = (java.lang.Integer) _mtable.get(method);
        // An unknown operation name fails the request with BAD_OPERATION before any argument is
        // read.
        if (isu == null) {
            throw new BAD_OPERATION();
        }

        // Implement method.
        switch (isu.intValue()) {

            // The reply body is one wstring. If getName throws JMSException, the normal reply is
            // abandoned and an exception reply is created instead.
            case 0 : // getName
            {

                try {

                    // Downcall.
                    String _r = this.getName();

                    // Format response.
                    _out = handler.createReply();
                    _out.write_wstring(_r);

                }
                catch (JMSException ex) {
                    _out = handler.createExceptionReply();
                    JMSExceptionHelper.write(_out, ex);
                }
                break;
            } // getName

            // getClusterInfo and getRouterInfo declare no JMSException, so they have no try block.
            // Anything they throw propagates to the ORB without a reply being created here.
            case 1 : // getClusterInfo
            {

                // Downcall.
                ClusterInfo _r = this.getClusterInfo();

                // Format response.
                _out = handler.createReply();
                ClusterInfoHelper.write(_out, _r);

                break;
            } // getClusterInfo

            case 2 : // getRouterInfo
            {

                // Downcall.
                RouterInfo _r = this.getRouterInfo();

                // Format response.
                _out = handler.createReply();
                RouterInfoHelper.write(_out, _r);

                break;
            } // getRouterInfo

            // Property arrays are written with PropertiesHelper, which the stub also uses to read
            // them back.
            case 3 : // getProperties
            {

                try {

                    // Downcall.
                    Property[] _r = this.getProperties();

                    // Format response.
                    _out = handler.createReply();
                    PropertiesHelper.write(_out, _r);

                }
                catch (JMSException ex) {
                    _out = handler.createExceptionReply();
                    JMSExceptionHelper.write(_out, ex);
                }
                break;
            } // getProperties

            // The result is written as a bare object reference with write_Object.
            case 4 : // getSecureBroker
            {

                try {

                    // Downcall.
                    org.omg.CORBA.Object _r = this.getSecureBroker();

                    // Format response.
                    _out = handler.createReply();
                    _out.write_Object(_r);

                }
                catch (JMSException ex) {
                    _out = handler.createExceptionReply();
                    JMSExceptionHelper.write(_out, ex);
                }
                break;
            } // getSecureBroker

            case 5 : // getConnection
            {

                // Parse arguments.
                int maxMessages = _input.read_long();
                // Arguments are read in the exact order the stub writes them: long, MessageClient,
                // Mode, narrow string, identity bytes. Reading them outside the try means a
                // decoding failure is not turned into a JMSException reply. clientUUID travels as
                // a narrow string, unlike the wide strings used for names.
                MessageClient mc = MessageClientHelper.read(_input);
                Mode mode = ModeHelper.read(_input);
                String clientUUID = _input.read_string();
                byte[] user = IdentityHelper.read(_input);

                try {

                    // Downcall.
                    RemoteConnection _r = this.getConnection(maxMessages, mc, mode, clientUUID, user);

                    // Format response.
                    _out = handler.createReply();
                    RemoteConnectionHelper.write(_out, _r);

                }
                catch (JMSException ex) {
                    _out = handler.createExceptionReply();
                    JMSExceptionHelper.write(_out, ex);
                }
                break;
            } // getConnection

            case 6 : // listConnections
            {

                // Parse arguments.
                byte[] user = IdentityHelper.read(_input);

                try {

                    // Downcall.
                    RemoteConnection[] _r = this.listConnections(user);

                    // Format response.
                    _out = handler.createReply();
                    RemoteConnectionSeqHelper.write(_out, _r);

                }
                catch (JMSException ex) {
                    _out = handler.createExceptionReply();
                    JMSExceptionHelper.write(_out, ex);
                }
                break;
            } // listConnections

            case 7 : // shutdown
            {

                // Parse arguments.
                byte[] user = IdentityHelper.read(_input);

                try {

                    // Downcall.
                    this.shutdown(user);

                    // Format response.
                    _out = handler.createReply();

                }
                catch (JMSException ex) {
                    _out = handler.createExceptionReply();
                    JMSExceptionHelper.write(_out, ex);
                }
                break;
            } // shutdown

        }

        // Each case assigns either a reply or an exception reply, so any path that reaches this
        // return carries a stream for the ORB to send.
        return _out;

    }

    /**
     * Serves the repository id list the ORB uses for type checks on this object.
     */
    public String[] _ids() {
        return __ids;
    }
}
