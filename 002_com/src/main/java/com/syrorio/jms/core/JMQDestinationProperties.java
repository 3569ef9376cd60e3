/*
 * Holds per-destination limits and flags and converts them to and from a flat Properties map under
 * "destination." keys. getProperties writes every field as a string, and parseProperties reads
 * such a map back starting from the field defaults, so keys left out keep unlimited limits and
 * enabled flags. Parsing rejects negative or non-numeric numbers, and any key it does not
 * recognise, with a JMSException.
 */
package com.syrorio.jms.core;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.JMSException;

public final class JMQDestinationProperties implements Serializable {
    /**
     * Null by default; getProperties then writes no "destination.acl" entry, and parseProperties
     * sets it only when that key is present.
     */
    private String _aclName;
    /**
     * Integer.MAX_VALUE in the four limits is the value written out, and the value kept when a
     * parsed map has no entry for the key.
     */
    private int _maxMsgSize             = Integer.MAX_VALUE;
    private int _maxConsumers           = Integer.MAX_VALUE;
    private int _maxUnconsumed          = Integer.MAX_VALUE;
    private int _maxUnconsumedBytes     = Integer.MAX_VALUE;
    private boolean _durableAllowed     = true;
    private boolean _sendEnabled        = true;
    private boolean _receiveEnabled     = true;
    /**
     * Zero unless set; parseProperties accepts any non-negative long here.
     */
    private long _messageExpiration     = 0L;

    public String getAclName() {
        return _aclName;
    }

    public void setAclName(String acl) {
        _aclName = acl;
    }

    public int getMaxMessageSize() {
        return _maxMsgSize;
    }

    public void setMaxMessageSize(int size) {
        _maxMsgSize = size;
    }

    public long getMessageExpiration() {
        return _messageExpiration;
    }

    public void setMessageExpiration(long expire) {
        _messageExpiration = expire;
    }

    public int getMaxConsumer() {
        return _maxConsumers;
    }

    public void setMaxConsumer(int max) {
        _maxConsumers = max;
    }

    public boolean durableConsumersAllowed() {
        return _durableAllowed;
    }

    public void durableConsumersAllowed(boolean allow) {
        _durableAllowed = allow;
    }

    public boolean sendEnabled() {
        return _sendEnabled;
    }

    public void sendEnabled(boolean inbound) {
        _sendEnabled = inbound;
    }

    public boolean receiveEnabled() {
        return _receiveEnabled;
    }

    public void receiveEnabled(boolean outbound) {
        _receiveEnabled = outbound;
    }

    public int getMaxUnconsumedMessages() {
        return _maxUnconsumed;
    }

    public void setMaxUnconsumedMessages(int max) {
        _maxUnconsumed = max;
    }

    public int getMaxUnconsumedBytes() {
        return _maxUnconsumedBytes;
    }

    public void setMaxUnconsumedBytes(int max) {
        _maxUnconsumedBytes = max;
    }

    public Properties getProperties() {
        Properties props = new Properties();
        if (_aclName != null)
            props.put("destination.acl", _aclName);
        // Booleans are written as "true" or "false" so that parseProperties can read them back
        // unchanged.
        props.put("destination.durableAllowed", new Boolean(_durableAllowed).toString());
        props.put("destination.enableSend", new Boolean(_sendEnabled).toString());
        props.put("destination.enableReceive", new Boolean(_receiveEnabled).toString());
        props.put("destination.maxMessageSize", Integer.toString(_maxMsgSize));
        props.put("destination.maxConsumerNum", Integer.toString(_maxConsumers));
        props.put("destination.maxUnconsumedMsgNum", Integer.toString(_maxUnconsumed));
        props.put("destination.maxUnconsumedMsgBytes", Integer.toString(_maxUnconsumedBytes));
        props.put("destination.messageExpiration", Long.toString(_messageExpiration));
        return props;
    }

