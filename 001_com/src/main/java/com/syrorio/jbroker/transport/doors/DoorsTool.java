package com.syrorio.jbroker.transport.doors;

import com.syrorio.jbroker.util.Copyright;

import java.io.File;
import java.io.FilenameFilter;

/**
 * DoorsTool
 */

public class DoorsTool {
    public DoorsTool(String[] args) {
    }

    public static void main(String[] args) {
        DoorsTool doorsTool = new DoorsTool(args);

        // delete the unused doors from the default location provided by
        // the server
        //
        int doorsDeleted =
                doorsTool.deleteUnusedDoors(DoorsServerEndPoint._doorDir);
        if (doorsDeleted > 0) {
            System.out.println("\n" + Copyright._copyright + "\n");
        }
    }

    /**
     * this function walks through the given directory and deletes all those
     * doors that are not in use
     */

    public int deleteUnusedDoors(File directory) {
        // get all the numbers
        //
        String[] doors = directory.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                try {
                    // Keeps only numeric names, like the port-numbered files the server publishes;
                    // e.g. 4000 passes and 4000.bak is rejected.
                    Integer.parseInt(name);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });

        // list returns null when the path is not a readable directory, and that is treated like an
        // empty one.
        if (doors == null || doors.length == 0) {
            System.out.println("no doors found in " + directory.getPath() +
                    " ...\n");
            return 0;
        }

        System.out.println("cleaning doors in " + directory.getPath() +
                " ...\n");

        for (int i = 0; i < doors.length; i++) {
            File file = new File(directory, doors[i]);

            printFileName(file);

            if (!Door.isValid(file.getPath())) {
                file.delete();
                System.out.println("deleted");
            }
            else {
                System.out.println("kept");
            }
        }

        // Counts every door examined, kept or deleted, not only the deleted ones.
        return doors.length;
    }

    private static void printFileName(File door) {
        String rc = door.getPath();

        // Pads names shorter than 5 characters, e.g. 80 gets 3 spaces; longer names get none
        // because pad is zero or negative.
        int pad = 5 - door.getName().length();

        for (int i = 0; i < pad; i++) {
            rc += " ";
        }
        rc += " ... ";
        System.out.print(rc);
    }
}
