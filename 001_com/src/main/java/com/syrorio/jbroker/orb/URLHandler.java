package com.syrorio.jbroker.orb;

/**
 * Handles object URLs of one protocol, which getProtocol names. handleURL may throw any exception.
 */
public interface URLHandler
{


  /** 
   * get the protocol for this handler.
   *
   * @return protocol name
   */
  public String getProtocol();

  /** 
   * handle a url passed in, returing a CORBA object
   *
   * @param url url to handle
   * @param orb the ORB to use
   * @return CORBA Object named by @param url
   * @exception Exception if the url cannot be handled
   */
  public org.omg.CORBA.Object handleURL(String url, ORB orb)
                          throws Exception;
}
