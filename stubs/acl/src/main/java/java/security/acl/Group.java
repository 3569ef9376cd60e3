/*
 * Stand-in for the java.security.acl package, which the JDK removed in
 * version 14. Only the members this project calls; patched into java.base.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
    boolean addMember(Principal user);
    boolean removeMember(Principal user);
    boolean isMember(Principal member);
    Enumeration<? extends Principal> members();
}