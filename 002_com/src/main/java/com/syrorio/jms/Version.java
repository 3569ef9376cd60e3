/*
 * Prints a one-line product banner built from the version and patch level read from
 * com.syrorio.jbroker.Version; the static getters only delegate to that class.
 */
package com.syrorio.jms;

public final class Version {

    private static String _product = "Novell exteNd Messaging Platform JMS";

    public static void main(String[] args) {

        System.out.print(_product + " " + getVersion() + getPatchLevel());

        // The build date is added only when the first argument is exactly "-build".
        if (args.length > 0 && args[0].equals("-build")) {
            System.out.print(" (" + getBuildDate() + ")");
        }

        System.out.println();
    }

    public static double getVersion() {
        return com.syrorio.jbroker.Version.getVersion();
    }

    public static String getPatchLevel() {
        return com.syrorio.jbroker.Version.getPatchLevel();
    }

    public static String getBuildDate() {
        return com.syrorio.jbroker.Version.getBuildDate();
    }
}
