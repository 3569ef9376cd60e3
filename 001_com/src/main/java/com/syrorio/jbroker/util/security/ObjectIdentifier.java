package com.syrorio.jbroker.util.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Wraps org.ietf.jgss.Oid and lazily caches its DER and string forms.
 */
public class ObjectIdentifier {
    
    /*
     * ObjectIdentifier.
     */
    private Oid _oid;
    
    /*
     * Hash.
     */
    private int _hashCode;
    
    /*
     * Printable string.
     */
    private String _toString;
    
    /*
     * DER encoded representation of the oid.
     */
    private byte[] _der;
    
    /**
     * Creates an object identifier with the specified string.
     *
     * @param		oidStr object identifier in dotted notation
     */
    public ObjectIdentifier(String oidStr) {
        try {
            _oid = new Oid(oidStr);
        } catch (Exception exc) {
            // Any parse failure becomes an unchecked RuntimeException that names the input. The
            // original cause is not kept.
            throw new RuntimeException("invalid object identifier: " + oidStr);
        }
    }
    
    /**
     * Creates an object identifier with the specified dot notation values.
     *
     * @param		oidVals object identifier values
     */
    public ObjectIdentifier(int[] oidVals) {
        try {
            // Oid takes only the dotted notation, which also validates the values.
            StringBuffer dotted = new StringBuffer();
            
            for (int i = 0; i < oidVals.length; i++) {
                dotted.append(i == 0 ? "" : ".").append(oidVals[i]);
            }
            
            _oid = new Oid(dotted.toString());
        } catch (Exception exc) {
            // Builds a message such as "{1,2,840}" from the values.
            String str = "{";
            
            for (int i = 0; i < oidVals.length; i++) {
                str = str + oidVals[i];
                
                if (i != oidVals.length - 1) {
                    str = str + ",";
                }
            }
            
            str = str + "}";
            
            throw new RuntimeException("invalid object identifier: " + str);
        }
    }
    
    /*
     * Creates an object identifier wrapping the specified
     * org.ietf.jgss object identifier.
     *
     * @param		oid org.ietf.jgss object identifier
     */
    private ObjectIdentifier(Oid oid) {
        _oid = oid;
    }
    
    /**
     * Gets the DER encoded byte array of this object identifier.
     *
     * @return		the DER encoded object identifier
     */
    public byte[] getDER() throws IOException {
        // Encoded once per instance. The cached array itself is returned, so callers must not
        // modify it or later calls and comparisons will see the change.
        if (_der == null) {
            synchronized (this) {
                if (_der == null) {
                    try {
                        _der = _oid.getDER();
                    } catch (GSSException exc) {
                        throw new IOException(exc.getMessage());
                    }
                }
            }
        }
        
        return _der;
    }
    
    /**
     * Gets an object identifier from the specified byte array containing
     * DER encoded data.
     *
     * @param		oidData DER encoded object identifier
     * @return		an object identifier initialized with the specified
     *			object identifier data
     */
    public static ObjectIdentifier getOID(byte[] oidData) throws IOException {
        // Parses the OID at the start of the data. Bytes after it are not read.
        try {
            return new ObjectIdentifier(new Oid(new ByteArrayInputStream(oidData)));
        } catch (GSSException exc) {
            throw new IOException(exc.getMessage());
        }
    }
    
    /**
     * Returns a hash code value for this object.
     *
     * @return		a hash code value for this object
     */
    public int hashCode() {
        // Derived from the cached dotted string, so it matches across instances holding the same
        // OID.
        return toString().hashCode();
    }
    
    /**
     * Returns a string representation of this object identifier
     *
     * @return		string
     */
    public String toString() {
        if (_toString == null) {
            synchronized (this) {
                if (_toString == null) {
                    _toString = _oid.toString();
                }
            }
        }
        
        return _toString;
    }
    
    /**
     * Compares the specified object with this object identifier for
     * equality.
     *
     * @param		obj object identifier object to compare
     * @return		true if equal, false otherwise
     */
    public boolean equals(Object obj) {
        // Any non-ObjectIdentifier argument yields false through the caught cast.
        boolean eq = false;
        
        try {
            ObjectIdentifier oid = (ObjectIdentifier)obj;
            
            eq = oid != null && _oid.equals(oid._oid);
        } catch (ClassCastException exc) {
        }
        
        return eq;
    }
}
