/*
 * Stand-in for the java.security.acl package, which the JDK removed in
 * version 14. Only the members this project calls; patched into java.base.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface AclEntry extends Cloneable {
    boolean setPrincipal(Principal user);
    Principal getPrincipal();
    void setNegativePermissions();
    boolean isNegative();
    boolean addPermission(Permission permission);
    boolean removePermission(Permission permission);
    boolean checkPermission(Permission permission);
    Enumeration<Permission> permissions();
    Object clone();
}