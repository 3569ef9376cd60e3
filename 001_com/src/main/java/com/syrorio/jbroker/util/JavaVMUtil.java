package com.syrorio.jbroker.util;

/**
 * Facts about the running Java VM. Every VM this code runs on is past 1.3.
 */
public class JavaVMUtil {
    public static boolean isPost11() {
        return true;
    }

    public static boolean isPost13() {
        return true;
    }

    public static boolean isSolaris26OnJava12() {
        return false;
    }
}
