/*
 * Checks on a client-only ORBLite that an override set through PolicyCurrent is seen by the thread
 * that set it. The override does not appear among the ORB policy manager's overrides, and a second
 * thread asking for the same policy type gets no policy.
 */
package com.syrorio.jbroker.orb;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyCurrent;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.SetOverrideType;

public class PolicyManagerTest {
    /** The ORB's policy manager and PolicyCurrent are initial references; PolicyCurrent's overrides are the thread's. */
    @Test
    public void policyCurrentOverridesAreThreadOwn() throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[] { "-ORBClientOnly", "true" }, p);
        try {
            PolicyManager manager = (PolicyManager) orb.resolve_initial_references("ORBPolicyManager");
            PolicyCurrent current = (PolicyCurrent) orb.resolve_initial_references("PolicyCurrent");
            // An anonymous PolicyImplBase of type 56; the same type is asked for in both threads.
            Policy policy = new PolicyImplBase(56) {};
            current.set_policy_overrides(new Policy[] { policy }, SetOverrideType.SET_OVERRIDE);
            assertSame(policy, current.get_policy_overrides(new int[] { 56 })[0]);
            // The ORB-level manager reports no overrides, so the PolicyCurrent override was not
            // stored at ORB level.
            assertEquals(0, manager.get_policy_overrides(null).length);
            Policy[][] other = new Policy[1][];
            // The lambda cannot assign a local variable, so the result goes into an array slot;
            // join makes the other thread's write visible before it is read.
            Thread t = new Thread(() -> other[0] = current.get_policy_overrides(new int[] { 56 }));
            t.start();
            t.join();
            // The other thread gets back an array whose slot for type 56 is null.
            assertNull(other[0][0]);
        } finally {
            orb.shutdown(true);
        }
    }
}