    /**
     * Returns a fresh instance with defaults for a null map; otherwise each known key is applied
     * in turn, and the first failure ends the parse with a JMSException, so no partly filled
     * result is returned.
     */
    public static JMQDestinationProperties parseProperties(Properties props) throws JMSException {

         JMQDestinationProperties result = new JMQDestinationProperties();
         if (props == null)
            return result;
         // Works on a copy so that removing each recognised key leaves the caller's map untouched,
         // and whatever remains afterwards is exactly the set of unrecognised keys.
         Properties temp = new Properties();
         temp.putAll(props);

         String tmp = (String) temp.remove("destination.acl");
         if (tmp != null)
            result.setAclName(tmp);

         tmp = (String) temp.remove("destination.durableAllowed");
         if (tmp != null)
             result.durableConsumersAllowed(new Boolean(tmp).booleanValue());

         tmp = (String) temp.remove("destination.enableSend");
         if (tmp != null)
             result.sendEnabled(new Boolean(tmp).booleanValue());

         tmp = (String) temp.remove("destination.enableReceive");
         if (tmp != null)
             result.receiveEnabled(new Boolean(tmp).booleanValue());

         String maxSizeStr = (String) temp.remove("destination.maxMessageSize");
         String maxConsumerStr = (String) temp.remove("destination.maxConsumerNum");
         String maxUnconsumedStr = (String) temp.remove("destination.maxUnconsumedMsgNum");
         String maxUnconsumedBytesStr = (String) temp.remove("destination.maxUnconsumedMsgBytes");
         String maxMessageExpiration = (String) temp.remove("destination.messageExpiration");
         try {
            if (maxSizeStr != null) {
                int size = Integer.parseInt(maxSizeStr);
                // A negative value is routed into the same catch as unparseable text, so "-1",
                // "abc" or "2147483648" (beyond int range) all give "illegal value of property
                // destination.maxMessageSize".
                if (size < 0) throw new NumberFormatException();
                result.setMaxMessageSize(size);
            }
         } catch (NumberFormatException e) {
            throw new JMSException("illegal value of property " + "destination.maxMessageSize");
         }

         try {
            if (maxConsumerStr != null) {
                int size = Integer.parseInt(maxConsumerStr);
                if (size < 0) throw new NumberFormatException();
                result.setMaxConsumer(size);
            }
         } catch (NumberFormatException e) {
            throw new JMSException("illegal value of property " + "destination.maxConsumerNum");
         }

         try {
            if (maxUnconsumedStr != null) {
                int size = Integer.parseInt(maxUnconsumedStr);
                if (size < 0) throw new NumberFormatException();
                result.setMaxUnconsumedMessages(size);
            }
         } catch (NumberFormatException e) {
            throw new JMSException("illegal value of property " + "destination.maxUnconsumedMsgNum");
         }

         try {
            if (maxUnconsumedBytesStr != null) {
                int size = Integer.parseInt(maxUnconsumedBytesStr);
                if (size < 0) throw new NumberFormatException();
                result.setMaxUnconsumedBytes(size);
            }
         } catch (NumberFormatException e) {
            throw new JMSException("illegal value of property " + "destination.maxUnconsumedMsgBytes");
         }

         try {
            if (maxMessageExpiration != null) {
                // Parsed as a long, so values beyond int range are accepted here; only negatives
                // and non-numbers fail.
                long size = Long.parseLong(maxMessageExpiration);
                if (size < 0) throw new NumberFormatException();
                result.setMessageExpiration(size);
            }
         } catch (NumberFormatException e) {
            throw new JMSException("illegal value of property " + "destination.messageExpiration");
         }

         // Any key still in the copy was not one of the nine known names; the message lists the
         // leftover entries, for example a misspelt "destination.maxConsumers=5".
         if (temp.size() > 0)
            throw new JMSException("unsupported properties: " + temp);

         return result;
    }

}
