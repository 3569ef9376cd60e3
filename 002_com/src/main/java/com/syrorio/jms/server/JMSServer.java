/*
 * Command-line entry point that loads server properties, then either starts the message service
 * and blocks in the ORB's event loop, or acts as a client of an already running server to stop it
 * or print its status. Both start and startServer run checkVersion, parseArguments, property
 * loading and setDebugLevel in that order, because setDebugLevel reads both the parsed command
 * line and the loaded properties. The stop and info paths share one setup: they rewrite JVM system
 * properties so a new ORB points at localhost on the configured port, authenticate with the
 * configured user and password to get credential bytes, and pass those bytes to the remote broker.
 * redirectStreams replaces System.out and System.err so that later output also reaches log files.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.ORBLite;
import com.syrorio.jbroker.api.security.AuthenticationScheme;
import com.syrorio.jbroker.api.security.Authenticator;
import com.syrorio.jbroker.security.AuthenticatedPrincipalImpl;
import com.syrorio.jbroker.util.CommandArg;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jms.Version;
import com.syrorio.jms.api.JMQMessageService;
import com.syrorio.jms.core.ClusterInfo;
import com.syrorio.jms.core.ConsumerInfo;
import com.syrorio.jms.core.JMQRemoteException;
import com.syrorio.jms.core.MessageBroker;
import com.syrorio.jms.core.MessageClient;
import com.syrorio.jms.core.RemoteConnection;
import com.syrorio.jms.core.RouterInfo;
import com.syrorio.jms.util.Copyright;
import com.syrorio.jms.util.DupPrintStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;

import javax.jms.JMSException;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

public class JMSServer {
  /**
   * Set from the message service by start, or created fresh by stopServer and info to reach a
   * remote broker.
   */
  private ORBLite _orb;
  private Properties _jmsProps;
  private JMQMessageService _msgSvc;
  private CommandLine _cmdline;
  private static final boolean _debug = false;
  private boolean _verbose;
  /**
   * Both flags are filled by setDebugLevel; _userDebug also decides in main whether a failure
   * prints only its message or full stack traces.
   */
  private boolean _userDebug;
  
  /**
   * Printed by parseArguments when the command line is rejected; the flags listed match the
   * CommandArg table there.
   */
  private final static String _usage =
    "Usage: jmqserv [option]\n\n" +
    "where options include:\n" +
    "    -help               print out this message\n" +
    "    -props <prop file>  use specified server properties file\n" +
    "    -J<flag>            pass flag to jvm, e.g. -J-DXmx100m\n" +
    "    -stop               stop the JMS server\n" +
    "    -info               print information about the JMS server\n" +
    "    -config < file>      load server with configuration from file\n" +
    "    -version            print JMS server version information\n" +
    "    -verbose            run JMS server in verbose mode\n" +
    "    -debug              run JMS server in debug mode\n\n"+
    Copyright._copyright + "\n"; 
  
  /**
   * java.version defaults to "1.1" when unset, so a missing property is also treated as an old JVM
   * and exits. On a normal start, start blocks in the ORB loop; any exception from it ends the
   * process with status 1.
   */
  public static void main(String[] args) {
    String jVersion = System.getProperty("java.version", "1.1");
    if (jVersion.startsWith("1.1")) {
      System.err.print("the JMS server requires a Java 2 virtual machine");
      String jVendor  = System.getProperty("java.vendor", "unknown");
      String jHome = System.getProperty("java.home", "unknown");
      String jVMVersion = System.getProperty("java.vm.name","version");
      System.err.println(" (detected " + jVMVersion + " " + jVersion +
                         " from " + jVendor + " in " +
                         jHome + ")");
      System.exit(1);
    }
    JMSServer server = new JMSServer();
    try {
      server.start(args);
    } catch (Exception  e)  {
      String err = e.getMessage();

      // Without debug, an exception with no message still gets a stack trace so that something is
      // printed; with debug, a JMSException's linked exception is dumped as well.
      if (!server._userDebug) {
        if (err == null || err.length() == 0) {
          e.printStackTrace(System.err);
        }  else  {
          System.err.println(e.getMessage());
        }
      } else  {
        e.printStackTrace(System.err);
        if (e instanceof JMSException) {
          JMSException jmse = (JMSException) e;
          Exception lex = jmse.getLinkedException();

          if (lex != null) {
            System.out.println("linked exception:");
            lex.printStackTrace(System.err);
          }
        }
      }

      System.exit(1);
    }
  }
  
  /**
   * A -debug or -verbose flag wins over the properties file and is written back into _jmsProps, so
   * the message service initialised later sees it. Otherwise the property is parsed with
   * Boolean.valueOf, where anything but "true" (ignoring case) gives false.
   */
  private void setDebugLevel()  {
    // add/override debug flag as necessary
    String flag;
    if (_cmdline.getArg("debug") == null)  {
      // check property file for debug flag
      flag = (String) _jmsProps.get("msgsvc.debug");  
      if (flag != null)  {
        _userDebug = Boolean.valueOf(flag).booleanValue();
      }  else  {
        // Consulted only when msgsvc.debug is absent; just the presence of JMQDebug matters, not
        // its value.
        if (System.getProperty("JMQDebug") != null) 
          _userDebug = true;
      }
    }  else  {
      _jmsProps.put("msgsvc.debug", new Boolean(true).toString());
      _userDebug = true;
    }
    if (_cmdline.getArg("verbose") == null)  {
      // check property file for verbose flag
      flag = (String) _jmsProps.get("msgsvc.verbose");  
      if (flag != null)  {
        _verbose = Boolean.valueOf(flag).booleanValue();
      }
    }  else  {
      _jmsProps.put("msgsvc.verbose", new Boolean(true).toString());
      _verbose = true;
    }

    // The -config value is passed on to the service as msgsvc.config.file.
    String file = (String) _cmdline.getArgAsString("config");
    if (file != null)  {
      _jmsProps.put("msgsvc.config.file", file);
    }
  }
  
  /**
   * Same startup as start, but returns the banner instead of printing it and does not enter the
   * ORB loop; the caller must call run afterwards to serve requests. It ignores -info, -version
   * and -stop.
   */
  public String startServer(String[] argv) throws Exception {
    checkVersion();
    
    parseArguments(argv);
    
    InputStream is;
    // -props names a file on disk; without it, msgsvc.properties is read from the system class
    // path.
    String file = (String) _cmdline.getArgAsString("props");
    is = (file != null) 
          ? new FileInputStream(new File(file)) 
          : ClassLoader.getSystemResourceAsStream("msgsvc.properties");
    _jmsProps = new Properties();
    _jmsProps.load(is);
    is.close();
    
    setDebugLevel();
    
    // mark this process as a JMS server
    System.setProperty("_JMQServer", "true");
    
    // Redirecting before the service starts means its startup output is captured in the log files.
    redirectStreams(_jmsProps);
    
    _msgSvc = JMQMessageService.init(_jmsProps);
    _msgSvc.start();
    
    String port = _jmsProps.getProperty("msgsvc.port");
    String name = _jmsProps.getProperty("msgsvc.name");
    
    String jmsserver = "Novell exteNd Messaging Platform JMS Server "+ name;
    
    boolean secure = "true".equalsIgnoreCase(_jmsProps.getProperty("msgsvc.security.enable"));
    if (secure) {
    	jmsserver += " (secure)";
    }
    
    // The cast expects init to return a MessageServiceImpl; any connection limit below
    // Integer.MAX_VALUE adds "developer" to the banner.
    if(((MessageServiceImpl)_msgSvc)._maxConn != Integer.MAX_VALUE){
    	jmsserver += " developer";
    }
    
    jmsserver += " version 5.1";
    
    return jmsserver + " started on port " + port;
  }

  /**
   * Blocks serving requests on the service's ORB; getORB throws if the service holds no ORB.
   */
  public void run() throws JMSException  {
    _msgSvc.getORB().run();
  }

  /**
   * -info and -version return before anything is started; -info is checked first, and both take
   * precedence over -stop.
   */
  void start(String[] argv) throws Exception {
    checkVersion();
    
    parseArguments(argv);
    
    InputStream is;
    String file = (String) _cmdline.getArgAsString("props");
    is = (file != null) 
          ? new FileInputStream(new File(file)) 
          : ClassLoader.getSystemResourceAsStream("msgsvc.properties");
    _jmsProps = new Properties();
    _jmsProps.load(is);
    is.close();
    
    setDebugLevel();
    
    if (_cmdline.getArg("info") != null) {
      // display info on current JMS server
      info();
      return;
    }
    
    if (_cmdline.getArg("version") != null) {
      // display version info for the JMS server
      version();
      return;
    }
    
    // Without -stop, this process becomes the server, and _orb.run() blocks until the ORB stops.
    if (_cmdline.getArg("stop") == null) {
      // mark this process as a JMS server
      System.setProperty("_JMQServer", "true");
      
      redirectStreams(_jmsProps);
      
      _msgSvc = JMQMessageService.init(_jmsProps);
      _msgSvc.start();

      _orb = (ORBLite) _msgSvc.getORB();
      
      String port = _jmsProps.getProperty("msgsvc.port");
      String name = _jmsProps.getProperty("msgsvc.name");
      String jmsserver = "Novell exteNd Messaging Platform JMS Server "+ name;
      boolean secure = "true".equalsIgnoreCase(_jmsProps.getProperty("msgsvc.security.enable"));
      if (secure) {
    	jmsserver += " (secure)";
      }
      
      if(((MessageServiceImpl)_msgSvc)._maxConn != Integer.MAX_VALUE){
        	jmsserver += " developer";
      }
      
      jmsserver += " version 5.1";
      System.out.println(jmsserver + " started on port " + port + " ...");
      
      _orb.run();
    }
    else  {
      stopServer();
    }
  }
  
  /**
   * Works as a client: the shared JVM system properties are changed in place so the new ORB
   * resolves initial references on localhost at msgsvc.port, keeping any ORBDefaultInitRef already
   * set. ORBPort is removed from them before the ORB is created.
   */
  private void stopServer() throws Exception {
    Properties props = System.getProperties();
    String port = _jmsProps.getProperty("msgsvc.port");
    props.put("ORBInitialPort", port);
    if (props.getProperty("ORBDefaultInitRef") == null)
      props.put("ORBDefaultInitRef", "iioploc://localhost:" + port);
    // The object factory class is loaded once and cached in jmqObjectFactoryClass; classForName
    // turns a missing class into NoClassDefFoundError.
    props.put("java.naming.factory.object", 
      (jmqObjectFactoryClass == null 
       ? (jmqObjectFactoryClass = classForName("com.syrorio.jms.naming.JMQObjectFactory")) 
       : jmqObjectFactoryClass).getName());
    props.put("java.naming.factory.initial", 
      "com.sun.jndi.cosnaming.CNCtx");
    props.remove("ORBPort");
    _orb = MessageServiceImpl.createORB(props, null);
    
    // authenticate before stopping
    String username = _jmsProps.getProperty("msgsvc.jdbc.user");
    String password = _jmsProps.getProperty("msgsvc.jdbc.password");
    byte[] cred = null;
    try {
      Authenticator auth = (Authenticator) 
      _orb.resolve_initial_references("Authenticator");
      if (auth == null) {
        throw new com.syrorio.jbroker.api.security.SecurityException("failed to locate authenticator");
      }
      Object principal = auth.authenticate(
                     AuthenticationScheme.DIGEST,
                     "JMQRealm",
                     username,
                     password.getBytes());
      cred = ((AuthenticatedPrincipalImpl) principal).getPropagationData();
    } catch  (com.syrorio.jbroker.api.security.SecurityException ex) {
      throw new JMQRemoteException("<<< unable to authenticate >>>", ex); 
    } catch (RemoteException ex) {
      throw new JMQRemoteException(ex); 
    } catch  (SystemException ex) {
      throw new JMQRemoteException("<<< unable to contact server >>>", ex);
    } 
  
    // The broker is addressed by the fixed object key $MessageBroker on localhost, unlike info,
    // which honours a host taken from ORBDefaultInitRef.
    String ior = "iioploc://localhost:" + port + "/" + "$MessageBroker";
    MessageBroker _broker = (MessageBroker) _orb.string_to_object(ior);
    try {
      _broker.shutdown(cred);
    } catch (Exception e) {
      // failures during shutdown are not reported
    }
    System.out.println("stopped jBroker MQ Server ... ");
  }
  
  /**
   * Same client setup and authentication as stopServer, then prints the broker's name, its cluster
   * members and destinations, its router targets and destinations, and each connection with its
   * consumers.
   */
  private void info() throws Exception {
    Properties props = System.getProperties();
    String port = _jmsProps.getProperty("msgsvc.port");
    props.put("ORBInitialPort", port);
    if (props.getProperty("ORBDefaultInitRef") == null)
      props.put("ORBDefaultInitRef", "iioploc://localhost:" + port);
    props.put("java.naming.factory.object", 
      (jmqObjectFactoryClass == null 
       ? (jmqObjectFactoryClass = classForName("com.syrorio.jms.naming.JMQObjectFactory")) 
       : jmqObjectFactoryClass).getName());
    props.put("java.naming.factory.initial", 
      "com.sun.jndi.cosnaming.CNCtx");
    props.remove("ORBPort");
    _orb = MessageServiceImpl.createORB(props, null);
    
    String username = _jmsProps.getProperty("msgsvc.jdbc.user");
    String password = _jmsProps.getProperty("msgsvc.jdbc.password");
    byte[] cred = null;
    try {
      Authenticator auth = (Authenticator) 
      _orb.resolve_initial_references("Authenticator");
      if (auth == null) {
        throw new com.syrorio.jbroker.api.security.SecurityException("failed to locate authenticator");
      }
      Object principal = auth.authenticate(
                     AuthenticationScheme.DIGEST,
                     "JMQRealm",
                     username,
                     password.getBytes());
      cred = ((AuthenticatedPrincipalImpl) principal).getPropagationData();
    } catch  (com.syrorio.jbroker.api.security.SecurityException ex) {
      throw new JMQRemoteException("<<< unable to authenticate >>>", ex); 
    } catch (RemoteException ex) {
      throw new JMQRemoteException(ex); 
    } catch  (SystemException ex) {
      throw new JMQRemoteException("<<< unable to contact server >>>", ex);
    } 
  
    String host = "localhost";
    String ref = System.getProperty("ORBDefaultInitRef");
    if (ref != null) {
      int index = ref.indexOf("://");
      if (index != -1) {
        int colon = ref.lastIndexOf(':');
        if (colon != -1) {
          host = ref.substring(index + 3, colon);
          port = ref.substring(colon + 1);
        }
      }
    }
    String ior = "iioploc://" + host + ":" + port + "/" + "$MessageBroker";
    MessageBroker _broker = (MessageBroker) _orb.string_to_object(ior);

    System.out.println();
    System.out.print("Novell exteNd Messaging Platform JMS server '" + _broker.getName());
    System.out.println("' running on port " + port + ":");

    ClusterInfo cinfo = _broker.getClusterInfo();
    // The cluster section prints only when there are members; its destination line is skipped when
    // that list is empty.
    if (cinfo.servers.length > 0)  {
      System.out.println();
      System.out.print("cluster members: ");
      for (int i = 0; i < cinfo.servers.length; i++)  {
        System.out.print(cinfo.servers[i].host + ":" + cinfo.servers[i].port);
        if (i != cinfo.servers.length - 1) 
          System.out.print(", ");
      }
      System.out.println();

      if (cinfo.topics.length > 0)  {
        System.out.print("cluster destinations: ");
        for (int i = 0; i < cinfo.topics.length; i++)  {
          System.out.print(cinfo.topics[i]);
          if (i != cinfo.topics.length - 1) 
            System.out.print(", ");
        }
        System.out.println();
      }
      System.out.println();
    }

    RouterInfo rinfo = _broker.getRouterInfo();
    if (rinfo.targets.length > 0)  {
      System.out.print("router targets: ");
      for (int i = 0; i < rinfo.targets.length; i++)  {
        System.out.print(rinfo.targets[i].host + ":" + rinfo.targets[i].port);
        if (i != rinfo.targets.length - 1) 
          System.out.print(", ");
      }
      System.out.println();

      if (rinfo.topics.length > 0)  {
        System.out.print("router destinations: ");
        for (int i = 0; i < rinfo.topics.length; i++)  {
          System.out.print(rinfo.topics[i]);
          if (i != rinfo.topics.length - 1) 
            System.out.print(", ");
        }
        System.out.println();
      }
      System.out.println();
    }
    // Keeps a blank line between the header and the connection list when neither section printed.
    if (cinfo.servers.length == 0 && rinfo.targets.length == 0) {
      System.out.println();
    }

    // Listing connections needs the credential bytes obtained above.
    RemoteConnection[] list = _broker.listConnections(cred);
    if (list.length == 0)  
      System.out.println("no connections");
    for (int i =0; i < list.length; i++)  {
      System.out.print("connection with id '");
      System.out.print(list[i].getClientId() + "'");
      
      MessageClient client = list[i].getMessageClient();
	  // A connection may have no message client; when it has one, the host and port come from the
	  // IIOP profile of the client's object reference.
	  if (client != null) {
		System.out.print(" and client on ");
		System.out.print(_orb.getDelegate((ObjectImpl) client).getIOR().getIOPProfile().host());
		System.out.print(":"+_orb.getDelegate((ObjectImpl) client).getIOR().getIOPProfile().port());
	  }
      System.out.println();

      ConsumerInfo[] cons = list[i].getInfo();
      for (int j = 0; j < cons.length; j++)  {
        System.out.println();
        dump(cons[j]);
      }
      System.out.println();
    }
    System.out.println();
  }

  private void version() throws Exception {
    System.out.println("\n JMS API: 1.1");
    System.out.println(" Product: " + Version.getVersion() + "." + 
      Version.getPatchLevel());
    System.out.println(" Date   : " + Version.getBuildDate());
    System.out.println("\n" + Copyright._copyright + "\n");
  }


  /**
   * The durable subscriber line appears only for a non-empty name; name must not be null, since
   * length() is called on it.
   */
  private static void dump(ConsumerInfo info) {
    System.out.println("  consumer number         : " + info.number);
    if (info.name.length() > 0) 
      System.out.println("  durable subscriber name : " + info.name);
    System.out.println("  selector string         : " + info.selector);
    System.out.println("  destination name        : " + info.destination);
    System.out.println("  transacted              : " + info.isTransacted);
    System.out.println("  number of messages      : " + info.numberMsgs);
    System.out.println("  pending acknowledgements: " + info.numberAcks);
  }

  /**
   * Only props and config are declared with 1, 1 instead of 0, 0; they are the two options read
   * later with getArgAsString.
   */
  void parseArguments(String argv[]) {
    CommandArg[] flags = { 
      new CommandArg("help", false, 0, 0),
      new CommandArg("stop", false, 0, 0),
      new CommandArg("debug", false, 0, 0),
      new CommandArg("verbose", false, 0, 0),
      new CommandArg("version", false, 0, 0),
      new CommandArg("info", false, 0, 0),
      new CommandArg("props", false, 1, 1),
      new CommandArg("config", false, 1, 1)
    };
    
    _cmdline = new CommandLine("jmqserv", flags, _usage, "-", false);

    // A parse failure or any leftover argument prints the usage and exits with status 1, so later
    // code never sees an invalid command line.
    if (!_cmdline.parse(argv, null) || (_cmdline.getTralingArguments().length != 0)) {
      System.err.println(_usage);
      System.exit(1);
    }
  }

  /**
   * Reads the ORB version reflectively through a static getVersion on com.syrorio.jbroker.Version.
   * Any failure leaves -1 and is reported as an undetectable ORB; a version under 4.1 is rejected.
   */
  private void checkVersion() {
    double orbVersion = -1.0;
    Class klass = null;
    try {
      klass = Class.forName("com.syrorio.jbroker.Version");
      Method m = klass.getMethod("getVersion", new Class[] { });
      Double d = (Double) m.invoke(null, new Object[] {});
      orbVersion = (double) d.doubleValue();
    } catch (Throwable ex) {
    }
    if (orbVersion < 0)
      throw new RuntimeException("failed to detect ORB ; please check your environment ...");
    if (orbVersion < 4.1)
      throw new RuntimeException("detected ORB version " + orbVersion + "; the JMS server requires ORB version 5.1 or higher ...");
  }

  /**
   * Creates the log directory if needed and rejects a path that is a regular file, still missing
   * or not writable; without msgsvc.logdir, the current directory must be writable. Each new
   * stream wraps the previous System.out or System.err together with a file opened in append mode,
   * and each file gets a header line with the current time.
   */
  static void redirectStreams(Properties jmsProps) throws Exception  {
    String logDir = (String) jmsProps.getProperty("msgsvc.logdir");
    String name = (String) jmsProps.getProperty("msgsvc.name");
    if (logDir != null)  {
      File d = new File(logDir);
      if (!d.exists()) {
        d.mkdirs();
      }
      if (d.exists() && d.isFile()) {
        throw new Exception("invalid log directory: " + 
                            logDir);
      }
      // A separator is appended so that logdir "logs" and name "jms1" give logs/jms1.out rather
      // than logsjms1.out.
      if (!logDir.endsWith(File.separator)) {
        logDir += File.separator;
      }
      if (!d.exists()) {
        throw new Exception("invalid log directory: " + logDir);
      }
      if (!d.canWrite()) {
        throw new Exception("invalid log directory: " + logDir +
                            " (can't write)");
      }
    }  else  {
      File d = new File(".");
      if (!d.canWrite()) {
        throw new Exception("property msgsvc.logdir not specified; unable to create log file in current working directory (can't write)");
      }
      // An empty prefix puts the .out and .err files in the working directory.
      logDir = "";
    }
    String prefix = logDir + name;

    //redirect system.out and system.error
    String outFile = prefix + ".out";
    String errFile = prefix + ".err";
    FileOutputStream outFOS = new FileOutputStream(outFile, true);
    FileOutputStream errFOS = new FileOutputStream(errFile, true);
    DupPrintStream outDuPrintStream = new DupPrintStream(System.out, outFOS);
    DupPrintStream errDuPrintStream = new DupPrintStream(System.err, errFOS);
    Date d = new Date();
    String tm = d.toString();
    outDuPrintStream.getFilePrintStream().println("< " + tm + " >\n");
    errDuPrintStream.getFilePrintStream().println("< " + tm + " >\n");
    System.setOut(outDuPrintStream);
    System.setErr(errDuPrintStream);
  }

  /**
   * Filled lazily by stopServer and info so the factory class is looked up once.
   */
  static Class jmqObjectFactoryClass;

  static Class classForName(String s)  {
    try {
      return Class.forName(s);
    }  catch (ClassNotFoundException cnfex)  {
      throw new NoClassDefFoundError(cnfex.getMessage());
    }
  }

}
