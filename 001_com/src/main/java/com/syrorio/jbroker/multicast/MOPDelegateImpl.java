package com.syrorio.jbroker.multicast;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.MessageHeader;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.RequestId;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.QualityOfService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.IMP_LIMIT;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Delegate of multicast object references (QoS 5). A request is marshalled
 * as a oneway GIOP Request and sent as one datagram to the group address and
 * port of the reference's MOP profile, so every servant that joined the group
 * receives it. The receivers never reply, so a request that expects a
 * response is refused.
 */
public class MOPDelegateImpl extends Delegate {
    private MOPQualityOfService _qos;
    private IOR _ior;
    private MOPProfile _profile;
    private InetAddress _group;                     // resolved on the first send

    public void setQOS (QualityOfService qos) {
	_qos = (MOPQualityOfService) qos;
    }

    public QualityOfService getQOS() {
	return _qos;
    }

    public void setIOR (IOR ior) {
	_ior = ior;
	_profile = ior.getMOPProfile();
    }

    public IOR getIOR() {
	return _ior;
    }

    /**
     * Multicast references are never located, so this is the IOR as set.
     */
    public IOR getLocatedIOR() {
	return _ior;
    }

    public boolean isTransactional (ObjectImpl self) {
	return false;
    }

    /**
     * Only the ids known here are compared; a remote _is_a would need a reply.
     */
    public boolean is_a (org.omg.CORBA.Object self, String repId) {
	if (_ior.repositoryId().equals (repId))
	    return true;
	final String[] ids = ((ObjectImpl) self)._ids();
	for (int i = 0; i < ids.length; i++)
	    if (repId.equals (ids[i]))
		return true;
	return false;
    }

    public org.omg.CORBA.portable.OutputStream request
	(org.omg.CORBA.Object self, String op, boolean responseExpected) {
	if (responseExpected)
	    throw new BAD_OPERATION ("multicast objects take oneway requests only: " + op);
	return new MOPRequest (_orb, op, _profile);
    }

    /**
     * Sends the request with the TTL of this ORB's MulticastAdapter and
     * returns null, as for any oneway request.
     */
    public org.omg.CORBA.portable.InputStream invoke
	(org.omg.CORBA.Object self, org.omg.CORBA.portable.OutputStream os) {
	final MOPRequest req = (MOPRequest) os;
	final int length = req.finish();

	// receivers read into buffers of this size, a longer datagram is cut
	if (length > Constants.MOP_MAX_DATAGRAM_SIZE)
	    throw new IMP_LIMIT ("MOP message of " + length + " bytes, at most " +
				 Constants.MOP_MAX_DATAGRAM_SIZE + " allowed");
	try {
	    if (_group == null)
		_group = InetAddress.getByName (_profile.ipAddr());
	    final MulticastAdapter adapter =
		(MulticastAdapter) _orb.getAdapterRegistry().getAdapter (5);
	    _qos.socket().send (new DatagramPacket (req.getBytesNoCopy(), length,
						    _group, _profile.port()),
				adapter.ttl());
	} catch (IOException e) {
	    throw new COMM_FAILURE (e.toString());
	}
	_orb.getORBManageable()._mcastRequestsSent++;
	return null;
    }

    /**
     * There is never a reply to release. RMI stubs call this in a finally
     * block, also after a refused request.
     */
    public void releaseReply (org.omg.CORBA.Object self,
			      org.omg.CORBA.portable.InputStream is) {
    }

    /**
     * A GIOP Request in one buffer: the message header with the version of
     * the MOP profile, then the GIOP 1.0/1.1 request header with
     * response_expected false, then the arguments. The arguments keep the
     * stream's default encoding, the one multicast.ServerRequest reads with.
     */
    static final class MOPRequest extends OutputStreamImpl {
	MOPRequest (ORB orb, String op, MOPProfile profile) {
	    super (orb, Constants.DEFAULT_ENDIAN,
		   new byte[Constants.MOP_MAX_DATAGRAM_SIZE]);
	    MessageHeader.write (this, (byte) 0,
				 MessageHeader.getMajor (profile.majorVersion()),
				 MessageHeader.getMinor (profile.minorVersion()));
	    new RequestHeader (RequestId.next(), false, profile.objectKey(),
			       op, null).write (this);
	}

	/**
	 * Fills in the message size and gives the length of the datagram.
	 */
	int finish() {
	    write_long (_cursor - 12, 8);
	    return _cursor;
	}
    }
}
