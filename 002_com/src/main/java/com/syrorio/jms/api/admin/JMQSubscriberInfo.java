package com.syrorio.jms.api.admin;

/** 
 * JMQSubscriberInfo is used as a custom container for Subscriber data. It
 * contains only a ClientID and a Name for a Durable Topic Subscriber.
 *
 * @see JMQDestinationAdmin
 */
public class JMQSubscriberInfo {

   private final String _name;
   private final String _clientId;
   
   public JMQSubscriberInfo(String name, String clientId) {
      _name     = name;
      _clientId = clientId;
   }
   
   public String getName() {
      return _name;
   }
   
   public String getClientId() {
      return _clientId;
   }
   
   public String toString() {
      // For name "sub" and client ID "c1" this yields "sub#c1".
      return new StringBuffer().append(_name).append('#').append(_clientId).toString();
   }
   
   /**
    * Uses the same two fields as equals, keeping equal objects' hashes equal; a null name or
    * client ID makes this and equals throw NullPointerException.
    */
   public int hashCode() {
      return _name.hashCode() + _clientId.hashCode();
   }
   
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      try {
         JMQSubscriberInfo info = (JMQSubscriberInfo) obj; 
         
         return ((info._name.equals(_name)) &&
                 (info._clientId.equals(_clientId)));
      }
      catch (ClassCastException cce) {
         return false;
      }
   }
}
