/*
 * Redirects a server's standard output and error to append-mode files named after its alias in a
 * log directory, and deletes those files. Any name that would resolve outside that directory is
 * refused.
 */
package com.syrorio.jbroker.activation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Logger, a class to redirect the server diagnostic
 * streams to log files.
 */
public class Logger {
    static String _fileSeparator = java.io.File.separator;
    
    static void redirectStreams(String logDir, String aliasName)
	throws IOException {
	String logChannelPrefix = logDir + _fileSeparator +
	    aliasName;
	File dir = new File( logDir + _fileSeparator );
	if( ! inDir( dir, new File( logChannelPrefix + ".out" ) ) ||
	    ! inDir( dir, new File( logChannelPrefix + ".err" ) ) )
	    throw new IOException( "invalid log name: " + aliasName );
	// out is closed if opening err fails, so no handle leaks. The old System streams are closed
	// only once both files are open.
	FileOutputStream out = new FileOutputStream( logChannelPrefix + ".out", true );
	FileOutputStream err;
	try {
	    err = new FileOutputStream( logChannelPrefix + ".err", true );
	} catch( IOException e ) {
	    out.close();
	    throw e;
	}
	System.out.close();
	System.err.close();
	// Autoflush sends every println to the file at once.
	PrintStream outStream = new PrintStream( out, true );
	PrintStream errStream = new PrintStream( err, true );
	System.setOut( outStream );
	System.setErr( errStream );
    }

    static void deleteLogStreams( String logDir, String aliasName ) {
	File dir = new File( logDir, "." );
	File out = new File( logDir, aliasName + ".out" );
	File err = new File( logDir, aliasName + ".err" );
	// Names outside the directory are skipped silently instead of throwing.
	if( inDir( dir, out ) )
	    out.delete();
	if( inDir( dir, err ) )
	    err.delete();
    }

    private static boolean inDir( File dir, File file ) {
	try {
	    // An IOException or a missing parent counts as outside the directory.
	    File parent = file.getCanonicalFile().getParentFile();
	    return parent != null && parent.equals( dir.getCanonicalFile() );
	} catch( IOException e ) {
	    return false;
	}
    }
}
