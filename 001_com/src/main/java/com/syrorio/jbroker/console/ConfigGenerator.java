/*
 * Connects over CORBA to a jBroker server's admin object, found by a corbaloc URL built from the
 * host and port, and walks its tree of manageables depth-first. getProperties gathers the names of
 * numeric-valued properties into a map from product name to a set of names. printListing makes the
 * same walk but writes it to standard output as a config listing of host, port, tab, product and
 * property lines. Both entry points call getManageable first, which sets up a fresh ORB on every
 * call.
 */
package com.syrorio.jbroker.console;

import com.syrorio.jbroker.api.admin.Manageable;
import com.syrorio.jbroker.api.admin.ManageableCollection;
import com.syrorio.jbroker.api.admin.ManageableException;
import com.syrorio.jbroker.util.Messages;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.ORB;

final class ConfigGenerator
{
    private String                  _hostName;
    private String                  _portNumber;

    /**
     * Shared with JBrokerMonitor and used only to build localized error text.
     */
    static final Messages           _messages = JBrokerMonitor._messages;


    protected ConfigGenerator (String hostname, String port)
        throws Exception
    {
       // Both values are required because getManageable puts them straight into the corbaloc URL;
       // an empty string still passes these checks.
       if (hostname == null)
          throw new Exception (_messages.get("console.error.hostname.missing"));
       if (port == null)
          throw new Exception (_messages.get("console.error.port.missing"));

       _hostName   = hostname;
       _portNumber = port;
    }
                                                                                                                             
    
    // Resolve the admin object of the server at the configured host and port.
    private Manageable
    getManageable()
        throws Exception
    {
       Properties        props;
       Manageable        manageable = null;
       ORB               orb;
       String[]          args       = new String[0];
                                                                                                                             
       props = new Properties();
       // These settings pick jBroker's ORB and its RMI-over-IIOP delegate classes for this ORB
       // instance.
       props.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
       props.setProperty("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");
       props.setProperty("javax.rmi.CORBA.StubClass","com.syrorio.jbroker.rmi.StubDelegate");
       props.setProperty("javax.rmi.CORBA.UtilClass","com.syrorio.jbroker.rmi.UtilDelegate");
       // UtilClass is also set as a system property, which affects the whole JVM and not only the
       // ORB built here.
       System.setProperty("javax.rmi.CORBA.UtilClass","com.syrorio.jbroker.rmi.UtilDelegate");
       props.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass","com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");

       // Empty args, so only props configure the ORB; a new ORB is created on each lookup.
       orb = ORB.init(args, props);
       // For host "localhost" and port "2506" this resolves
       // "corbaloc::localhost:2506/jBrokerAdmin".
       manageable = (Manageable)orb.string_to_object("corbaloc::" + _hostName + 
                                  ":" + _portNumber + "/jBrokerAdmin");
       return manageable;
    }


    /**
     * Each product name maps to a HashSet, so a property name reported by several manageables of
     * one product appears once.
     */
    public Map
    getProperties()
        throws Exception
    {
        Manageable          manageable;
        Map                 mgbls;

        manageable  = getManageable();
        mgbls       = new HashMap();
        addProperties(mgbls, manageable);

        return mgbls;
    }

