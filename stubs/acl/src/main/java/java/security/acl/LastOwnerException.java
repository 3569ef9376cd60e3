/*
 * Stand-in for the java.security.acl package, which the JDK removed in
 * version 14. Only the members this project calls; patched into java.base.
 */
package java.security.acl;

public class LastOwnerException extends Exception {
    public LastOwnerException() {
    }
}