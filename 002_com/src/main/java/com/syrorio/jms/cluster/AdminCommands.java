package com.syrorio.jms.cluster;

/**
 * AdminCommands defines the codes of the admin commands sent around
 * the MQ cluster.
 */
public interface AdminCommands {

    /**
     * Create Destination cluster command.
     */
    static final short createDest           = 0;

    /**
     * Modify Destination properties cluster command.
     */
    static final short modifyDest           = 1;

    /**
     * Delete Destination cluster command.
     */
    static final short deleteDest           = 2;

    /**
     * Create Access Control List cluster command.
     */
    static final short createAcl            = 3;

    /**
     * Modify Access Control List cluster command.
     */
    static final short modifyAcl            = 4;

    /**
     * Delete Access Control list cluster command.
     */
    static final short deleteAcl            = 5;

    /**
     * Create User cluster command.
     */
    static final short createUser           = 6;

    /**
     * Modify User cluster command.
     */
    static final short modifyUser           = 7;

    /**
     * Delete User cluster command.
     */
    static final short deleteUser           = 8;

    /**
     * Create Group cluster command.
     */
    static final short createGroup          = 9;

    /**
     * Delete Group cluster command.
     */
    static final short deleteGroup          = 10;

    /**
     * Add Principal to Group cluster command.
     */
    static final short addPrincipalToGroup  = 11;

    /**
     * Remove Principal from Group cluster command.
     */
    static final short removePrincipalFromGroup = 12;

    /**
     * Forward Message cluster command.
     */
    static final short forwardMessage = 13;

}
