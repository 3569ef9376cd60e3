package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

/**
 * The <code>TransactionServicePermission</code> is an implementation of
 * Java's permission model that controls access to the Transaction Service.
 */
public class TransactionServicePermission
	extends BasicPermission {

    /**
     * Creates a new <code>TransactionServicePermission</code>. 
     * @param name a hierarchical naming context.
     */
    public TransactionServicePermission(String name) {
	// All matching is inherited from BasicPermission. This distinct type keeps Transaction Service
	// checks apart from other permission types.
	super(name);
    }

    /**
     * Creates a new <code>TransactionServicePermission</code>. 
     * @param name a hierarchical naming context.
     * @param actions the set of permissions.
     */
    public TransactionServicePermission(String name, String actions) {
	// The actions string is passed on without being parsed here.
	super(name, actions);
    }
}
