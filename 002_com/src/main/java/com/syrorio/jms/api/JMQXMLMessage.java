package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.w3c.dom.Document;

/**
 * Specialized JMS text Message for XML.
 */

public interface JMQXMLMessage extends TextMessage {

  /**
   * Sets the message payload as a string of XML.
   */
     void setText(String string)
          throws JMSException;
     
  /**
   * Returns the message payload as a string of XML.
   */
     String getText()
          throws JMSException;
          
  /**
   * Returns the message payload as a DOM Document.
   */    
	Document getDocument() throws JMSException;
	
  /**
   * Sets the message payload as a DOM Document.
   */       
	void setDocument(Document msg) throws JMSException; 	

}
