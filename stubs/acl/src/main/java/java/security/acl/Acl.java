/*
 * Stand-in for the java.security.acl package, which the JDK removed in
 * version 14. Only the members this project calls; patched into java.base.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl extends Owner {
    void setName(Principal caller, String name) throws NotOwnerException;
    String getName();
    boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;
    boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;
    Enumeration<Permission> getPermissions(Principal user);
    Enumeration<AclEntry> entries();
    boolean checkPermission(Principal principal, Permission permission);
}