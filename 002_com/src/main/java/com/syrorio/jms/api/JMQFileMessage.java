package com.syrorio.jms.api;

import java.io.File;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * A BytesMessage carrying one or more files. getFile, save and getName act on the first attached
 * file, while getFiles returns one byte array per file in attachment order.
 */
public interface JMQFileMessage extends BytesMessage {

    /**
     * Attach a file to this file message.
     *
     * @param file the file object to be attached
     */

    void setFile(File file) throws JMSException;

    /**
     * Attach a file to this file message.
     *
     * @param fileName the name of the file to be attached
     */

    void setFile(String fileName) throws JMSException;


    /**
     * Attach multiple files to this file message.
     *
     * @param files Array of file objects to be attached
     */

    void setFiles(File[] files) throws JMSException;

    /**
     * Attach multiple files to this file message.
     *
     * @param fileNames Array of fileName of file to be attached
     */

    void setFiles(String[] fileNames) throws JMSException;


    /** Return the file currently attached to this message.
     *
     * @return the array of bytes containing the first file.
     */


    byte[] getFile() throws JMSException;

    /**
     * Save the first file object to the passed file name.
     *
     * @param filename filename to save the first file object.
     */

    void save(File filename) throws JMSException;


    /**
     * Save the first file object to the passed file name.
     *
     * @param filename filename to save the first file object.
     */

    void save(String filename) throws JMSException;

    /** Return the files currently attached to this message.
     *
     * @return one array of bytes per attached file.
     */


    byte[][]  getFiles() throws JMSException;


    /**
     * Get the File object's name. 
     * @return the object's name
     */

    String getName() throws JMSException;


}
