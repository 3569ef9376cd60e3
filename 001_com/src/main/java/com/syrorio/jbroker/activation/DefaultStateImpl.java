/*
 * Keeps the daemon's server state as files under a servers directory. The registered directory
 * holds one file per alias containing the server id, one descriptor file per id (named by that
 * number and holding the server's properties), and the counter files Counter uses to issue ids.
 * The active directory holds one file per running server, named by id and containing a serialized
 * IOR string. Registration, lookup and descriptor updates go from alias to id to descriptor file,
 * and recoverActiveServer rebuilds an ActiveServers table from the active directory.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

/**
 * The DefaultStateImpl class is an implementation of the ActivationState interface
 * in which the state of the jorbd service is saved as files on the disk system
 */
public class DefaultStateImpl implements ActivationState {

    ORB _orb;
    File _servDir;
    File _regisDir;
    File _activDir;
    Counter _counter;
    private static final boolean _debug = false;
    
    protected static final String ACTIVE_DIR = "active";
    protected static final String REGISTERED_DIR = "registered";
    protected static final String COUNTER_PREFIX = "counter.";

    public DefaultStateImpl( ORB orb, File servDir) 
	throws IOException {
	_orb = orb;
	// All state lives below servers, and failing to create that directory aborts construction.
	_servDir = new File( servDir, "servers" );
	if (!_servDir.exists()) {
	    if (!_servDir.mkdirs()) {
                throw new IOException( "unable to create DB directory" );
            }
	}
	
        // The registered directory has 2 things:
        // a counter file which holds the last issued serverId
        // serverAliases ( dir files contain the serverId ).
        // Directory files with the name of a serverId contain
        // the server descriptor for that serverId.
        
	_regisDir = new File( _servDir, REGISTERED_DIR );
	if( ! _regisDir.exists() )
	    _regisDir.mkdir();

        // The active directory contains files representing all
        // active servers. The file name is the serverId, and
        // the file contents are the active server data ( a stringyfied
        // IOR. )
        
	_activDir = new File( _servDir, ACTIVE_DIR );
	if( ! _activDir.exists() )
	    _activDir.mkdir();

        // The counter shares the registered directory, which is why aliases may not begin with a
        // digit or with counter.
        _counter = new Counter( _regisDir );
    }

    public ActiveServers recoverActiveServer() {
	File activeServerFile = null;
        String ior = null;
        ActiveServers activeServers = new ActiveServers( _orb, 101 );

	String[] files = _activDir.list();
	// Each active file name must be a server id. Any failure to read the file, parse its name or
	// reach the server deletes the file, so stale entries do not survive recovery: a file 256
	// whose server no longer answers is removed, and 256 is absent from the result.
	for (int i=0; i< files.length; i++) {
            activeServerFile = new File( _activDir, files[i] );
            try {
                ior = (String) FileUtil.readObject( activeServerFile );
                activeServers.put( new Integer( files[i] ).intValue(), ior );
            } catch( Throwable e ) {
                activeServerFile.delete();
            }
        }
        return activeServers;
    }

    public void recoverRegisteredServers() {
        // Nothing to do for the default case. Servers are automatically registered
        // via using the servers directory ( implicit state ).
        
        // Lists the server descriptor files.
	_regisDir.list( new FilenameFilter() {
		public boolean accept( File dir, String name ) {
		    return Character.isDigit( name.charAt( 0 ) );
		}
	    });
    }

    public synchronized void registerServer( ServerDesc desc )
	throws ActivationException {
	// Resolved before the name checks, so aliases that escape the registered directory are
	// rejected first.
	File regDir = aliasFile( desc.getAlias() );
	if( Character.isDigit( desc.getAlias().charAt( 0 ) ) ||
	    desc.getAlias().startsWith( COUNTER_PREFIX ) ) {
	    throw new ActivationException(
		"Invalid server alias \"" + desc.getAlias() + "\"."
	    );
	}
	
	if( regDir.exists() ) {
	    throw new ActivationException(
		"Server with alias \"" +
		desc.getAlias() +
		"\" already exists."
	    );
	}

	// The id is taken before anything is written, so a failed write still advances the counter.
	// With the counter at 255 and alias web, descriptor file 256 is written first and then file
	// web is written holding 256.
	int serverId = _counter.next();
	try {
	    setServerDesc( serverId, desc );
	    FileUtil.writeLong( regDir, serverId );
	} catch (Exception e) {
	    throw new ActivationException("unable to write server descriptor");
	}
    }

    void setServerDesc(int serverId, ServerDesc desc) throws Exception {
	File descFile = new File( _regisDir, Integer.toString( serverId ) );
	FileUtil.writeProperties( descFile, desc.getProperties(), null );
    }

