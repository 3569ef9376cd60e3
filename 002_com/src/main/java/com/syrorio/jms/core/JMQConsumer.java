/*
 * Contract for consumers: numbered, fed message batches, tied to connections.
 */
package com.syrorio.jms.core;

public interface JMQConsumer {
  public long getNumber();

  public void receiveMessages(JMQMessage[] hMsgs);

  public JMQConnection getConnection();
}
