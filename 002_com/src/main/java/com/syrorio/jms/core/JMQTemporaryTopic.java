package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQTopic;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.naming.NamingException;
import javax.naming.Reference;

import org.omg.CORBA.SystemException;

/**
 * jbroker-jms TemporaryTopic implementation.
 */
public class JMQTemporaryTopic extends JMQTopic implements TemporaryTopic
{

    /**
     * delete() refuses while this connection still has clients.
     */
    private JMQConnection _conn;

    private DestinationFactory _factory;

    private boolean _deleted = false;

    /**
     * Constructor.
     */
    JMQTemporaryTopic(String name)
    {
        // Connection and factory stay null until setConnection runs, and delete() needs both.
        super(name);
    }

    /**
     * Constructor.
     */
    JMQTemporaryTopic(String name, JMQConnection conn,
                        DestinationFactory factory)
    {
        super(name);
        _conn = conn;
        _factory = factory;
    }

    /**
     * Deletes this temporary topic.
     */
    public void delete() throws JMSException
    {

        // if already deleted
        if (_deleted)
            return;

        // if there are still open consumers, don't delete
        if (_conn.hasClients())
            throw new JMSException("temporary topic in use");

        // if there is no factory, a rather serious problem
        if (_factory == null)
            throw new JMSException("unable to delete temporary topic");

        // delete the temporary topic
        try
        {
            // If this throws, _deleted stays false, so a later delete() or finalize() tries again.
            _factory.deleteTempDestination(_name);
        }
        catch (SystemException e)
        {
            // convert system exception
            throw JMQRemoteException.mapSystemException(e);
        }

        // set flag so we don't delete twice
        _deleted = true;
    }

    /**
     * Retrieves a Reference for this object.
     */
    public Reference getReference() throws NamingException
    {
        // A temporary topic can never be bound in a naming context.
        throw new NamingException("temporary topic can not be bound");
    }

    /**
     * Retrieves the connection object.
     */
    JMQConnection getConnection()
    {
        return _conn;
    }

    /**
     * Sets the connection object.
     */
    void setConnection(JMQConnection conn)
    {
        _conn = conn;
        try
        {
            // If the connection cannot supply a factory, the previous factory is kept.
            _factory = conn.getDestinationFactory();
        }
        // ignored
        catch (JMSException ignore)
        {
        }
    }

    /**
     * Called when Java garbage collects this object.
     */
    protected void finalize()
    {
        // An undeleted topic is removed when collected. A refusal because clients remain, or any
        // other error, is dropped.
        try
        {
            // only delete if user didn't delete already
            if (!_deleted)
                delete();
        }

        // errors are ignored
        catch (Throwable ignore)
        {
        }
    }

}
