package com.syrorio.jbroker.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * This class has only static methods, and shouldn't be
 * instantiated.
 */
public final class FileUtil {

    /**
     * Read our Object from the specified file
     * @param file File containing a serialized Object
     * @return method obtained object
     */
    public static Object readObject(File file) throws Exception {
        // The file must start with an object stream header, as writeObject produces.
        FileInputStream fis = new FileInputStream(file);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object iobject = ois.readObject();
            ois.close();
            return iobject;
        } finally {
            fis.close();
        }
    }

    /**
     * Read our Long from the specified file
     * @param file File containing a serialized Long
     * @return read long result
     */
    public static long readLong(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Pairs only with writeLong. A Long written by writeObject is an object record, not
            // primitive data.
            long value = ois.readLong();
            ois.close();
            return value;
        } finally {
            fis.close();
        }
    }

    /**
     * Write Object to the specified file
     * @param file File to serialize to
     * @param object Object to be serialized
     */
    public static void writeObject(File file, Object object) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.flush();
            // Closing the object stream also closes the file stream.
            oos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Write long to the specified file
     * @param file File to serialize to
     * @param fvalue long to be serialized
     */
    public static void writeLong(File file, long fvalue) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeLong(fvalue);
        oos.flush();
        oos.close();
    }

    /**
     * Create the empty file specified by File
     * @param file File to be created
     * @return true for success, false otherwise
     */
    public static boolean createFile(File file) {
        try {
            // FileOutputStream truncates an existing file, so this also empties one. Any failure,
            // such as a missing parent directory, gives false.
            FileOutputStream fos = new FileOutputStream(file);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Delete the files and directories starting from the given
     * root directory rootDir, recursively. This is an expensive
     * operation. Use it with caution!
     *
     * @param rootDir File object representing the root directory
     */
    public static void deleteDirectory(File rootDir) {
        // A plain file or a missing path is left untouched.
        if (rootDir.isDirectory()) {
            String[] listStr = rootDir.list();
            for (int i = 0; listStr != null && i < listStr.length; i++) {
                File f2 = new File(rootDir, listStr[i]);
                // Children go first because File.delete removes only empty directories. Delete
                // results are not checked.
                if (f2.isDirectory())
                    deleteDirectory(f2);
                else
                    f2.delete();
            }
            rootDir.delete();
        }
    }

    /**
     * Save the property to file
     * @param file properties File to serialize to
     * @param prop properties object to store
     * @param comment header comment written to the file
     */
    public static void writeProperties(File file, Properties prop, String comment)
            throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        // Written in properties format with the comment as a header line, so readProperties can
        // load it.
        try {
            prop.store(fos, comment);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Read the properties from the file
     * @param file properties File to read from
     * @return object read from file
     */
    public static Properties readProperties(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        Properties prop = new Properties();

        // load reads the stream as ISO 8859-1.
        try {
            prop.load(fis);
        } finally {
            fis.close();
        }
        return prop;
    }
}
