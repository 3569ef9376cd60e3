package com.syrorio.jms.core;

import com.syrorio.jms.Constants;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * Novell exteNd Messaging Platform JMS ConnectionMetaData.
 * <p>
 * The ConnectionMetaData interface provides information describing the JMS Connection object. This
 * interface is intended to be used by administrative tools and is not meant to be directly used by
 * JMS clients.
 */

public class JMQConnectionMetaData implements ConnectionMetaData, Serializable, Constants {

    private static final String JMSX_GROUPID = "JMSXGroupID",
            JMSX_GROUPSEQ = "JMSXGroupSeq",
            JMSX_DELIVERYCOUNT = "JMSXDeliveryCount",
            JMSX_TXNID = "JMSXProducerTXID",
            JMSX_POTXNID = "JMSXConsumerTXID";

    /**
     * Only the keys matter; the empty-string values are placeholders in the table.
     */
    private static final Hashtable _jmsxProperties;

    static {
        // Holds the five supported JMSX names. Hashtable enumeration order need not match the
        // insertion order.
        _jmsxProperties = new Hashtable(5);
        _jmsxProperties.put(JMSX_GROUPID, "");
        _jmsxProperties.put(JMSX_GROUPSEQ, "");
        _jmsxProperties.put(JMSX_DELIVERYCOUNT, "");
        _jmsxProperties.put(JMSX_TXNID, "");
        _jmsxProperties.put(JMSX_POTXNID, "");
    } // _jmsxProperties

    public JMQConnectionMetaData() {
    } // JMQConnectionMetaData()

    /**
     * Gets the JMS API version. Returns the string constant "1.1".
     * 
     * @return the JMS API version
     */
    public String getJMSVersion() throws JMSException {
        // Reports JMS 1.1, which must agree with the major and minor numbers 1 and 1 below.
        return "1.1";
    } // getJMSVersion()

    /**
     * Gets the JMS API major version number. Returns 1 for this release.
     * 
     * @return the JMS API major version
     */
    public int getJMSMajorVersion() throws JMSException {
        return 1;
    } // getJMSMajorVersion()

    /**
     * Gets the JMS API minor version number. Returns 1 for this release.
     * 
     * @return the JMS API minor version
     */
    public int getJMSMinorVersion() throws JMSException {
        return 1;
    } // getJMSMinorVersion()

    /**
     * Gets the JMS provider name. Returns the string "Novell exteNd Messaging Platform".
     * 
     * @return the JMS provider name
     */
    public String getJMSProviderName() throws JMSException {
        return "Novell exteNd Messaging Platform";
    } // getJMSProviderName()

    /**
     * Gets the JMS provider version.
     * 
     * @return the JMS provider version
     */
    public String getProviderVersion() throws JMSException {
        // Provider version string, kept consistent with major 5 and minor 1.
        return "5.1";
    } // getProviderVersion()

    /**
     * Gets the JMS provider major version.
     * 
     * @return the JMS provider major version number
     */
    public int getProviderMajorVersion() throws JMSException {
        return 5;
    } // getProviderMajorVersion()

    /**
     * Gets the JMS provider minor version.
     * 
     * @return the JMS provider minor version number
     */
    public int getProviderMinorVersion() throws JMSException {
        return 1;
    } // getProviderMinorVersion()

    /**
     * Gets an enumeration of JMSX property names that are supported by the Novell exteNd Messaging
     * Platform JMS.
     * 
     * @return an enumeration of JMSX property names that are supported by the Novell exteNd
     *         Messaging Platform JMS.
     */

    public Enumeration getJMSXPropertyNames() throws JMSException {
        // Returns the name keys only; the enumeration order is whatever Hashtable gives.
        return _jmsxProperties.keys();
    } // getJMSXPropertyNames()

    public String toString() {
        return "Novell exteNd Messaging Platform JMS connection meta data";
    } // toString()

} // end of class JMQConnectionMetaData
