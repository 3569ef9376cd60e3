package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.activation.ActivationListener;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;

/**
 * Stores the last id issued for each incarnation and POA in ids/<incarnation>/<poaId> under the
 * given directory. Deregistration deletes a server's directory.
 */
public class POASystemIdsRegistryImpl implements POASystemIdsRegistry, ActivationListener
{
  ORB _orb;
  File _idsDir;
  long _start, _increment;
  private static final boolean _debug=false;
  private static final String _idsDirName = "ids";
  private static final String _poaPropsFile = "poa.properties";
  private static final String _poaIdStart = "poa.persistentId.start";


  POASystemIdsRegistryImpl(ORB orb, File directory, int increment)
  {
      _orb = orb;
      _increment = increment;
      _idsDir = new File(directory, _idsDirName);
      if (!_idsDir.exists())
      {
        // create poa ids directory within the orbd directory
        boolean result = _idsDir.mkdir();
        if (!result)
            throw new INITIALIZE("unable to create POA ids directory");
      }

      // register for server de-registration events
      _orb.getEventRegistry().registerListener(1, this);
      // read start id value from properties file, incase it's been overriden
      Properties props = new Properties ();

      // Any failure to load the file leaves props empty, so the default start of 0 applies.
      try
      {
          // get resource through the system classloader
          InputStream in = ClassLoader.getSystemResourceAsStream(_poaPropsFile);
          try
          {
              props.load(in);
          }
          finally
          {
              if (in != null)
                  in.close();
          }
      }
      catch (Exception ain) {}
      _start = Long.parseLong(props.getProperty(_poaIdStart, "0"));
      if (_start < 0)
        throw new INITIALIZE("bad poa.ersistentId.start value");
  }


  /**
   * The first call for a pair returns _start; each later call returns the stored value plus
   * _increment. For example, with start 0 and increment 100 the calls return 0, 100, 200. It is
   * synchronized so two callers never read the same stored value. Any file error becomes INTERNAL.
   */
  public synchronized long getNextSystemId(int incarnation, int poaId)
        throws RemoteException
  {
      long id = _start;

      try
      {
        File serverDir = new File(_idsDir, Integer.toString(incarnation));

        if (!serverDir.exists())
        {
            // server directory does not yet exist, create it now
            serverDir.mkdir();
        }

        File idFile = new File(serverDir, Integer.toString(poaId));

        if (idFile.exists()) // read id from id file
        {
            id = FileUtil.readLong(idFile) + _increment;
        }
        FileUtil.writeLong(idFile, id);
      }
      catch (Exception ain)
      {
        throw new INTERNAL("POA Ids state exception");
      }

      return id;
  }


  public void registerServer(ServerDesc predesc, int pid) {}

  public void unregisterServer(ServerDesc predesc, int pid)
  {
    // delete directory containing all the persistent ids of the POAs
    // owned by the server which is now being unregistered
    File serverDir = new File(_idsDir, Integer.toString(pid));
    FileUtil.deleteDirectory(serverDir);
  }

}
