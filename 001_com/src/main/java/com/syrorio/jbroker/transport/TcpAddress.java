package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.util.InetUtil;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A TCPAddress that also keeps the resolved InetAddress. Equality uses the IP address and port,
 * not the host string.
 */
public class TcpAddress extends TCPAddress implements Address, Serializable
{
// -------------------------------------------------------------------------
//    M E M B E R   V A R I A B L E S
// -------------------------------------------------------------------------

   protected final InetAddress _inetAddress;

   private final static boolean _debug = false;

// -------------------------------------------------------------------------
// Default Constructor
// -------------------------------------------------------------------------

   public TcpAddress(InetAddress address, int port)
   {
      // Set the parent class member variables
      // -------------------------------------------------------------------
      super(address.getHostAddress(), port);

      // Set member Variables
      // -------------------------------------------------------------------
      _inetAddress = address;
   }

   /**
    * The copy keeps the same InetAddress and port, but its host string becomes the dotted address,
    * not any name set with setHost.
    */
   public TcpAddress(TcpAddress address)
   {
      this(address._inetAddress, address._port);
   }

   public static TcpAddress getTcpAddress(TCPAddress tcpAddress)
   {
      // Return a newly constructed TcpAddress for the supplied TCPAddress
      // ------------------------------------------------------------------
      return (getTcpAddress(tcpAddress.getHost(), tcpAddress.getPort()));
   }

   /**
    * Returns null if clone throws.
    */
   public Address getCopy()
   {
      Address a = null;
      try {
         a = (Address)clone();
      }
      catch(Exception e) {
      }
      return a;
   }
   /**
    * The host is resolved once here and then stored as given, so getHost returns the caller's name
    * rather than the IP text.
    */
   public static TcpAddress getTcpAddress(String host, int port)
   {
      // Return a newly constructed TcpAddress for the supplied host/port
      // ------------------------------------------------------------------
      TcpAddress ta = new TcpAddress(InetUtil.getInetAddress(host), port);
      ta.setHost(host);
      return ta;
   }

   /**
    * Makes one address per host, all on the same port. An empty host array gives an empty result.
    */
   public static TcpAddress[] getTcpAddresses(String[] host, int port)
   {
      // Allocate an array to hold all of the TCP addresses
      // -------------------------------------------------------------------
      TcpAddress[] ta = new TcpAddress[host.length];

      // Loop through the supplied hosts and create the appropriate addresses
      // -------------------------------------------------------------------
      for (int i = 0 ; i < host.length ; i++)
         ta[i] = getTcpAddress(host[i], port);

      return (ta);
   }
   
   public static TcpAddress[] getTcpAddresses(TCPAddress[] tcpaddress)
   {
      TcpAddress[] ta = new TcpAddress[tcpaddress.length];
   
      // Loop through the supplied addresses, creating more TCP Addresses
      // -------------------------------------------------------------------
      for (int i = 0 ; i < ta.length ; i++)
         ta[i] = getTcpAddress(tcpaddress[i]);
   
      return (ta);
   }

// -------------------------------------------------------------------------
// 
// -------------------------------------------------------------------------

   public final InetAddress getInetAddress()
   {
      return _inetAddress;
   }

// -------------------------------------------------------------------------
// Address Interface Implementation
// -------------------------------------------------------------------------

   public int addressType()
   {
      // Address Type for TCP/IP Addresses is equal to 0 (zero)
      // -------------------------------------------------------------------
      return 0;
   }

   public String getHostName()
   {
      String hostName = null;

      // Try to get the hostname for this tcp address
      // ------------------------------------------------------------------
      try
      {
         // Try to get the hostname
         // ------------------------------------------------------------------
         hostName = _inetAddress.getHostName();

         // If for some reason the hostname couldn't be determined, default 
         // to the local hostname
         // -------------------------------------------------------------------
         if (hostName.equals("0.0.0.0") == true)
            hostName = InetAddress.getLocalHost().getHostName();
      }

      catch (Exception e)
      {
      }

      return hostName;
   }

   public String getHostAddress()
   {
      return _inetAddress.getHostAddress();
   }

// -------------------------------------------------------------------------
// Object Overrides
// -------------------------------------------------------------------------

   public boolean equals(Object o)
   {
      // Only a TcpAddress can match; an object of any other type gives false.
      try
      {
         // Cast the supplied object to a TCP Address
         // -------------------------------------------------------------------
         TcpAddress tcpAddress = (TcpAddress) o;

         // Addresses are equal when type, port and IP address all match
         // -------------------------------------------------------------------
         if (tcpAddress != null && addressType() == tcpAddress.addressType())
            return ((_port == tcpAddress._port) && (_inetAddress.equals(tcpAddress._inetAddress)));

         else
            return (false);
      }
      catch (ClassCastException e)
      {
      }

      return (false);
   }
}
