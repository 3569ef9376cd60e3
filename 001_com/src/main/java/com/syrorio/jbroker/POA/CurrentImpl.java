/*
 * Answers the PortableServer Current queries for the calling thread by reading the ORB's
 * per-thread stacks. get_POA returns the top of one stack, and get_object_id also takes the top
 * object key from a second stack and turns it into an object id through that POA.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ThreadLocal;
import com.syrorio.jbroker.orb.ThreadLocalStack;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;

public class CurrentImpl
	extends LocalityConstrainedObject
	implements Current
{
	private ORB _orb;

    CurrentImpl( ORB orb )
	{
		_orb = orb;
	}

    public POA get_POA() throws NoContext
	{
		ThreadLocal threadLocalStacks = _orb.getThreadLocal( null );
		// slot 2 holds the POA stack
		ThreadLocalStack poaStack = (ThreadLocalStack)threadLocalStacks.getObject( 2 );
		if ( poaStack != null )
		{
			return (POA)poaStack.peek();
		}
		throw new NoContext();
	}

    public byte[] get_object_id() throws NoContext
	{
		// get_POA runs first, so a thread with no POA stack gets NoContext before the key stack is
		// ever read.
		POAImpl poa = (POAImpl)get_POA();

		ThreadLocal threadLocalStacks = _orb.getThreadLocal( null );
		// slot 3 holds the object key stack
		ThreadLocalStack poaStack = (ThreadLocalStack)threadLocalStacks.getObject( 3 );
		return poa.oid( (byte[])poaStack.peek() );
	}
}
