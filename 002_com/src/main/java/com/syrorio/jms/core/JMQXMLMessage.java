package com.syrorio.jms.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The body is held either as text or as a DOM document. The setters keep only one of them, and the
 * other is built on first read and cached.
 */
public final class JMQXMLMessage extends JMQMessage implements com.syrorio.jms.api.JMQXMLMessage {

    private String _text;
    private Document _document;

    /**
     * constructor
     */
    public JMQXMLMessage() {

        super();
    }


    /**
     * constructor (internal use)
     */
    public JMQXMLMessage(byte[] buffer) {

        super(buffer);
    }


    /**
     * set text contents of message. Document contents are
     * cleared just in case.
     */
    public void setText(String string)
        throws JMSException {

        if (_readable)
            throw new MessageNotWriteableException("message not writable");

        // Without this, getDocument would keep returning the old tree instead of parsing the new
        // text.
        _document = null;
        _text = string;
    }


    /**
     * return text equivalent of XML message.
     */
    public String getText()
        throws JMSException {

        // The serialized text is cached, so later calls do not serialize again until a setter
        // clears it.
        if (_text == null && _document != null)
            doc2text();

        return _text;
    }


    /**
     * set document contents of message. Text contents
     * are cleared just in case.
     */
    public void setDocument(Document doc)
        throws JMSException {

        if (_readable)
            throw new MessageNotWriteableException("message not writable");

        // Without this, getText and writeBody would use the old text instead of the new document.
        _text = null;
        _document = doc;
    }


    /**
     * return document equivalent of XML message.
     */
    public Document getDocument()
        throws JMSException {

        if (_document == null && _text != null)
            text2doc();

        return _document;
    }


    /**
     * clear message body.
     */
    public void clearBody()
        throws JMSException {

        _text = null;
        _document = null;
        setWriteable();
    }


    /**
     * @return message type code, used internally to map message types.
     */
    public byte getMessageType() {

        return 7;
    }


    /**
     * write message body in internal format. Message body
     * is compressed if compression is enabled.
     */
    public void writeBody(JMQOutputStream buffer)
        throws JMSException {

        // The wire body is always text, so a message that has only a document is serialized first.
        if (_document != null && _text == null)
            doc2text();

        // The sender and receiver pick the encoding from this same property, so both sides must
        // see the same value.
        if (getBooleanProperty("JMS_jbmq_Compress") == true) {

            buffer.writeBytes(JMQTextMessage.compress(_text));
        }

        else {

            buffer.writeString(_text);
        }
    }


    /**
     * read message body in internal format. Message body
     * is decompressed if compression is enabled.
     */
    public void readBody(JMQInputStream buffer)
        throws JMSException {

        // Properties must already be read here, since the compression flag decides how the body is
        // decoded.
        if (getBooleanProperty("JMS_jbmq_Compress")) {

            _text = new String(decompress(buffer.readBytes()));
        }

        else {

            _text = buffer.readString();
        }

        _buffer = null;
    }


    /**
     * standard Object.toString method - returns basic information
     * about a message.
     */
    public String toString() {

        StringBuffer object = new StringBuffer();

        object.append("Novell exteNd Messaging Platform JMS XML message, props=");
        object.append(_properties.toString());

        if (_writeable)
            object.append(" (writeable)");
        else if (_readable)
            object.append(" (readable)");

        return object.toString();
    }


    /**
     * client-specific method - converts text to document.
     */
    private void text2doc()
        throws JMSException {

        DocumentBuilder builder = null;
        JMSException exp = null;

        try {

            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException exception) {

            exp = new JMSException("failed to instantiate DOM parser");
            exp.setLinkedException(exception);
            throw exp;
        }

        /* external entities are never resolved */
        builder.setEntityResolver(new EntityResolver() {
            // Every external entity, including a DTD, resolves to empty input, so parsing never
            // opens files or connections.
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        // The text is parsed as characters, so no charset conversion is involved.
        InputSource buffer = new InputSource(new StringReader(_text));

        try {

            _document = builder.parse(buffer);
        }
        catch (Exception exception) {

            exp = new JMSException("failed to parse text");
            exp.setLinkedException(exception);
            throw exp;
        }
    }


    /**
     * client-specific method - converts document to text.
     */
    private void doc2text()
        throws JMSException {

        try {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            OutputFormat format = new OutputFormat(_document);
            // The output is re-indented and wrapped, so text taken from a document differs in
            // layout from any text it was parsed from.
            format.setIndent(3);
            format.setLineWidth(60);

            XMLSerializer serializer = new XMLSerializer(buffer, format);
            serializer.asDOMSerializer();
            // Only the root element's subtree is serialized, so top-level nodes outside it are not
            // carried.
            serializer.serialize(_document.getDocumentElement());

            _text = new String(buffer.toByteArray(), format.getEncoding());
        }
        catch (Exception exception) {

            JMSException exp = new JMSException("failed to convert document to text");
            exp.setLinkedException(exception);
            throw exp;
        }
    }
}
