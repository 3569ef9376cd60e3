package com.syrorio.jms.core;

import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jms.api.JMQDestination;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.util.XidImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;

/**
 * A generic JMS message.
 * <P>
 * Base class of all message types of this JMS provider; it is also used
 * directly for plain messages.
 */
public class JMQMessage implements Message, Serializable {
  public static final int JBROKER_MQ_EYECATCHER = 0x4a424d51; // "JBMQ"

  public static final byte PLAIN_MESSAGE = 1;
  public static final byte MAP_MESSAGE = 2;
  public static final byte TEXT_MESSAGE = 3;
  public static final byte OBJECT_MESSAGE = 4;
  public static final byte STREAM_MESSAGE = 5;
  public static final byte BYTES_MESSAGE = 6;
  public static final byte XML_MESSAGE = 7;
  public static final byte SOAP_MESSAGE = 8;
  public static final byte FILE_MESSAGE = 9;

  protected byte[] _buffer;
  protected int _numBytes;

  protected boolean _readable; // message data readable?
  protected boolean _propsReadable; // message properties readable

  protected boolean _writeable; // message writeable?

  protected String _type; // JMS message type

  protected long _destId; // JBroker destination ID
  protected long _msgNum; // JBroker message number
  protected String _messageId; // JMS message ID
  protected byte[] _messageIdBytes;
  protected JMQDestination _replyTo; // JMS replyTo value
  protected int _priority = 4;// JMS priority value
  protected long _timestamp; // JMS timestamp value
  protected boolean _redelivered; // JMS redelivered flag
  protected long _expiry; // JMS expiry value
  protected long _delay; // JBroker delay value
  protected int _deliveryCount = 1;
  protected JMQDestination _destination; // original JMS destination
  protected int _deliveryMode = DeliveryMode.PERSISTENT;
  protected byte[] _correlationID; // JMS correlation ID value
  protected boolean _readProps = false;
  protected JMQProperties _properties; // message properties

  // internal implementation fields
  protected byte _version = 4;// wire protocol version

  protected byte _flags; // message flags
  protected byte _msgType; // JBroker message type
  protected int _hdrStart; // start of JBroker header on wire
  protected int _bodyStart; // start of body on wire
  protected int _propOffset; // offset of properties on wire
  protected int _bodySize; // size (in bytes) of message body

  protected JMQMessageConsumer _consumer; // only set for received messages

  protected transient ORB _orb;

  private JMQInputStream _bodyIs; // if body not explicitly read

  // wire protocol version
  public static final byte VERSION = 4;

  // debugging flag
  protected final static boolean _debug = false;

  // offsets of elements in fixed header on wire
  public static final int EYECATCH_OFFSET = 0;
  public static final int VERSION_OFFSET = 4;
  public static final int MSGTYPE_OFFSET = 5;
  public static final int PRIORITY_OFFSET = 6;
  public static final int FLAGS_OFFSET = 7;
  public static final int DESTNUM_OFFSET = 8;
  public static final int MSGNUM_OFFSET = 16;
  public static final int TIMESTMP_OFFSET = 24;
  public static final int EXPIRE_OFFSET = 32;
  public static final int DELAY_OFFSET = 40;
  public static final int COUNT_OFFSET = 48;
  public static final int BODY_OFFSET = 56;
  public static final int PROP_OFFSET = 60;
  public static final int HEADER_LENGTH = 64;

  // masks for values in fixed header on wire
  public static final byte ZERO_BYTE = (byte)0x00;
  public static final byte QUEUE_MASK = (byte)0x01;
  public static final byte TOPIC_MASK = (byte)0xFE;
  public static final byte PERSISTENT_MASK = (byte)0x02;
  public static final byte TRANSIENT_MASK = (byte)0xFD;
  public static final byte REDELIVERD_MASK = (byte)0x04;
  public static final byte ACK_REQUIRED_MASK = (byte)0x08;

  public JMQMessage(byte[] buffer) {
    _buffer = buffer;
    _properties = new JMQProperties();
    _msgType = getMessageType();
  }

  public JMQMessage() {
    this((byte[])null);
    setWriteable();
  }

  /**
   * Return the internal JMQMessage type, one of the public static fields
   * PLAIN_MESSAGE, MAP_MESSAGE, TEXT_MESSAGE, OBJECT_MESSAGE,
   * STREAM_MESSAGE, BYTES_MESSAGE, XML_MESSAGE, SOAP_MESSAGE or FILE_MESSAGE.
   */
  public final byte getType() {
    return _msgType;
  }

