/*
 * Holds the one transaction service an ORB uses. The service can come from a class named in a
 * classpath properties resource, or from a later explicit identification call. initializeTM runs
 * at startup, and identifyTransactionService accepts a service only when none is set or the same
 * instance is passed again. The transaction interceptors read the result through
 * getTransactionService.
 */
package com.syrorio.jbroker.transaction;

import com.syrorio.jbroker.api.transaction.TSIdentification;
import com.syrorio.jbroker.api.transaction.TransactionService;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.security.AccessController;

import java.io.InputStream;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;

/**
 * the implementation of the identification objref; we publish an obj under
 * the corba-idl name
 */
public class TSIdentificationImpl
    extends LocalityConstrainedObject
    implements TSIdentification
{
  private ORB _orb;
  /**
   * Stays null when no class is configured or startup fails, and the interceptors treat null as no
   * transaction support.
   */
  private TransactionService _txService;

  private static final String _txPropFile = "transactions.properties";
  private static final String _txClassProp = "transaction.service.class";

  private static final boolean _debug = System.getProperty("ORBDebug") != null;

  TSIdentificationImpl(ORB orb)
  {
    _orb = orb;
  }

  void initializeTM()
  {
    try
    {
      // The system property gets a default only when it is unset, so a value given at launch wins.
      if (System.getProperty("transaction.service.id") == null)
        System.setProperty("transaction.service.id","Novell/exteNd/AppServer");

      Properties props = new Properties();
      try (InputStream in = ClassLoader.getSystemResourceAsStream(_txPropFile))
      {
        props.load(in);
      }

      String clsName = props.getProperty(_txClassProp);
      // An absent or empty class property leaves no service configured, and no message is printed.
      if (clsName == null || clsName.equals(""))
        return;

      Class <?> implCls = ClassUtil.forName(clsName);
      TransactionService svc = (TransactionService)implCls.newInstance();
      // The service gets the ORB, a thread-context helper over the same ORB, and the loaded
      // properties. It is stored only after initialize returns, so an initialize that throws
      // leaves the field null.
      svc.initialize(_orb,new ThreadContextImpl(_orb),props);
      _txService = svc;
      
      if (_debug)
      {
    	  System.out.println("Transaction Manager: " + clsName);
      }
    }
    catch (Exception e)
    {
    	// Any failure is reported as one line and leaves the field as it was. This covers a
    	// missing resource, which makes Properties.load fail on a null stream, and a class that
    	// cannot be loaded or instantiated.
    	System.err.println("JTS initialization failed: " + e.getMessage());
      if (_debug) e.printStackTrace();
    }
  }

  
  // always called on local implementation (never on stub or remote)
  public synchronized void identifyTransactionService(TransactionService txSvc)
  {
    // Passing the instance that is already set is allowed; after the permission check it does
    // nothing more.
    if (_txService != null && _txService != txSvc)
      throw new BAD_PARAM("transaction service already set");

    AccessController.checkPermission(
      "com.syrorio.jbroker.TransactionServicePermission",
      txSvc.getClass().getName(),
      "identify");

    // Unlike startup, an identified service is initialized with null properties.
    if (_txService == null)
    {
      txSvc.initialize(_orb,new ThreadContextImpl(_orb),null);
      _txService = txSvc;
    }
  }

  // null until a transaction service has been initialized or identified
  TransactionService getTransactionService()
  {
    return _txService;
  }

}
