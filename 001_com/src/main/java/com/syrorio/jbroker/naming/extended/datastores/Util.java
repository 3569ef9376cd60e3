/*
 * Packs the last oidSize bytes of objectId into a long, big-endian, each byte unsigned.
 */
package com.syrorio.jbroker.naming.extended.datastores;

class Util
{
   static long getOid (byte [] objectId, int oidSize)
   {
      long oid = 0;

      for (int i = objectId.length - oidSize; i < objectId.length; i++)
         oid = (oid << 8) | ((long)objectId[i] & 0xFF );

      return oid;
   }
}