  public final void setORB(ORB orb) {
    _orb = orb;
  }

  public final ORB getORB() {
    return _orb;
  }

  public final void createBuffer(ORB orb) throws JMSException {
    _orb = orb;

    OutputStream os = new OutputStreamImpl(_orb);
    write(os);
    // the stream holds the size of the message, then the message
    _buffer = new byte[_numBytes];
    System.arraycopy(os.getBytesNoCopy(), 4, _buffer, 0, _numBytes);
  }

  /**
   * Set message be readable. Once it is marked readable, message cannot be
   * changed.
   */
  public final void setReadable() {
    _readable = true;
    _propsReadable = true;
    _writeable = false;
  }

  /**
   * Set message be writeable. Once it is marked writeable, message cannot be
   * read.
   */
  public final void setWriteable() {
    _readable = false;
    _propsReadable = false;
    _writeable = true;
  }

  /**
   * Return the internal JMQMessage type, one of the public static fields
   * PLAIN_MESSAGE, MAP_MESSAGE, TEXT_MESSAGE, OBJECT_MESSAGE, STREAM_MESSAGE,
   * BYTES_MESSAGE, XML_MESSAGE, SOAP_MESSAGE or FILE_MESSAGE.
   */
  public byte getMessageType() {
    return PLAIN_MESSAGE;
  }

  /**
   * Return the internal destination ID of this message.
   */
  public final long getDestinationId() {
    return _destId;
  }

  /**
   * Set the internal destination ID of this message.
   */
  public final void setDestinationId(long destId) {
    _destId = destId;
  }

  /**
   * Return the underlying marshalled form of this message.
   */
  public final byte[] getBytes() {
    return _buffer;
  }

  /**
   * Return the size of this message.
   */
  public final int size() {
    return _numBytes;
  }

  /**
   * Internal method to set the consumer this message was received from.
   */
  final void setConsumer(JMQMessageConsumer consumer) {
    _consumer = consumer;

    // attach the consumer's connection to a temporary replyTo destination
    if (_replyTo != null) {
      if (_replyTo instanceof JMQTemporaryQueue) {
        ((JMQTemporaryQueue)_replyTo).setConnection(_consumer.getConnection());
      } else if (_replyTo instanceof JMQTemporaryTopic) {
        ((JMQTemporaryTopic)_replyTo).setConnection(_consumer.getConnection());
      }
    }
  }

  /**
   * Internal method to get the consumer the message was received from.
   */
  final JMQMessageConsumer getConsumer() {
    return _consumer;
  }

  /**
   * Acknowledge the consumption of this message through the consumer it was
   * received from. Does nothing for messages that were not received.
   */
  public final void acknowledge() throws JMSException {
    if (_consumer != null)
      _consumer.acknowledge(this);
  }

  /**
   * This method is a no-op.
   */
  public void clearBody() throws JMSException {
  }

  /**
   * Return the internal message number.
   */
  public final long getMessageNumber() {
    return _msgNum;
  }

  /**
   * Set the internal message number.
   */
  public final void setMessageNumber(long msgNum) {
    _msgNum = msgNum;
  }

  /**
   * Return the JMS message ID.
   */
  public final String getJMSMessageID() throws JMSException {
    if (_messageId == null && _messageIdBytes != null) {
      _messageId = "ID:"
          + (new String(BytesUtil.toHexBytes(_messageIdBytes)));
      return _messageId;
    } else
      return _messageId;
  }

  /**
   * Set the JMS message ID.
   */
  public final void setJMSMessageID(String messageId) throws JMSException {
    _messageId = messageId;
  }

  /**
   * Return the JMS timestamp value.
   */
  public final long getJMSTimestamp() throws JMSException {
    return _timestamp;
  }

  /**
   * Set the JMS timestamp value.
   */
  public final void setJMSTimestamp(long timestamp) throws JMSException {
    if (timestamp < 0L) {
      throw new JMSException("illegal timestamp: " + timestamp);
    }
    _timestamp = timestamp;
  }

  /**
   * Set the internal timestamp.
   */
  public final void setTimestamp(long timestamp) {
    _timestamp = timestamp;
  }

