/*
 * Stand-in for the java.security.acl package, which the JDK removed in
 * version 14. Only the members this project calls; patched into java.base.
 */
package java.security.acl;

public interface Owner {
    boolean addOwner(java.security.Principal caller, java.security.Principal owner)
        throws NotOwnerException;
    boolean deleteOwner(java.security.Principal caller, java.security.Principal owner)
        throws NotOwnerException, LastOwnerException;
    boolean isOwner(java.security.Principal owner);
}