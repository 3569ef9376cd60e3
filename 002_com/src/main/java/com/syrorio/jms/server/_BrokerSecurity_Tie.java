/*
 * Receives IIOP requests for the JMQSecurityAdmin operations and forwards each one to a
 * BrokerSecurity servant held in the target field. _invoke looks up the incoming operation name in
 * the static methodTable to get a case index. It unmarshals the arguments from the CORBA 2.3 input
 * stream in declaration order, calls the target, and writes either the result or a JMSException
 * into a reply stream obtained from the ResponseHandler. The class also implements
 * JMQSecurityAdmin directly, and those methods delegate to the same target. setTarget must run
 * before any request or local call arrives, because every operation branch and delegating method
 * dereferences target.
 */
package com.syrorio.jms.server;

import com.syrorio.jms.api.admin.JMQSecurityAdmin;

import java.rmi.Remote;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/** IIOP tie that dispatches JMQSecurityAdmin calls to a BrokerSecurity target.
 */
public class _BrokerSecurity_Tie extends Stub implements Tie, JMQSecurityAdmin
{
    /**
     * Client-side stub cached by thisObject and cleared by deactivate; both methods are
     * synchronized, so they never interleave on this field.
     */
    private ObjectImpl stub;
    /**
     * The single repository id returned by _ids; it identifies to the ORB the one remote interface
     * this tie serves.
     */
    private static final String[] typeIds =
        {
        "RMI:com.syrorio.jms.api.admin.JMQSecurityAdmin:0000000000000000"};

    /**
     * Servant that receives every dispatched and delegated call; it stays null until setTarget is
     * called.
     */
    private BrokerSecurity target;
    /**
     * Maps the operation name received on the wire to a case index in _invoke's switch; it is
     * filled once in the static initializer and only read afterwards.
     */
    private static Map methodTable = new HashMap();

    static {
        // Each key must match the case with the same number in _invoke. If one side is renumbered
        // without the other, requests run the wrong operation. Attribute getters arrive under
        // "_get_" names, such as "_get_managePermission" for getManagePermission, so those keys
        // differ from the Java method names.
        methodTable.put ("createUser", new Integer (0));
        methodTable.put ("listAllGroups", new Integer (1));
        methodTable.put ("deleteGroup", new Integer (2));
        methodTable.put ("createGroup", new Integer (3));
        methodTable.put ("getAcl", new Integer (4));
        methodTable.put ("_get_managePermission", new Integer (5));
        methodTable.put ("newAcl", new Integer (6));
        methodTable.put ("_get_allAclNames", new Integer (7));
        methodTable.put ("newAclEntry", new Integer (8));
        methodTable.put ("createAcl", new Integer (9));
        methodTable.put ("removePrincipalFromGroup", new Integer (10));
        methodTable.put ("isGroup", new Integer (11));
        methodTable.put ("deleteUser", new Integer (12));
        methodTable.put ("_get_producePermission", new Integer (13));
        methodTable.put ("updatePassword", new Integer (14));
        methodTable.put ("listAllUsers", new Integer (15));
        methodTable.put ("_get_consumePermission", new Integer (16));
        methodTable.put ("deleteAcl", new Integer (17));
        methodTable.put ("listGroupMembers", new Integer (18));
        methodTable.put ("addPrincipalToGroup", new Integer (19));
        methodTable.put ("getPrincipal", new Integer (20));
        methodTable.put ("updateAcl", new Integer (21));
    }

    /**
     * Builds the stub on first use and returns the same instance until deactivate clears it;
     * synchronization keeps two concurrent first callers from creating two stubs.
     */
    public synchronized org.omg.CORBA.Object thisObject()
    {
        if (stub == null) {
            try {
                // The stub class is loaded by name through reflection, so it needs a public
                // no-argument constructor and must extend ObjectImpl for the cast to succeed.
                stub = (ObjectImpl)Class.forName("com.syrorio.jms.api.admin._JMQSecurityAdmin_Stub").newInstance();
                try {
                    // Sharing this tie's delegate makes the stub refer to the same ORB object;
                    // _get_delegate throws BAD_OPERATION while the tie is not yet connected, and
                    // the stub is then returned without a delegate.
                    stub._set_delegate(_get_delegate());
                }
                catch (BAD_OPERATION ex) {
                    // Client Delegate Hasn't been set, so ignore.
                }

            } catch (Exception ex) {
                // A missing class, a failed construction or a failed cast all end up here as an
                // unchecked exception, and the original cause is not attached.
                throw new RuntimeException("unable to create stub");
            }
        }

        return stub;
    }

