package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

/**
 * The last issued id lives only as the name of a file "counter.N" in the directory.
 */
class Counter implements Serializable {
    int _counter;
    File _counterDir;

    Counter( File counterDir ) {
	FilenameFilter filter = new FilenameFilter() {
		public boolean accept( File dir, String str ) {
		    return ( str.startsWith( "counter." ) );
		}
	    };

	_counterDir = counterDir;
	String[] fileList = _counterDir.list( filter );

	// The highest value among the matching files is read. A suffix that is not an integer throws
	// NumberFormatException.
	if( fileList.length != 0 ) {
	    _counter = Integer.MIN_VALUE;
	    for( int i = 0; i < fileList.length; i++ ) {
		int value = new Integer(
		    fileList[i].substring( fileList[i].indexOf( '.' )+1 )
		).intValue();
		if( value > _counter ) {
		    _counter = value;
		}
	    }
	} else {
	    /* The first id handed out is 255.
	     */
	    _counter = 254;
	    // 254 is incremented to 255, creating counter.255; deleting the absent counter.254 is
	    // harmless.
	    _counter = next();
	}
    }

    synchronized int next() {
	_counter++;
	// The new file is created before the old one is deleted.
	FileUtil.createFile( new File( _counterDir, "counter." + _counter ) );
	new File( _counterDir, "counter." + (_counter - 1) ).delete();
	return _counter;
    }
}
