package com.syrorio.jbroker.security;

/**
 * This class defines the security options used to protect associations
 *
 */
public class AssociationOptions {
    /**
     * No protection is required
     */
    public static final short NoProtection = 1;
    /**
     * Integrity protection is required
     */
    public static final short Integrity = 2;
    /**
     * Confidentiality protection is required
     */
    public static final short Confidentiality = 4;
    /**
     * Replay detection is required
     */
    public static final short DetectReplay = 8;
    /**
     * Message order detection is required
     */
    public static final short DetectMisordering = 16;
    /**
     * Trust is required to be established at the target
     */
    public static final short EstablishTrustInTarget = 32;
    /**
     * Trust is required to be established at the client
     */
    public static final short EstablishTrustInClient = 64;
    /**
     * No Delegation is required
     */
    public static final short NoDelegation = 128;
    /**
     * Simple delegation is required
     */
    public static final short SimpleDelegation = 256;
    /**
     * Composite delegation is required
     */
    public static final short CompositeDelegation = 512;
    /**
     * Identity assertion is required
     */
    public static final short IdentityAssertion = 1024;
    /**
     * Delegation by the client is required
     */
    public static final short DelegationByClient = 2048;
    /**
     * Integrity and Confidentiality protection are required
     */
    public static final short IntegrityAndConfidentiality = 6;
}