    public ORB orb()
    {
        // Goes through the delegate, so this works only after orb(ORB) has connected the tie.
        return _orb();
    }

    public void orb(ORB orb)
    {
        // Connecting installs the delegate that _orb(), _get_delegate() and deactivate() rely on.
        orb.connect(this);
    }

    public String[] _ids()
    {
        return typeIds;
    }

    /**
     * Requires a connected tie, since _orb() goes through the delegate; dropping the stub makes
     * the next thisObject call build a fresh one.
     */
    public synchronized void deactivate()
    {
        _orb().disconnect(this);
        stub = null;
    }

    public void setTarget(Remote obj)
    {
        // The cast means a Remote of any class other than BrokerSecurity fails here with
        // ClassCastException rather than later during dispatch.
        target = (BrokerSecurity)obj;
    }

    public Remote getTarget()
    {
        return target;
    }

    /**
     * Called by the ORB for each incoming request. It returns the reply stream created by the
     * handler, which already holds a normal result or an encoded JMSException.
     */
    public OutputStream _invoke(String opName,
                                InputStream in,
                                ResponseHandler reply)
    {
        // The CORBA 2.3 stream types are needed because read_value and write_value with a Class
        // argument are only declared there.
        org.omg.CORBA_2_3.portable.InputStream in_param =
            (org.omg.CORBA_2_3.portable.InputStream)in;
        org.omg.CORBA_2_3.portable.OutputStream out = null;

        try {
            // An unknown name raises BAD_OPERATION. That is a SystemException, so the outer catch
            // rethrows it unchanged and does not wrap it in UnknownException.
            Integer methodIdx = (Integer)methodTable.get(opName);
            if (methodIdx == null)
                throw new BAD_OPERATION(opName);

            switch (methodIdx.intValue()) {
            case 0: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.createUser *****/
                try {
                    // Arguments must be read in the order the caller wrote them; swapping these
                    // two reads would silently swap userName and password, since both are strings.
                    // The Class is cached in a static field on first use, and concurrent first
                    // uses at most repeat the same lookup.
                    java.lang.String userName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    java.lang.String password = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.createUser(userName, password);

                    // For void operations, a reply with nothing written after it signals normal
                    // completion.
                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    // Only JMSException is turned into a user exception reply: the repository id
                    // string is written first and the exception value follows it. Any other
                    // exception from the target goes to the outer Throwable catch.
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                // Each case breaks with out assigned, either a normal reply or an exception reply,
                // so the method never falls into the next case.
                break;
            }
            case 1: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.listAllGroups *****/
                try {


                    java.lang.String[] __result =null;
                    // Whatever array the target returns, including null, is handed to write_value
                    // as is.
                    __result = target.listAllGroups();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    // The reply stream must exist before the result is written. Passing the
                    // String[] class makes the value marshal as a string array.
                    out.write_value(__result,stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 2: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.deleteGroup *****/
                try {
                    // Single-argument operations read exactly one value; any further data in the
                    // request is never read.
                    java.lang.String groupName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.deleteGroup(groupName);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 3: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.createGroup *****/
                try {
                    java.lang.String groupName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.createGroup(groupName);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 4: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.getAcl *****/
                try {
                    java.lang.String name = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    java.security.acl.Acl __result =null;
                    // The Acl name read above is passed unchanged, and what the target does with
                    // an unknown name is up to the target.
                    __result = target.getAcl(name);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    // The cast is needed because write_value takes a Serializable and Acl does not
                    // extend it. A returned Acl whose class is not Serializable throws
                    // ClassCastException here, and the outer catch turns that into
                    // UnknownException.
                    out.write_value((java.io.Serializable)__result,aclClass == null ? (aclClass = classForName("java.security.acl.Acl")) : aclClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 5: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin._get_managePermission *****/
                try {


                    java.security.acl.Permission __result =null;
                    // Wire name "_get_managePermission" is served by the Java getter
                    // getManagePermission.
                    __result = target.getManagePermission();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value((java.io.Serializable)__result,permissionClass == null ? (permissionClass = classForName("java.security.acl.Permission")) : permissionClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 6: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.newAcl *****/
                try {


                    java.security.acl.Acl __result =null;
                    // Takes no arguments, so nothing is read from in_param before the call.
                    __result = target.newAcl();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value((java.io.Serializable)__result,aclClass == null ? (aclClass = classForName("java.security.acl.Acl")) : aclClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 7: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin._get_allAclNames *****/
                try {


                    java.lang.String[] __result =null;
                    // Wire name "_get_allAclNames" is served by getAllAclNames.
                    __result = target.getAllAclNames();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value(__result,stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 8: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.newAclEntry *****/
                try {


                    java.security.acl.AclEntry __result =null;
                    __result = target.newAclEntry();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    // Same Serializable cast as the Acl results; an AclEntry that is not
                    // Serializable ends as UnknownException.
                    out.write_value((java.io.Serializable)__result,aclEntryClass == null ? (aclEntryClass = classForName("java.security.acl.AclEntry")) : aclEntryClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 9: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.createAcl *****/
                try {
                    java.lang.String aclName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    // The ACL arrives as a marshalled value after its name, in that order, and is
                    // unmarshalled with the Acl class before being passed to the target.
                    java.security.acl.Acl aclImpl = (java.security.acl.Acl)in_param.read_value(aclClass == null ? (aclClass = classForName("java.security.acl.Acl")) : aclClass);

                    target.createAcl(aclName, aclImpl);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 10: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.removePrincipalFromGroup *****/
                try {
                    // The group name is read before the principal name, matching the parameter
                    // order of removePrincipalFromGroup.
                    java.lang.String groupName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    java.lang.String principalName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.removePrincipalFromGroup(groupName, principalName);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 11: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.isGroup *****/
                try {
                    java.lang.String principal = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    boolean __result =false;
                    // The result starts as false, but the value sent is always whatever the target
                    // returns.
                    __result = target.isGroup(principal);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    // A primitive boolean is written directly with write_boolean and not as a
                    // value.
                    out.write_boolean(__result);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 12: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.deleteUser *****/
                try {
                    java.lang.String userName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.deleteUser(userName);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 13: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin._get_producePermission *****/
                try {


                    java.security.acl.Permission __result =null;
                    // Wire name "_get_producePermission" is served by getProducePermission.
                    __result = target.getProducePermission();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value((java.io.Serializable)__result,permissionClass == null ? (permissionClass = classForName("java.security.acl.Permission")) : permissionClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 14: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.updatePassword *****/
                try {
                    // The user name is read before the new password; both are strings, so the
                    // order alone tells them apart.
                    java.lang.String userName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    java.lang.String password = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.updatePassword(userName, password);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 15: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.listAllUsers *****/
                try {


                    java.lang.String[] __result =null;
                    // Takes no arguments; the reply carries only the array.
                    __result = target.listAllUsers();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value(__result,stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 16: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin._get_consumePermission *****/
                try {


                    java.security.acl.Permission __result =null;
                    // Wire name "_get_consumePermission" is served by getConsumePermission.
                    __result = target.getConsumePermission();

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value((java.io.Serializable)__result,permissionClass == null ? (permissionClass = classForName("java.security.acl.Permission")) : permissionClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 17: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.deleteAcl *****/
                try {
                    java.lang.String aclName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.deleteAcl(aclName);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 18: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.listGroupMembers *****/
                try {
                    java.lang.String group = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    java.lang.String[] __result =null;
                    // The group name read above is the only input; the member list comes entirely
                    // from the target.
                    __result = target.listGroupMembers(group);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    out.write_value(__result,stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 19: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.addPrincipalToGroup *****/
                try {
                    // Same argument order as removePrincipalFromGroup: the group first, then the
                    // principal.
                    java.lang.String groupName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    java.lang.String principalName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    target.addPrincipalToGroup(groupName, principalName);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 20: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.getPrincipal *****/
                try {
                    java.lang.String name = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

                    java.security.Principal __result =null;
                    __result = target.getPrincipal(name);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                    // The returned Principal must be Serializable for the cast to succeed;
                    // otherwise the outer catch reports UnknownException.
                    out.write_value((java.io.Serializable)__result,principalClass == null ? (principalClass = classForName("java.security.Principal")) : principalClass);
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }
            case 21: {
                /****** com.syrorio.jms.api.admin.JMQSecurityAdmin.updateAcl *****/
                try {
                    java.lang.String aclName = (java.lang.String)in_param.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                    // Same decoding as createAcl: a string name followed by an Acl value.
                    java.security.acl.Acl aclImpl = (java.security.acl.Acl)in_param.read_value(aclClass == null ? (aclClass = classForName("java.security.acl.Acl")) : aclClass);

                    target.updateAcl(aclName, aclImpl);

                    out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
                } catch (JMSException ex) {
                    out =(org.omg.CORBA_2_3.portable.OutputStream)reply.createExceptionReply();
                    out.write_string("IDL:javax/jms/JMSEx:1.0");
                    out.write_value(ex);
                }
                break;
            }

            // Every index in methodTable has a case above, so this branch runs only if the table
            // gains an entry without a matching case; out then stays null and the method returns
            // null.
            default:
                break;
            }
        } catch (SystemException ex) {
            // CORBA system exceptions, such as BAD_OPERATION or marshalling errors, keep their own
            // type for the ORB to report.
            throw ex;
        } catch (Throwable ex) {
            // Unchecked exceptions and Errors from the target, a failed cast, or
            // NoClassDefFoundError from classForName are all wrapped in UnknownException, a
            // SystemException the ORB can send back.
            throw new UnknownException(ex);
        }

        // Holds the reply stream from whichever case ran; the ResponseHandler has already received
        // the written data through it.
        return out;
    }

    public void createUser(java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        // Local calls go straight to the target with no marshalling, and any exception the target
        // throws reaches the caller unchanged.
        target.createUser(userName, password);
    }
    public java.lang.String[] listAllGroups() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.listAllGroups();
    }
    public void deleteGroup(java.lang.String groupName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.deleteGroup(groupName);
    }
    public void createGroup(java.lang.String groupName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.createGroup(groupName);
    }
    public java.security.acl.Acl getAcl(java.lang.String aclName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        // Returns the target's reference directly; no Serializable cast or value encoding happens
        // on this local path.
        return target.getAcl(aclName);
    }
    public java.security.acl.Permission getManagePermission() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.getManagePermission();
    }
    public java.security.acl.Acl newAcl() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.newAcl();
    }
    public java.lang.String[] getAllAclNames() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.getAllAclNames();
    }
    public java.security.acl.AclEntry newAclEntry() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.newAclEntry();
    }
    public void createAcl(java.lang.String aclName, java.security.acl.Acl aclImpl) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        // Unlike the remote path, the Acl passed here reaches the target as the caller's own
        // reference.
        target.createAcl(aclName, aclImpl);
    }
    public void removePrincipalFromGroup(java.lang.String groupName, java.lang.String principalName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.removePrincipalFromGroup(groupName, principalName);
    }
    public boolean isGroup(java.lang.String principal) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        // Returns the target's boolean directly, with no write_boolean involved.
        return target.isGroup(principal);
    }
    public void deleteUser(java.lang.String userName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.deleteUser(userName);
    }
    public java.security.acl.Permission getProducePermission() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.getProducePermission();
    }
    public void updatePassword(java.lang.String userName, java.lang.String password) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.updatePassword(userName, password);
    }
    public java.lang.String[] listAllUsers() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.listAllUsers();
    }
    public java.security.acl.Permission getConsumePermission() throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.getConsumePermission();
    }
    public void deleteAcl(java.lang.String aclName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.deleteAcl(aclName);
    }
    public java.lang.String[] listGroupMembers(java.lang.String group) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.listGroupMembers(group);
    }
    public void addPrincipalToGroup(java.lang.String groupName, java.lang.String principalName) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        target.addPrincipalToGroup(groupName, principalName);
    }
    public java.security.Principal getPrincipal(java.lang.String name) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        return target.getPrincipal(name);
    }
    public void updateAcl(java.lang.String aclName, java.security.acl.Acl aclImpl) throws java.rmi.RemoteException, javax.jms.JMSException
    {
        // Like every delegating method, this throws NullPointerException if setTarget has not been
        // called.
        target.updateAcl(aclName, aclImpl);
    }
    /**
     * Class objects used by _invoke for read_value and write_value, each filled lazily on first
     * use by the ternary expressions there.
     */
    static Class stringClass;
    static Class stringArrayClass;
    static Class permissionClass;
    static Class aclEntryClass;
    static Class aclClass;
    static Class principalClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the lazy
     * lookups can be written inline in expressions. Inside _invoke, that Error is caught by the
     * Throwable handler and becomes UnknownException.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
