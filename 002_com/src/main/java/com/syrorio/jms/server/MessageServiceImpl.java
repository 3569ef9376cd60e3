/*
 * JMS message service that owns the server-side ORB and the message broker. start creates an ORB
 * only when none was passed to the constructor, checking msgsvc.port first, and then builds a new
 * MessageBrokerImpl; shutdown delegates to that broker.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.ORBLite;
import com.syrorio.jbroker.util.SystemProperties;
import com.syrorio.jms.api.JMQMessageService;
import com.syrorio.jms.naming.JMQObjectFactory;

import java.util.Properties;

import javax.jms.JMSException;

import org.omg.CORBA.ORB;

public class MessageServiceImpl
		   extends JMQMessageService {				   

  private static final boolean _debug = false;
  private static final String _mq = "extend-mp";
  private ORBLite _orb;
  private MessageBrokerImpl _broker;
  private final Properties _props;
  /**
   * Handed to the broker in start; JMSServer reads it to label its banner.
   */
  int _maxConn = Integer.MAX_VALUE;
  
  private static double _version = Double.parseDouble("5.1");

  public MessageServiceImpl(ORBLite orb, Properties props) throws JMSException  {
    _orb = orb;
    _props = props;
  }

  public org.omg.CORBA.ORB getORB() throws JMSException {
    if (_orb != null) 
      return _orb;
    else
      throw new JMSException("message service not started");
  }

  public void start() throws JMSException  {
    if (_orb == null) {
      Properties props = SystemProperties.getSysProps();
      // This global buffer size is set before the ORB is created.
      Constants.GIOP_BUFFER_SIZE = 8192;
      String port = _props.getProperty("msgsvc.port");
      if (port == null) 
        throw new JMSException("port property missing");
      // The port is parsed only as a check; the original string is what goes into ORBPort.
      try {
        Integer.parseInt(port);
      } catch (NumberFormatException e) {
        throw new JMSException("illegal value for port property : " + port);
      }
      props.put("ORBPort", _props.get("msgsvc.port"));

      _orb = createORB(props, _props);

      ORBLite reconnectorORB;
      // With HTTP tunnelling and cluster members or router targets configured, a second ORB
      // without the tunnel URL is created on port plus one (7000 gives 7001) and given to
      // JMQObjectFactory; otherwise the factory shares the main ORB.
      if (_orb.useHttpTunnel()) {
        if ((_props.getProperty("msgsvc.cluster.members") != null) ||
            (_props.getProperty("msgsvc.router.targets") != null)) {
          props.remove("ORBHttpTunnelURL");
          props.put("ORBPort", Integer.toString(Integer.parseInt(port)+1));
          reconnectorORB = createORB(props, _props);
        }
        else {
          reconnectorORB = _orb;
        }
      }
      else {
        reconnectorORB = _orb;
      }
      JMQObjectFactory.setORB(reconnectorORB);
    }

    // mark this process as a JMS server
    System.setProperty("_JMQServer", "true");
    _broker = new MessageBrokerImpl(_orb, _props, _maxConn);
    if (_broker.getClusterListener() != null) {
      _broker.getClusterListener().scavenge();
    }
  }
  
  /**
   * ORB.init looks up the ORB class in msgSvcProps and falls back to system properties, which is
   * where these entries land when props is System.getProperties(), as in JMSServer.stopServer and
   * info.
   */
  static ORBLite createORB(Properties props, Properties msgSvcProps) {
    props.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
    props.put("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");
    props.put("javax.rmi.CORBA.StubClass", "com.syrorio.jbroker.rmi.StubDelegate");
    props.put("javax.rmi.CORBA.UtilClass", "com.syrorio.jbroker.rmi.UtilDelegate");
    props.put("javax.rmi.CORBA.PortableRemoteObjectClass", "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");

    return (ORBLite) ORB.init((String[]) null, msgSvcProps);
  }

  public void shutdown() throws JMSException {
    _broker.shutdown();
  }

}