  /**
   * Return the JMS correlation ID, as a byte() array.
   */
  public final byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    return _correlationID;
  }

  /**
   * Set the JMS correlation ID from a byte() array.
   */
  public final void setJMSCorrelationIDAsBytes(byte[] correlationId)
      throws JMSException {
    _correlationID = correlationId;
  }

  /**
   * Set the JMS correlation ID using the platform default encoding of the
   * given string.
   */
  public final void setJMSCorrelationID(String correlationId)
      throws JMSException {
    _correlationID = (correlationId != null) ? correlationId.getBytes() : null;
  }

  /**
   * Return the JMS correlation ID.
   */
  public final String getJMSCorrelationID() throws JMSException {
    return (null == _correlationID) ? null : new String(_correlationID);
  }

  /**
   * Return the JMS replyTo value.
   */
  public final javax.jms.Destination getJMSReplyTo() throws JMSException {
    return _replyTo;
  }

  /**
   * Set the JMS replyTo value.
   */
  public final void setJMSReplyTo(javax.jms.Destination destination)
      throws JMSException {
    _replyTo = (JMQDestination)destination;
  }

  /**
   * Return the original destination for which this message was being sent.
   */
  public final Destination getJMSDestination() throws JMSException {
    return _destination;
  }

  /**
   * Return the original destination for which this message was being sent.
   */
  public final JMQDestination getDestination() {
    return _destination;
  }

  /**
   * Set the original destination for which this message was being sent.
   */
  public final void setJMSDestination(Destination destination)
      throws JMSException {
    _destination = (JMQDestination)destination;
  }

  /**
   * Return the JMS delivery mode.
   */
  public final int getJMSDeliveryMode() throws JMSException {
    return _deliveryMode;
  }

  /**
   * Return the JMS delivery mode.
   */
  public final int getDeliveryMode() {
    return _deliveryMode;
  }

  /**
   * Set the JMS delivery mode.
   */
  public final void setJMSDeliveryMode(int deliveryMode) throws JMSException {
    if (deliveryMode != DeliveryMode.PERSISTENT
        && deliveryMode != DeliveryMode.NON_PERSISTENT)
      throw new JMSException("illegal delivery mode: " + deliveryMode);

    _deliveryMode = deliveryMode;
  }

  /**
   * Set the JMS delivery mode.
   */
  public final void setDeliveryMode(int deliveryMode) {
    _deliveryMode = deliveryMode;
  }

  /**
   * Return the JMS redelivered flag.
   */
  public final boolean getJMSRedelivered() throws JMSException {
    return _redelivered;
  }

  /**
   * Set the JMS redelivered flag.
   */
  public final void setJMSRedelivered(boolean redelivered) throws JMSException {
    _redelivered = redelivered;
  }

  /**
   * Return the JMS message type.
   */
  public final String getJMSType() throws JMSException {
    return _type;
  }

  /**
   * Set the JMS message type.
   */
  public final void setJMSType(String type) throws JMSException {
    _type = type;
  }

  /**
   * Return the JMS expiry value.
   */
  public final long getJMSExpiration() throws JMSException {
    return _expiry;
  }

  /**
   * Return the JMS expiry internal value.
   */
  public final long getExpiry() {
    return _expiry;
  }

  /**
   * Return the JBroker delivery delay.
   */
  public final long getDelay() {
    return _delay;
  }

  /**
   * Set the JMS expiry value.
   */
  public final void setJMSExpiration(long expiry) throws JMSException {
    if (expiry < 0L)
      throw new JMSException("illegal expiration " + expiry);

    _expiry = expiry;
  }

  /**
   * Set the JMS expiry internal value.
   */
  public final void setExpiry(long expiry) {
    _expiry = expiry;
  }

  /**
   * Return the JMS priority value.
   */
  public final int getJMSPriority() throws JMSException {
    return _priority;
  }

  /**
   * Return the JMS priority value.
   */
  public final int getPriority() {
    return _priority;
  }

  /**
   * Set the JMS priority value.
   */
  public final void setJMSPriority(int priority) throws JMSException {
    _priority = priority;
  }

  /**
   * Sets the delivery count for this message; a count above one marks the
   * message as redelivered.
   */
  public final void setDeliveryCount(int deliveryCount) {
    _deliveryCount = deliveryCount;
    if (deliveryCount > 1) _redelivered = true;
  }

  /**
   * Increments the delivery count for this message.
   */
  public final void incrementDeliveryCount() {
    _deliveryCount++;
  }

  /**
   * Clear all user and implementation properties.
   */
  public final void clearProperties() throws JMSException {
    _properties.clearProperties();
    _propsReadable = false;
  }

  /**
   * Return true if the named property exists.
   */
  public final boolean propertyExists(String name) throws JMSException {
    return _properties.propertyExists(name);
  }

  /**
   * Return a boolean property value with the given name.
   */
  public final boolean getBooleanProperty(String name) throws JMSException {
    return _properties.getBoolean(name);
  }

  /**
   * Return a byte property value with the given name.
   */
  public final byte getByteProperty(String name) throws JMSException {
    return _properties.getByte(name);
  }

  /**
   * Return a short property value with the given name.
   */
  public final short getShortProperty(String name) throws JMSException {
    return _properties.getShort(name);
  }

  /**
   * Return an int property value with the given name.
   */
  public final int getIntProperty(String name) throws JMSException {
    if ("JMSXDeliveryCount".equals(name))
      return _deliveryCount;
    return _properties.getInt(name);
  }

  /**
   * Return a long property value with the given name.
   */
  public final long getLongProperty(String name) throws JMSException {
    if ("JMS_jbmq_Delay".equals(name)) return _delay;
    return _properties.getLong(name);
  }

  /**
   * Return a float property value with the given name.
   */
  public final float getFloatProperty(String name) throws JMSException {
    return _properties.getFloat(name);
  }

  /**
   * Return a double property value with the given name.
   */
  public final double getDoubleProperty(String name) throws JMSException {
    return _properties.getDouble(name);
  }

  /**
   * Return a String property value with the given name.
   */
  public final String getStringProperty(String name) throws JMSException {
    return _properties.getString(name);
  }

  /**
   * Return a Java object property value with the given name.
   */
  public final Object getObjectProperty(String name) throws JMSException {
    if ("JMSXDeliveryCount".equals(name))
      return new Integer(_deliveryCount);
    if ("JMS_jbmq_Delay".equals(name)) return new Long(_delay);
    return _properties.getObject(name);
  }

  /**
   * Return an Enumeration containing the property names.
   */
  public final Enumeration getPropertyNames() throws JMSException {
    return _properties.getPropertyNames();
  }

  /**
   * Set the value of a boolean property.
   */
  public final void setBooleanProperty(String name, boolean value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setBoolean(name, value);
  }

  /**
   * Set the value of a byte property.
   */
  public final void setByteProperty(String name, byte value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setByte(name, value);
  }

  /**
   * Set the value of a short property.
   */
  public final void setShortProperty(String name, short value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setShort(name, value);
  }

  /**
   * Set the value of an int property.
   */
  public final void setIntProperty(String name, int value) throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setInt(name, value);
  }

  /**
   * Set the value of a long property.
   */
  public final void setLongProperty(String name, long value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    if ("JMS_jbmq_Delay".equals(name)) {
      if (value < 0) throw new JMSException("message delay can't be negative");
      _delay = value;
    } else
      _properties.setLong(name, value);
  }

  /**
   * Set the value of a float property.
   */
  public final void setFloatProperty(String name, float value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setFloat(name, value);
  }

  /**
   * Set the value of a double property.
   */
  public final void setDoubleProperty(String name, double value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setDouble(name, value);
  }

  /**
   * Set the value of a String property.
   */
  public final void setStringProperty(String name, String value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    _properties.setString(name, value);
  }

  /**
   * Set the value of a Java object property.
   */
  public final void setObjectProperty(String name, Object value)
      throws JMSException {
    if (_propsReadable)
      throw new MessageNotWriteableException("message not writable");
    if ("JMS_jbmq_Delay".equals(name) && value instanceof Long) {
      long lv = ((Long)value).longValue();
      if (lv < 0) throw new JMSException("message delay can't be negative");
      _delay = lv;
    } else if ("JMS_jbmq_Delay".equals(name)
        && value instanceof String) {
      try {
        long lv = Long.valueOf((String)value).longValue();
        if (lv < 0) throw new JMSException("message delay can't be negative");
        _delay = lv;
      } catch (NumberFormatException e) {
        throw new JMSException("illegal value for message delay: " + value);
      }
    } else
      _properties.setObject(name, value);
  }

  /**
   * Internal method used to set JMS level fields during message send.
   */
  public final void setSendFields(JMQDestination destination, long destId,
      int msgNum, int deliveryMode, int priority, long expiry,
      byte[] messageId, boolean preTimeStamp, byte[] txid) throws JMSException {
    _destination = destination;
    _deliveryMode = deliveryMode;
    if (!preTimeStamp) _timestamp = System.currentTimeMillis();
    _expiry = (expiry == 0L) ? 0L : expiry + _timestamp;

    _priority = priority;
    _destId = destId;
    _messageIdBytes = messageId;
    _messageId = null;

    if (txid != null)
      _properties.setJMSXProducerTXID(txid);
  }

  /**
   * Write a JMQMessage to the given output stream.
   */
  static final void write(OutputStream o, JMQMessage msg) throws JMSException {
    if (msg == null) {
      o.align(8);
      o.write_long(0);
    } else
      msg.write(o);
  }

  /**
   * Write a JMQMessage to the given output stream.
   */
  public final void write(OutputStream o) throws JMSException {
    o.align(8);

    if (_buffer != null) { // wire format message
      o.write_long(_buffer.length);
      int offset = o.get_offset();

      o.write_octet_array(_buffer, 0, _buffer.length);

      // need to set the redelivered flag on the wire on
      // the way out if it changed. expect _redelivered to
      // be false most of the time
      if (_redelivered) {
        byte[] orbBytes = o.getBytesNoCopy();
        orbBytes[offset + FLAGS_OFFSET] = setRedelivered(orbBytes[offset
            + FLAGS_OFFSET]);
        JMQOutputStream.writeLong(orbBytes, _deliveryCount, offset
            + COUNT_OFFSET);
      }
    } else { // user level ORBMessage
      int patch = o.get_offset();

      // patch the size later
      o.advanceCursor(4);

      JMQOutputStream jo = new JMQOutputStream(o);

      // write the message
      writeMessage(jo);
      jo.flush();

      // patch the size now
      o.write_long(_numBytes, patch);
    }
  }

  /**
   * Read a JMQMessage from the given input stream.
   */
  public static final JMQMessage read(InputStream in) throws JMSException {
    return read(in, true);
  }

  /**
   * Read a JMQMessage from the given input stream.
   */
  public static final JMQMessage read(InputStream in, boolean readBody)
      throws JMSException {
    JMQMessage msg;

    in.align(8);
    int size = in.read_long();
    if (size == 0) return null;
    if (size < 0)
      throw new JMSException("illegal message size: " + size);

    byte[] bytes = new byte[size];
    in.read_octet_array(bytes, 0, size);

    msg = JMQMessage.getMessage(bytes, false);
    if (readBody) msg.readBody((ORB)in.orb());

    return msg;
  }

  /**
   * Internal method to write the header, followed by the body, followed by the
   * properties.
   */
  public final void writeMessage(JMQOutputStream o) throws JMSException {
    _hdrStart = o.getCursor();

    // write the fixed sized portions of the header
    writeFixedHeader(o);

    // write the var sized fields of the header (IDs, etc...)
    writeVariableHeader(o);

    // record now for later patching
    _bodyStart = o.getCursor();
    o.writeInt(_bodyStart - _hdrStart, _hdrStart + BODY_OFFSET);

    writeBody(o);

    // patch the fields in the header now
    o.writeInt(o.getCursor() - _hdrStart, _hdrStart + PROP_OFFSET);
    _properties.write(o);

    _numBytes = o.getCursor() - _hdrStart; // patched later
  }

  private final void writeFixedHeader(JMQOutputStream o) {
    computeFlags();

    o.writeInt(JBROKER_MQ_EYECATCHER); // 4
    o.writeByte(_version); // 5
    o.writeByte(_msgType); // 6
    o.writeByte((byte)_priority); // 7
    o.writeByte(_flags); // 8

    o.writeLong(_destId); // byte 16
    o.advanceCursor(8); // skip message number

    o.writeLong(_timestamp); // byte 32
    o.writeLong(_expiry); // byte 40
    o.writeLong(_delay); // byte 48

    // the delivery count is written out just like "_delay"
    o.writeLong(_deliveryCount); // byte 56
    o.advanceCursor(8); // skip body offset and prop offset
  }

  private final void writeVariableHeader(JMQOutputStream o)
      throws JMSException {
    o.writeBytes(_messageIdBytes);
    o.writeBytes(_correlationID);

    if (isQueue()) {
      JMQQueue q = (JMQQueue)_destination;
      if (q.getBrokerName() != null)
        o.writeString(q.getName() + "@" + q.getBrokerName());
      else
        o.writeString(q.getName());
    } else
      o.writeString(_destination.getName());

    String replyToString = null;
    if (_replyTo != null) {
      if (_replyTo instanceof Queue)
        replyToString = "Q" + _replyTo.getName();
      else
        replyToString = "T" + _replyTo.getName();
    }
    o.writeString(replyToString);

    o.writeString(_type);
  }

  /**
   * Internal method to write the variable portion of a message body to the
   * given output stream.
   */
  public void writeBody(JMQOutputStream o) throws JMSException {
  }

  /**
   * Internal method to read the variable portion of a message body from the
   * given input stream.
   */
  public void readBody(JMQInputStream o) throws JMSException {
  }

  private final void readMessageFields(boolean readBody) throws JMSException {
    // mark the message as being readable
    setReadable();

    JMQInputStream in = new JMQInputStream(_buffer);

    in.readInt(); // skip eyecatch
    _version = in.readByte();
    _msgType = in.readByte();
    _priority = in.readByte();
    _flags = in.readByte();

    if (isPersistent())
      _deliveryMode = DeliveryMode.PERSISTENT;
    else
      _deliveryMode = DeliveryMode.NON_PERSISTENT;

    if (isRedelivered()) _redelivered = true;

    _destId = in.readLong();
    _msgNum = in.readLong();

    _timestamp = in.readLong();
    _expiry = in.readLong();

    if (_version > 2) _delay = in.readLong();
    if (_version > 3) _deliveryCount = (int)in.readLong();

    _bodyStart = in.readInt();

    _propOffset = in.readInt();

    _messageIdBytes = in.readBytes();

    _correlationID = in.readBytes();

    // versions 2 and 3 carry two more byte fields here; skip them
    if (_version < 4 && _version > 1) {
      in.readBytes();
      in.readBytes();
    }

    // read the destination name
    String destName = in.readString();

    _destination = getJMQDestination(isQueue(), destName);

    // read _replyTo
    String replyToName = in.readString(); // Q<queuename> <T<topicname>
    if (replyToName != null && replyToName.charAt(0) == 'Q')
      _replyTo = getJMQDestination(true, replyToName.substring(1));
    else if (replyToName != null && replyToName.charAt(0) == 'T')
      _replyTo = getJMQDestination(false, replyToName.substring(1));
    else
      _replyTo = (replyToName == null) ? null : getJMQDestination(isQueue(),
          replyToName);

    _type = in.readString();

    // calculate body size (in bytes)
    _bodySize = _propOffset - _bodyStart;

    // move to the beginning of the body
    in.setCursor(_bodyStart);

    if (readBody)
      readBody(in);
    else
      _bodyIs = in;
  }

  /**
   * Internal method to read the JMS properties from the given input stream.
   */
  public final void readProperties(ORB orb) throws JMSException {
    if (_readProps) return;
    _readProps = true;

    if (orb != null) _orb = orb;
    JMQInputStream in = (_bodyIs != null) ? _bodyIs : new JMQInputStream(_buffer);
    int curs = in.setCursor(_propOffset);
    _properties = JMQProperties.read(in);
    in.setCursor(curs);
  }

  /**
   * Internal method to read the JMS body from the given input stream.
   */
  public final void readBody(ORB orb) throws JMSException {
    if (_bodyIs == null)
      throw new JMSException("internal error");

    _orb = orb;
    readBody(_bodyIs);
    _bodyIs = null;
  }

  /**
   * Internal method to get the JMSXProducerTXID property.
   */
  public final XidImpl getProducerXid() throws JMSException {
    byte[] txid = _properties.getBytes("JMSXProducerTXID");
    return (txid == null) ? null : new XidImpl(txid);
  }

  /**
   * Internal method to get the JMSXConsumerTXID property set during delivery to
   * an XA consumer.
   */
  public final XidImpl getConsumerXid() throws JMSException {
    return _properties.propertyExists("JMSXConsumerTXID") ? new XidImpl(
        _properties.getBytes("JMSXConsumerTXID"))
        : null;
  }

  /**
   * Internal method to set the JMSXConsumerTXID property set during delivery to
   * an XA consumer.
   */
  public final void setConsumerXid(byte[] xid) throws JMSException {
    _properties.setJMSXConsumerXid(xid);
  }

  private final static JMQDestination getJMQDestination(boolean isQueue,
      String name) {
    if (isQueue) {
      if (name.startsWith("TEMP.QUEUE."))
        return new JMQTemporaryQueue(name);
      else {
        int atIndex = name.indexOf('@');
        return (atIndex == -1) ? JMQQueue.getQueue(name) : JMQQueue
            .getQueue(name.substring(0, atIndex), name.substring(atIndex + 1));
      }
    } else {
      if (name.startsWith("TEMP.TOPIC."))
        return new JMQTemporaryTopic(name);
      else
        return JMQTopic.getTopic(name);
    }
  }

  /**
   * Internal method to get the concrete message instance of the given bytes.
   */
  public static final JMQMessage getMessage(byte[] buffer, boolean readBody)
      throws JMSException {
    byte type = getMessageType(buffer);
    JMQMessage msg = null;

    if (type == PLAIN_MESSAGE)
      msg = new JMQMessage(buffer);
    else if (type == MAP_MESSAGE)
      msg = new JMQMapMessage(buffer);
    else if (type == TEXT_MESSAGE)
      msg = new JMQTextMessage(buffer);
    else if (type == OBJECT_MESSAGE)
      msg = new JMQObjectMessage(buffer);
    else if (type == STREAM_MESSAGE)
      msg = new JMQStreamMessage(buffer);
    else if (type == BYTES_MESSAGE)
      msg = new JMQBytesMessage(buffer);
    else if (type == XML_MESSAGE)
      msg = new JMQXMLMessage(buffer);
    else if (type == SOAP_MESSAGE)
      msg = new JMQSOAPMessage(buffer);
    else if (type == FILE_MESSAGE)
      msg = new JMQFileMessage(buffer);
    else
      throw new JMQJMSException("unexpected message type: " + type);

    msg._numBytes = buffer.length;
    msg.readMessageFields(readBody);
    return msg;
  }

  /**
   * Return the internal JMQMessage type.
   */
  public static final byte getMessageType(byte[] buffer) {
    return buffer[5];
  }

  /**
   * Return the JMS priority from the given message.
   */
  public static final int getPriority(byte[] buffer) throws JMSException {
    return JMQInputStream.readByte(buffer, 6);
  }

  /**
   * Return the JBroker flags in the given byte array.
   */
  public static final byte getFlags(byte[] buffer) {
    return buffer[7];
  }

  /**
   * Set the JBroker flags in the given byte array.
   */
  public static final void setFlags(byte[] buffer, byte flags) {
    buffer[7] = flags;
  }

  /**
   * Return the internal destination number.
   */
  public static final long getDestinationNumber(byte[] buffer) {
    return readLong(buffer, 8);
  }

  /**
   * Return the internal message number.
   */
  public static final long getMessageNumber(byte[] buffer) {
    return readLong(buffer, 16);
  }

  /**
   * Set the internal message number.
   */
  public static final void setMessageNumber(byte[] buffer, long msgNum) {
    JMQOutputStream.writeLong(buffer, msgNum, 16);
  }

  /**
   * Return the internal expiration time.
   */
  public static final long getMessageExpiry(byte[] buffer) {
    return readLong(buffer, 32);
  }

  /**
   * Return a long value at the given buffer offset.
   */
  public static final long readLong(byte[] buffer, int offset) {
    long n = 0;
    try {
      n = JMQInputStream.readLong(buffer, offset);
    } catch (Exception e) {
      e.printStackTrace();
      throw new Error(e.getMessage());
    }
    return n;
  }

  /**
   * Internal method to compute the JBroker header flags.
   */
  public final void computeFlags() {
    _flags = ZERO_BYTE;

    _flags = setPersistent(_flags, (_deliveryMode == DeliveryMode.PERSISTENT));
    _flags = setDestinationType(_flags,
        (_destination.getType() == 0));
  }

  /**
   * Set/Clear the persistent bit in the given flags byte.
   */
  public static final byte setPersistent(byte flags, boolean persistent) {
    return persistent ? (byte)(flags | PERSISTENT_MASK) : (byte)(flags
        & TRANSIENT_MASK);
  }

  /**
   * Set/Clear the queue bit in the given flags byte.
   */
  public static final byte setDestinationType(byte flags,
      boolean isQueueMessage) {
    return isQueueMessage ? (byte)(flags | QUEUE_MASK) : (byte)(flags & TOPIC_MASK);
  }

  /**
   * Set the redelivered bit in the given flags byte.
   */
  public static final byte setRedelivered(byte flags) {
    return (byte)(flags | REDELIVERD_MASK);
  }

  /**
   * Set the ack required bit in the given flags byte of a byte buffer.
   */
  public static final void setAckRequired(byte[] buffer) {
    buffer[7] = setAckRequired(buffer[7]);
  }

  /**
   * Set the ack required bit in the given flags byte.
   */
  public static final byte setAckRequired(byte flags) {
    return (byte)(flags | ACK_REQUIRED_MASK);
  }

  /**
   * Set the ack required bit in the flags for this message.
   */
  public final void setAckRequired() {
    _flags = setAckRequired(_flags);
  }

  /**
   * Helper to test for queue JMQMessage.
   */
  public final boolean isQueue() {
    return isQueue(_flags);
  }

  /**
   * Helper to test for persistent JMQMessage.
   */
  public final boolean isPersistent() {
    return isPersistent(_flags);
  }

  /**
   * Helper to test for redelivered JMQMessage.
   */
  public final boolean isRedelivered() {
    return isRedelivered(_flags);
  }

  /**
   * Helper to test for ack required JMQMessage.
   */
  public final boolean isAckRequired() {
    return isAckRequired(_flags);
  }

  /**
   * Test the queue flag in the given flags byte.
   */
  public static final boolean isQueue(byte buffer) {
    return ((byte)(buffer & QUEUE_MASK) != ZERO_BYTE);
  }

  /**
   * Test the persistent flag in the given flags byte.
   */
  public static final boolean isPersistent(byte buffer) {
    return ((byte)(buffer & PERSISTENT_MASK) != ZERO_BYTE);
  }

  /**
   * Test the redelivered flag in the given flags byte.
   */
  public static final boolean isRedelivered(byte buffer) {
    return ((byte)(buffer & REDELIVERD_MASK) != ZERO_BYTE);
  }

  /**
   * Test the ack required flag in the given flags byte.
   */
  public static final boolean isAckRequired(byte buffer) {
    return ((byte)(buffer & ACK_REQUIRED_MASK) != ZERO_BYTE);
  }

  private final void writeObject(ObjectOutputStream o) throws IOException {
    com.syrorio.jbroker.GIOP.obv.ObjectOutputStream obv = (com.syrorio.jbroker.GIOP.obv.ObjectOutputStream)o;
    OutputStream os = obv.getOrbOutputStream();
    try {
      write(os);
    } catch (JMSException e) {
      IOException ioe = new IOException(e.getMessage());
      throw ioe;
    }
  }

  /**
   * Internal method to read object from another VM.
   */
  private final void readObject(ObjectInputStream o) throws IOException,
      ClassNotFoundException {
    com.syrorio.jbroker.GIOP.obv.ObjectInputStream obv = (com.syrorio.jbroker.GIOP.obv.ObjectInputStream)o;
    InputStream is = obv.getOrbInputStream();
    is.align(8);
    int size = is.read_long();
    if (size < 0)
      throw new IOException("illegal message size: " + size);
    byte[] bytes = new byte[size];
    is.read_octet_array(bytes, 0, size);
    _buffer = bytes;

    try {
      readMessageFields(true);
    } catch (JMSException e) {
      IOException ioe = new IOException(e.getMessage());
      throw ioe;
    }
  }

  /**
   * Return a printable form of this object.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Novell exteNd Messaging Platform JMS plain message, ");
    buf.append("props=");
    buf.append(_properties.toString());
    if (_writeable)
      buf.append(" (writeable)");
    else if (_readable) buf.append(" (readable)");
    return buf.toString();
  }

  /**
   * Compress the given byte array.
   */
  public static byte[] compress(byte[] input) throws JMSException {
    return compress(input, 0, input.length);
  }

  /**
   * Compress the given byte range.
   */
  public static byte[] compress(byte[] input, int offset, int size)
      throws JMSException {
    try {
      ByteArrayOutputStream baos = null;
      GZIPOutputStream gzos = null;

      baos = new ByteArrayOutputStream();
      gzos = new java.util.zip.GZIPOutputStream(baos);
      gzos.write(input, offset, size);
      gzos.flush();
      gzos.finish();
      gzos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      JMSException je = new JMSException("failed to compress message");
      je.setLinkedException(e);
      throw je;
    }
  }

  /**
   * Uncompress the given byte array.
   */
  public static byte[] decompress(byte[] input) throws JMSException {
    try {
      ByteArrayInputStream bais = null;
      GZIPInputStream zis = null;

      bais = new ByteArrayInputStream(input);
      zis = new GZIPInputStream(bais);

      ByteArrayOutputStream baos = null;
      baos = new ByteArrayOutputStream();

      byte[] buffer = new byte[1024];
      int length;

      try {
        while ((length = zis.read(buffer)) != -1)
          baos.write(buffer, 0, length);
      } finally {
        zis.close();
      }

      baos.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      JMSException je = new JMSException("failed to uncompress message");
      je.setLinkedException(e);
      throw je;
    }
  }
}