    // Collect the numeric property names of the manageable and its children, keyed by product name.
    private void
    addProperties(Map mgbls, Manageable manageable)
        throws Exception
    {
        Set                 props;
        Object              values[];
        String              propertyNames[];
        String              name = manageable.getName();
        // The root, whose name is null, is filed under "Common"; a manageable named "JMSAdmin" is
        // filed under "JMS".
        String              pdtName  = (name == null ? "Common" : stripAdmin(name));

        // The set is reused when another manageable strips to the same product name, so its names
        // accumulate in that set.
        props       = (Set)mgbls.get(pdtName);
        
        if (props == null)
        {
            props = new HashSet();
            mgbls.put(pdtName, props);
        }
        
        propertyNames   = manageable.propertyNames();
        // values lines up with propertyNames by index; only Number values are kept, so text or
        // boolean properties are left out.
        values          = manageable.getProperties(propertyNames);
        for (int i = 0; i < propertyNames.length; i++)
        {
            if (values[i] instanceof Number)
                props.add(propertyNames[i]);
        }
        
        // Children are visited recursively with the same map.
        if (manageable instanceof ManageableCollection)
        {
           ManageableCollection collection = (ManageableCollection) manageable;
           String[] names = collection.list();
           for (int i = 0; i < names.length; i++)
               addProperties(mgbls, collection.getManageable(names[i]));
        }    
    }
                                                                                                                       
                                                                                                                       
    protected void
    printListing()
    {
       Manageable manageable = null;
                                                          
       // A failed lookup is reported on standard error and nothing is printed to standard output.
       try
       {
          manageable = getManageable();
       }
       catch (Exception e)
       {
          System.err.println(_messages.get
                ("console.error.manageable.object", e.getMessage()));
       }
       if (manageable != null)
       {
          System.out.println("#");
          // Header lines begin with "#" and record the host, port and generation time.
          System.out.println("# Console Config File for host = " +
                             _hostName + " and port = " + _portNumber);
          System.out.println("# Generated on " + (new Date()).toString());
          System.out.println("#");
                                                          
          try
          {
             listProperties(manageable, "");
          }
          catch (Exception e)
          {
             System.out.println(_messages.get
                ("console.error.listing.properties", e.getMessage()));
          }
       }
    }
                                                                                                                       
    // Print the config entries of the manageable and, recursively, of its children.
    private void
    listProperties(Manageable manageable, String pdtName)
        throws RemoteException, ManageableException
    {
       String tabName;
       Object values[];
       String propertyNames[];
       String name = manageable.getName();
                                                                                                                       
       // Each manageable gets its own section; only the root's section, where pdtName is empty,
       // carries host and port lines.
       System.out.println("");
       System.out.println("#");
       System.out.println ("# Properties for product : " +
                           (pdtName.equals ("") ? "Common" : pdtName));
       System.out.println("#");
       if (pdtName.equals(""))
       {
          System.out.println("host=" + _hostName);
          System.out.println("port=" + _portNumber);
       }
                                                                                                                       
       // tab is this manageable's own stripped name, while product is the name the parent passed
       // in; for a child "JMSAdmin" both print as "JMS".
       tabName  = (name == null ? "" : stripAdmin(name));
       System.out.println("tab=" + tabName);
       System.out.println("product=" + pdtName);
                                                                                                                       
       propertyNames   = manageable.propertyNames();
       values          = manageable.getProperties(propertyNames);
       for (int i = 0; i < propertyNames.length; i++)
       {
          // Each numeric property gets one line, always marked delta=NO.
          if (values[i] instanceof Number)
             System.out.println("property=" + propertyNames[i] + ";delta=NO");
       }
                                                                                                                       
       if (manageable instanceof ManageableCollection)
       {
          ManageableCollection collection = (ManageableCollection) manageable;
          String[] names = collection.list();
          for (int i = 0; i < names.length; i++)
          {
             // A null child name is replaced by "" and that child is skipped rather than looked
             // up.
             if (names [i] == null)
                names [i] = "";
             else
                listProperties(collection.getManageable(names[i]), stripAdmin(names[i]));
          }
       }    
    }
                                                                                                                       
    // Remove a trailing "Admin" from the given name.
    private static String
    stripAdmin(String key)
    {
       String tmp;
       int    pos;
                                                                                                                              
       pos = key.lastIndexOf("Admin");
       // The position check requires "Admin" to be the suffix: "JMSAdmin" becomes "JMS", "Admin"
       // becomes "", and "AdminTool" is returned unchanged.
       if (pos >= 0 && pos == (key.length() - 5))
          tmp = key.substring (0, key.lastIndexOf ("Admin"));
       else
          tmp = key;
                                                                                                                              
       return tmp;
    }
 }
