/*
 * Abstract locality-constrained lookup that turns a type and object id, or a full object key, into
 * an IOR.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;

public abstract class Locator extends LocalityConstrainedObject {
	public abstract IOR locateServer( String type, byte[] objectId ); 

	public abstract IOR locatePOA( byte[] objectKey ); 
}
