package com.syrorio.jbroker.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple Hashtable based stream factory implementation
 */
public class StreamFactoryImpl implements StreamFactory
{
    private		Hashtable	_streams = new Hashtable();
    private		File		_dir;
    private     boolean     _verbose;
    private     static char _fileSep = File.separatorChar;

    public StreamFactoryImpl(File dir, boolean verbose)
    {
        _dir = dir;
        _verbose = verbose;
    }

    /**
     * Get a stream.  This method does not throw any exceptions, instead it returns null!
     *
     * @param name the name to give the stream, and the underlying file.
     * @param createIfNeccessary a boolean to indicate if a no-existing fie should be created.
     */
    public OutputStream getStream(String name, boolean createIfNeccessary)
    {
        OutputStream out = null;
        // Streams are cached by name, so a repeated request returns the same stream object.
        out = (OutputStream)_streams.get(name);
        if (out == null) {
            if (createIfNeccessary) out = createWriter(name);
        }

        if (out == null) {
            System.out.println("unable to get stream " + name);
        }
        return out;
    }

    /**
     * close a stream
     */
    public void closeStream(String streamName)
    {
        // An unknown name leaves out null; the resulting exception is caught and exits the
        // process. A closed stream stays in the table.
        OutputStream out = (OutputStream)_streams.get(streamName);
        try {
            out.flush();
            out.close();
        } catch(Exception e) {
            // This path includes the ".java" suffix that getFile adds.
            File file = getFile(streamName);
            System.err.println("unable to close " + file.getPath());
            System.exit(1);
        }
    }

    /**
     * Actually create a writer for this particular object.
     *    @param name the name of the file to create
     */
    private OutputStream createWriter(String name)
    {
        FileOutputStream out = null;
        File file = getFile(name);
        File dir = new File(file.getParent());
        // Failure exits the process instead of returning null.
        if ((!dir.exists()) && (!dir.mkdirs())) {
            System.err.println("unable to create directory " + dir.getPath());
            System.exit(1);
        }
        try {
            if (_verbose) System.out.println("creating: " + file.getPath());
            out = new FileOutputStream(file);
            _streams.put(name, out);
        } catch(Exception e) {
            System.err.println("unable to open " + file.getPath() + " for writing");
            System.exit(1);
        }
        return out;
    }

    /**
     * get a file based on the name of the file in the stream
     */
    private File getFile(String name)
    {
        // Example: name "a.b.C" under dir out gives out/a/b/C.java.
        return new File(_dir, name.replace('.', _fileSep) + ".java");
    }

    /**
     * get a list of opened files
     */
    public void getOpenedFiles(Vector files) {

        // Lists every stream ever created, closed or not.
        Enumeration e = _streams.keys();
        String name;
        while(e.hasMoreElements()) {
            name = (String)e.nextElement();
            files.addElement(getFile(name));
        }
    }
}
