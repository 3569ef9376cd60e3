/*
 * Client-side proxy for MessageBroker. Each method first asks the delegate whether the servant
 * lives in this process and, if so, calls it directly between _servant_preinvoke and
 * _servant_postinvoke. Otherwise the method writes its arguments into a request, invokes it, and
 * decodes the reply in the same order _MessageBrokerImplBase._invoke uses. A user-exception reply
 * whose id equals JMSExceptionHelper.id() is rethrown as JMSException, and any other id as
 * UNKNOWN. A RemarshalException makes the method call itself again with the same arguments, and
 * every remote path releases the reply stream in finally.
 */
package com.syrorio.jms.core;

import javax.jms.JMSException;
import javax.jms.JMSExceptionHelper;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

public class _MessageBrokerStub extends ObjectImpl implements MessageBroker
{
    
    /**
     * Returns the broker name, which crosses the wire as a wstring.
     */
    public String getName() throws JMSException {
        
        // Local fast path, taken only when the delegate reports the servant as being in this
        // process.
        if (_get_delegate().is_local(this)) {
            
            // The MessageBrokerOperations class object is looked up once and cached in a static
            // field. _servant_preinvoke may return null, and in that case execution falls through
            // to the remote path below.
            final ServantObject _so = _servant_preinvoke("getName",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).getName();
                }
                finally {
                    // postinvoke runs in finally, so the local call is closed out even when the
                    // servant throws. The servant's own exceptions, JMSException included, reach
                    // the caller unchanged.
                    _servant_postinvoke(_so);
                }
            }
        }

        // Declared outside the try so finally can release whichever reply stream was obtained; it
        // stays null if the failure came before any reply.
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("getName", true);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            String _r = _in.read_wstring();
            return _r;
        }
        catch (final ApplicationException _ax) {

            // A user exception's body is read from the exception's own stream. Assigning it to _in
            // lets finally release that stream too.
            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            if (_id.equals(JMSExceptionHelper.id())) {
                throw JMSExceptionHelper.read(_in);
            }
            else {
                // Any user exception other than JMSException surfaces as the system exception
                // UNKNOWN, carrying the id.
                throw new UNKNOWN(_id);
            }
        }
        catch (final RemarshalException _rx) {
            // The ORB asked for the request to be sent again; the method recurses, adding one
            // stack frame per remarshal.
            return getName();
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * Declares no JMSException, so every user-exception reply, whatever its id, becomes UNKNOWN.
     */
    public ClusterInfo getClusterInfo() {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("getClusterInfo",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).getClusterInfo();
                }
                finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("getClusterInfo", true);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            final ClusterInfo _r = ClusterInfoHelper.read(_in);
            return _r;
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            throw new UNKNOWN(_id);
        }
        catch (final RemarshalException _rx) {
            return getClusterInfo();
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * Same shape as getClusterInfo, with the result decoded by RouterInfoHelper.
     */
    public RouterInfo getRouterInfo() {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("getRouterInfo",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).getRouterInfo();
                }
                finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("getRouterInfo", true);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            final RouterInfo _r = RouterInfoHelper.read(_in);
            return _r;
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            throw new UNKNOWN(_id);
        }
        catch (final RemarshalException _rx) {
            return getRouterInfo();
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * The reply is a Property array decoded by PropertiesHelper, the same helper the skeleton
     * writes it with.
     */
    public Property[] getProperties() throws JMSException {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("getProperties",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).getProperties();
                }
                finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("getProperties", true);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            final Property[] _r = PropertiesHelper.read(_in);
            return _r;
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            if (_id.equals(JMSExceptionHelper.id())) {
                throw JMSExceptionHelper.read(_in);
            }
            else {
                throw new UNKNOWN(_id);
            }
        }
        catch (final RemarshalException _rx) {
            return getProperties();
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * The result is read with read_Object and returned as a plain org.omg.CORBA.Object, not
     * narrowed to any interface.
     */
    public org.omg.CORBA.Object getSecureBroker() throws JMSException {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("getSecureBroker",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).getSecureBroker();
                }
                finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("getSecureBroker", true);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            final org.omg.CORBA.Object _r = _in.read_Object();
            return _r;
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            if (_id.equals(JMSExceptionHelper.id())) {
                throw JMSExceptionHelper.read(_in);
            }
            else {
                throw new UNKNOWN(_id);
            }
        }
        catch (final RemarshalException _rx) {
            return getSecureBroker();
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * Opens a connection for the given client, mode and identity; both the local and the remote
     * path pass all five arguments through unchanged.
     */
    public RemoteConnection getConnection(
        int maxMessages,
        MessageClient messageClient,
        Mode mode,
        String clientUUID,
        byte[] user) throws JMSException {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("getConnection",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).getConnection(maxMessages, messageClient, mode, clientUUID, user);
                }
                finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("getConnection", true);
            // Write order is long, MessageClient, Mode, narrow string, identity bytes, the same
            // order the skeleton reads. Changing one side alone would misalign every later field.
            _out.write_long(maxMessages);
            MessageClientHelper.write(_out, messageClient);
            ModeHelper.write(_out, mode);
            _out.write_string(clientUUID);
            IdentityHelper.write(_out, user);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            final RemoteConnection _r = RemoteConnectionHelper.read(_in);
            return _r;
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            if (_id.equals(JMSExceptionHelper.id())) {
                throw JMSExceptionHelper.read(_in);
            }
            else {
                throw new UNKNOWN(_id);
            }
        }
        catch (final RemarshalException _rx) {
            // A remarshal resends all five arguments exactly as first given.
            return getConnection(
                       maxMessages,
                       messageClient,
                       mode,
                       clientUUID,
                       user);
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * The identity bytes are the only argument; the reply is decoded by RemoteConnectionSeqHelper
     * as a count-prefixed sequence.
     */
    public RemoteConnection[] listConnections(byte[] user) throws JMSException {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("listConnections",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    return ((MessageBrokerOperations)_so.servant).listConnections(user);
                }
                finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("listConnections", true);
            // Identity is written with the same helper the skeleton uses to read it.
            IdentityHelper.write(_out, user);

            // Invoke remote method.
            _in = _invoke(_out);

            // Parse response.
            final RemoteConnection[] _r = RemoteConnectionSeqHelper.read(_in);
            return _r;
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            if (_id.equals(JMSExceptionHelper.id())) {
                throw JMSExceptionHelper.read(_in);
            }
            else {
                throw new UNKNOWN(_id);
            }
        }
        catch (final RemarshalException _rx) {
            return listConnections(user);
        }
        finally {
            _releaseReply(_in);
        }
    }

    /**
     * Returns nothing: the remote path is complete once _invoke returns, because that means the
     * server sent a normal reply.
     */
    public void shutdown(byte[] user) throws JMSException {
        
        if (_get_delegate().is_local(this)) {
            
            final ServantObject _so = _servant_preinvoke("shutdown",
                (_MessageBrokerStub.messageBrokerOperationsClass == null) ?
                    (_MessageBrokerStub.messageBrokerOperationsClass = classForName("com.syrorio.jms.core.MessageBrokerOperations")) :
                    _MessageBrokerStub.messageBrokerOperationsClass);
            
            if (_so != null) {
                try {
                    // Downcall
                    ((MessageBrokerOperations)_so.servant).shutdown(user);
                }
                finally {
                    _servant_postinvoke(_so);
                }
                // Needed because the local call returns void; without it, execution would also
                // send the request remotely.
                return;
            }
        }
        
        InputStream _in = null;
        
        try {

            // Format arguments.
            OutputStream _out = _request("shutdown", true);
            IdentityHelper.write(_out, user);

            // Invoke remote method.
            _in = _invoke(_out);
        }
        catch (final ApplicationException _ax) {

            _in = _ax.getInputStream();
            final String _id = _ax.getId();

            if (_id.equals(JMSExceptionHelper.id())) {
                throw JMSExceptionHelper.read(_in);
            }
            else {
                throw new UNKNOWN(_id);
            }
        }
        catch (final RemarshalException _rx) {
            // The retried call's outcome becomes this call's outcome; no return follows because
            // the method is void.
            shutdown(user);
        }
        finally {
            _releaseReply(_in);
        }
    }
    /**
     * Repository ids reported by _ids, matching the skeleton's single MessageBroker id.
     */
    private static final String[] __ids =
        {
            "IDL:com/syrorio/jms/core/MessageBroker:1.0"
        };

    public String[] _ids() {
        return __ids;
    }

    /**
     * Shared by the local path of every method. Concurrent first calls may each look it up, but
     * they store the same Class object.
     */
    static Class messageBrokerOperationsClass;

    /**
     * Wraps a missing class in the unchecked NoClassDefFoundError so the stub methods need no
     * extra throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
