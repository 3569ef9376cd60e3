/*
 * Tests the ACL classes: entries that grant or deny permission sets to users and groups, owner
 * checks on changes, a round trip through the store's byte form, and membership through groups
 * that contain each other. JUnit makes a new instance for each test, so every test gets fresh
 * admins and traders groups and fresh users alice and bob. tradeAcl puts alice in traders and
 * builds an ACL owned by admins with a traders grant, a traders denial and an alice grant. The
 * asserted permission lists show how grants and denials from groups and direct entries combine.
 */
package com.syrorio.jms.security;

import static org.junit.Assert.*;

import com.syrorio.jms.store.Util;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class AclImplTest {
    private final GroupImpl admins = GroupImpl.newGroup(GroupImpl.GROUP_ADMIN, 1);
    private final GroupImpl traders = GroupImpl.newGroup("traders", 2);
    private final UserImpl alice = UserImpl.newUser("alice", null, 3);
    private final UserImpl bob = UserImpl.newUser("bob", null, 4);

    /**
     * Collects the permissions into a PermissionSet and pairs it with the principal; negative set
     * to true makes the entry a denial.
     */
    private static AclEntryImpl entry(Principal p, boolean negative, JMQPermission... perms) {
        PermissionSet set = new PermissionSet();
        for (JMQPermission perm : perms)
            set.setPerm(perm);
        return new AclEntryImpl(p, negative, set);
    }

    /**
     * The Enumeration becomes a List, so both content and order can be compared with List.of.
     */
    private static List<Object> permissions(AclImpl acl, Principal p) {
        return Collections.list(acl.getPermissions(p));
    }

    private AclImpl tradeAcl() throws NotOwnerException {
        traders.addMember(alice);
        AclImpl acl = new AclImpl(7, admins, "tradeAcl");
        acl.addEntry(admins, entry(traders, false, JMQPermission.CONSUME_PERMISSION, JMQPermission.PRODUCE_PERMISSION));
        acl.addEntry(admins, entry(traders, true, JMQPermission.PRODUCE_PERMISSION));
        acl.addEntry(admins, entry(alice, false, JMQPermission.MANAGE_PERMISSION));
        return acl;
    }

    @Test
    public void groupGrantsLessGroupDenialsPlusDirectGrantsLessDirectDenials() throws Exception {
        AclImpl acl = tradeAcl();
        // Worked case: traders are granted CONSUME and PRODUCE and denied PRODUCE, leaving
        // CONSUME; alice's direct grant adds MANAGE, so alice has CONSUME and MANAGE. bob is in no
        // group and has no entry, so he gets nothing.
        assertEquals(List.of(JMQPermission.CONSUME_PERMISSION, JMQPermission.MANAGE_PERMISSION), permissions(acl, alice));
        assertTrue(acl.checkPermission(alice, JMQPermission.CONSUME_PERMISSION));
        assertFalse(acl.checkPermission(alice, JMQPermission.PRODUCE_PERMISSION));
        assertFalse(acl.checkPermission(bob, JMQPermission.CONSUME_PERMISSION));

        // a direct grant wins over a group denial, a direct denial over a group grant
        acl.addEntry(admins, entry(alice, true, JMQPermission.CONSUME_PERMISSION));
        acl.addEntry(admins, entry(bob, false, JMQPermission.PRODUCE_PERMISSION));
        traders.addMember(bob);
        // alice's group CONSUME is removed by her direct denial, leaving MANAGE. bob, now in
        // traders, gets CONSUME from the group and loses PRODUCE to the group denial, and his
        // direct grant restores PRODUCE, so he has CONSUME and PRODUCE.
        assertEquals(List.of(JMQPermission.MANAGE_PERMISSION), permissions(acl, alice));
        assertEquals(List.of(JMQPermission.CONSUME_PERMISSION, JMQPermission.PRODUCE_PERMISSION), permissions(acl, bob));

        // WORLD holds everyone, members or not
        GroupImpl everyone = GroupImpl.newGroup(GroupImpl.GROUP_WORLD, 5);
        AclImpl world = new AclImpl(everyone);
        // The entry is added with everyone as the caller, the principal passed to the constructor,
        // and bob gets CONSUME without ever joining that group.
        world.addEntry(everyone, entry(everyone, false, JMQPermission.CONSUME_PERMISSION));
        assertTrue(world.checkPermission(bob, JMQPermission.CONSUME_PERMISSION));
    }

    @Test
    public void onlyOwnersChangeAnAcl() throws Exception {
        AclImpl acl = tradeAcl();
        AclEntry entry = entry(bob, false, JMQPermission.CONSUME_PERMISSION);
        try {
            // bob owns nothing yet, so adding an entry, adding an owner and renaming are each
            // expected to throw NotOwnerException.
            acl.addEntry(bob, entry);
            fail("a non-owner added an entry");
        } catch (NotOwnerException expected) {
        }
        try {
            acl.addOwner(bob, bob);
            fail("a non-owner added an owner");
        } catch (NotOwnerException expected) {
        }
        try {
            acl.setName(bob, "other");
            fail("a non-owner renamed the ACL");
        } catch (NotOwnerException expected) {
        }
        // a member of an owning group is an owner
        admins.addMember(bob);
        assertTrue(acl.addEntry(bob, entry));
        // addEntry returns false for a second entry with the same principal and sign, even when
        // its permissions differ.
        assertFalse("same principal and sign twice", acl.addEntry(bob, entry(bob, false, JMQPermission.PRODUCE_PERMISSION)));
        assertTrue(acl.removeEntry(bob, entry));
        try {
            // admins is the only owner, so removing it must throw LastOwnerException.
            acl.deleteOwner(admins, admins);
            fail("the last owner was removed");
        } catch (LastOwnerException expected) {
        }
        assertTrue(acl.addOwner(admins, alice));
        // admins adds alice as an owner, and alice then removes admins. bob's membership in admins
        // then no longer makes him an owner.
        assertTrue(acl.deleteOwner(alice, admins));
        try {
            acl.removeEntry(bob, entry);
            fail("a member of a group that is no longer an owner removed an entry");
        } catch (NotOwnerException expected) {
        }
    }

    @Test
    public void roundTripThroughTheStoresSerializedForm() throws Exception {
        // tradeAcl is turned into bytes and back with the store's Util, and the copy is checked
        // field by field.
        AclImpl acl = (AclImpl) Util.bytesToObject(Util.objectToBytes(tradeAcl()));
        assertEquals("tradeAcl", acl.getName());
        assertEquals(7, acl.getNumber());
        assertTrue(acl.isOwner(admins));
        List<String> entries = new ArrayList<>();
        for (Object o : Collections.list(acl.entries())) {
            AclEntry e = (AclEntry) o;
            // Builds strings such as "+traders[CONSUME, PRODUCE]"; the expected list also requires
            // that entries come back in the order they were added.
            entries.add((e.isNegative() ? "-" : "+") + e.getPrincipal() + Collections.list(e.permissions()));
        }
        assertEquals(List.of("+traders[CONSUME, PRODUCE]", "-traders[PRODUCE]", "+alice[MANAGE]"), entries);
        // the group travels with its members
        assertEquals(List.of(JMQPermission.CONSUME_PERMISSION, JMQPermission.MANAGE_PERMISSION), permissions(acl, alice));
    }

    @Test
    public void membershipThroughGroupsThatHoldEachOtherEnds() {
        GroupImpl desk = GroupImpl.newGroup("desk", 6);
        traders.addMember(desk);
        desk.addMember(traders);
        admins.addMember(traders);
        assertFalse(admins.isMember(bob));
        desk.addMember(bob);
        // traders and desk contain each other and admins holds traders, so isMember must end
        // despite the cycle. It finds bob only after he joins desk, through admins, traders and
        // desk.
        assertTrue(admins.isMember(bob));
    }
}
