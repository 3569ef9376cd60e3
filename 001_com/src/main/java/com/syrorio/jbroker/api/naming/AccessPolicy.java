/*
 * Groups seven Access settings, one per naming operation, into an IDL struct with public mutable
 * fields.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Policy values for accessing objects in NamingService.
 * allows configuring ADD,DELETE and WRITE privileges to
 * NameService per realm.
 */
public final class AccessPolicy
	 implements org.omg.CORBA.portable.IDLEntity {
    /**
     * AccessPolicyHelper marshals these fields in this declaration order, so reordering them
     * changes the wire layout.
     */
    public Access read_binding;
    public Access write_binding;
    public Access delete_binding;
    public Access add_binding;
    public Access create_context;
    public Access delete_context;
    public Access add_context;
    
    /**
     * Leaves every field null; AccessPolicyHelper.write then fails on the first null field, while
     * AccessPolicyUtil.getProperties reports null as ALL.
     */
    public AccessPolicy() {
    }
    public AccessPolicy(
	final Access _arg_read_binding,
	final Access _arg_write_binding,
	final Access _arg_delete_binding,
	final Access _arg_add_binding,
	final Access _arg_create_context,
	final Access _arg_delete_context,
	final Access _arg_add_context) {
	read_binding = _arg_read_binding;
	write_binding = _arg_write_binding;
	delete_binding = _arg_delete_binding;
	add_binding = _arg_add_binding;
	create_context = _arg_create_context;
	delete_context = _arg_delete_context;
	add_context = _arg_add_context;
    }
}