    public synchronized boolean unregisterServer( String serverAlias )
	throws ActivationException {
	File regDir = getServerAliasFile( serverAlias );
        boolean result = true;

        try {
            // Deletes the alias file, then the descriptor. The result is false if either delete
            // fails, and any active file for the id is left alone.
            int serverId = getServerId( regDir );
            result &= regDir.delete();
            result &= new File( _regisDir, Integer.toString( serverId) ).delete();
        } catch (Exception e) {
            throw new ActivationException("unable to delete server descriptor");
        }
        return result;
    }

    public String[] getRegisteredServers() {
	return _regisDir.list( new FilenameFilter() {
		public boolean accept( File dir, String name ) {
		    // Keeps only alias files by excluding the numeric descriptor files and the counter
		    // files.
		    return ( ! Character.isDigit( name.charAt( 0 ) ) &&
			     ! name.startsWith( COUNTER_PREFIX )
		    );
		}
	    });
    }

    public String[] getActiveServers() {
	return _activDir.list();
    }

    File getServerAliasFile( String serverAlias )
	throws ActivationException {
	File aliasFile = aliasFile( serverAlias );

	if( ! aliasFile.exists() ) {
	    throw new ActivationException(
		"No server with alias \"" +
		serverAlias +
		"\" exists."
	    );
	}
	return aliasFile;
    }

    private File aliasFile( String serverAlias )
	throws ActivationException {
	File aliasFile = new File( _regisDir, serverAlias );
	try {
	    File parent = aliasFile.getCanonicalFile().getParentFile();
	    // Comparing canonical parents rejects aliases such as ../x or a/b that would leave the
	    // registered directory. A path that cannot be resolved fails the same way.
	    if( parent == null || ! parent.equals( _regisDir.getCanonicalFile() ) ) {
		throw new ActivationException(
		    "Invalid server alias \"" + serverAlias + "\"."
		);
	    }
	} catch( IOException e ) {
	    throw new ActivationException( "unable to resolve server alias" );
	}
	return aliasFile;
    }

    final int getServerId( File aliasFile )
        throws ActivationException {
	try {
	    // The stored long is narrowed to int.
	    return (int) FileUtil.readLong( aliasFile );
	} catch (Exception e) {
	    throw new ActivationException("unable to read alias file");
	}
    }

    public int getServerId( String alias )
	throws ActivationException {
	return getServerId( getServerAliasFile( alias ) );
    }

    File getDescriptorFile( int serverId )
	throws ActivationException {
	File descFile = new File( _regisDir, Integer.toString( serverId ) );

	if( ! descFile.exists() ) {
	    throw new ActivationException(
		"No server with serverId \"" +
		serverId +
		"\" exists."
	    );
	}

	return descFile;
    }

    public ServerDesc getServerDesc( int serverId )
	throws ActivationException {
        File descFile = getDescriptorFile( serverId );
	try {
	    Properties desc = FileUtil.readProperties( descFile );
	    return new ServerDesc( desc );
	} catch (Exception e) {
	    throw new ActivationException("unable to read descriptor file");
	}
    }

    public ServerDesc setServerDesc( ServerDesc newDesc )
	throws ActivationException {
	// The alias must already be registered. The descriptor is replaced in place and the previous
	// one is returned.
	int serverId = getServerId( newDesc.getAlias() );
	ServerDesc oldDesc = getServerDesc( serverId );
	try {
	    setServerDesc( serverId, newDesc );
        } catch (Exception e) {
            throw new ActivationException("unable to set server descriptor");
        }
	return oldDesc;
    }

    /**
     * Remove any ior information associated with this server
     */
    public String removeActiveServer( String serverAlias )
	throws ActivationException {
        String ior = null;
	// An unknown alias throws, but a missing or unreadable active file just yields null. The file
	// is deleted only after it has been read.
	int serverId = getServerId( serverAlias );
        try {
            File serverFile = new File( _activDir, Integer.toString( serverId ) );
            ior = (String) FileUtil.readObject( serverFile );
            serverFile.delete();
        } catch (Exception ignored ) {
        }
	return ior;
     }
    
    /** 
     * Mark a server as active; create an IOR descriptor in the active directory.
     */
    public void serverActive( int serverId, String ior )
	throws ActivationException {
        try {
            File serverFile = new File( _activDir, Integer.toString( serverId ) );
            // The IOR is stored as a serialized String object, which matches the readObject calls
            // in recovery and removal.
            FileUtil.writeObject( serverFile, ior );
        } catch (Exception e ) {
            throw new ActivationException("unable to write active server file");
        }
     }
    
    /** 
     * Mark a server as inactive; delete the IOR descriptor in the active directory.
     */
    public boolean serverInactive( int serverId )
	throws ActivationException {
        // Returns false when no active file exists for the id.
        return new File( _activDir, Integer.toString( serverId ) ).delete();
     }
}
