/*
 * Encodes and decodes the TLS transport tagged component (tag 36). The component is a CDR
 * encapsulation with a supports mask, a requires mask, a count, and then a host string plus port
 * for each address. `create` builds the masks from a `SecureTransportInfo` and encodes them, then
 * re-parses its own bytes through the decoding constructor. So any component built here has also
 * been through the parser.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.transport.SSL.SSLAddress;
import com.syrorio.jbroker.util.InetUtil;

import org.omg.CORBA.MARSHAL;

public class TLSTaggedComponent extends TaggedComponent {
    private final int _supports;
    private final int _requires;
    private final TCPAddress[] _addresses;
    private static final TaggedComponent _nullComponent = new TaggedComponent(34, new byte[0]);

    public TLSTaggedComponent(byte[] bytes) {
        super(36, bytes);
        InputStream inputStream = new InputEncapsulation(null, bytes);
        // Shorts are masked to read as unsigned, so a mask written as -1 reads back as 65535.
        this._supports = inputStream.read_short() & 0xffff;
        this._requires = inputStream.read_short() & 0xffff;
        int count = inputStream.read_long();
        // Each address entry takes more than one byte, so a count above the byte length cannot be
        // valid. It is rejected before the array is allocated.
        if (count < 0 || count > bytes.length) {
            throw new MARSHAL("invalid TLS address count: " + count);
        }
        this._addresses = new TCPAddress[count];
        for (int idx = 0; idx < this._addresses.length; idx++) {
            String host = inputStream.read_string();
            // The port is masked to unsigned: port 40000 is written as short -25536 and read back
            // as 40000. Every address carries this component's masks.
            this._addresses[idx] = new SSLAddress(InetUtil.getInetAddress(host), inputStream.read_short() & 0xffff, this._supports, this._requires);
        }
    }

    public int supports() {
        return this._supports;
    }

    public int requires() {
        return this._requires;
    }

    public TCPAddress[] addresses() {
        return this._addresses;
    }

    public boolean supportsNoProtection() {
        return (this._supports & 1) != 0;
    }

    static TaggedComponent create(SecurityPolicy securityPolicy) {
        return create(null, securityPolicy.getTransportInfo());
    }

    /**
     * A null transport info gives a shared component with tag 34 and no bytes.
     */
    static TaggedComponent create(ORB orb, SecureTransportInfo transportInfo) {
        if (transportInfo == null) {
            return _nullComponent;
        }
        int supports = 32;
        // Any quality of protection other than `INTEGRITY`, null included, takes the else branch.
        if (transportInfo.getQualityOfProtection() == QualityOfProtection.INTEGRITY) {
            supports = 32 | 2;
        } else {
            supports = 32 | 6;
        }
        if (transportInfo.isClientAuthRequired()) {
            supports |= 64;
        }
        if (transportInfo.isProtectionOptional()) {
            supports |= 1;
        }
        // Bit 32 is always in supports, so XOR clears it. With required protection, the requires
        // mask is supports minus 32: INTEGRITY with client auth gives supports 98 and requires 66.
        // With optional protection, requires is just 32.
        int requires = 32 ^ (transportInfo.isProtectionOptional() ? 0 : supports);
        TCPAddress[] addresses = transportInfo.getAddressInfo().getAllAddresses();
        OutputStream out = new OutputEncapsulation(orb);
        out.write_short((short) (supports & 0xffff));
        out.write_short((short) (requires & 0xffff));
        out.write_long(addresses.length);
        for (int idx = 0; idx < addresses.length; idx++) {
            out.write_string(addresses[idx].getHost());
            out.write_short((short) addresses[idx].getPort());
        }
        return new TLSTaggedComponent(out.getBytes());
    }
}
