/*
 * A Hashtable key over an object key byte array that ignores the first OBJECT_ID_OFFSET bytes.
 * Equality, hash and text all use only the bytes from that offset on, and ActiveObjectMapImpl
 * files servants under it.
 */
package com.syrorio.jbroker.POA;

final class Key
{
  final static int OBJECT_ID_OFFSET = 16;

  byte[] _objKey;
  int    _hashCode;
  String _toString;

  Key( byte[] objKey )
  {
    objectKey( objKey );
  }

  public byte[] objectKey()
  {
    return _objKey;
  }

  /**
   * Replacing the array clears both cached values, so they are rebuilt from the new bytes.
   */
  public void objectKey( byte[] objKey )
  {
    _hashCode = 0;
    _toString = null;
    _objKey   = objKey;
  }

  public String toString()
  {
    if ( _toString == null )
    {
      synchronized ( this )
      {
        if ( _toString == null )
        {
          String buffer = "";

          for ( int i = OBJECT_ID_OFFSET; i < _objKey.length; i++ )
          {
            byte b = _objKey[i];

            int hi = ( b & 0xf0 ) >>> 4;
            int lo = ( b & 0x0f ) >>> 0;

            buffer += Integer.toHexString( hi );
            buffer += Integer.toHexString( lo );
          }

          _toString = buffer;
        }
      }
    }

    return _toString;
  }

  public boolean equals( Object key )
  {
    if ( key instanceof Key )
    {
      Key oKey = (Key)key;
      // Arrays of different length never match. With equal lengths of 16 bytes or fewer the loop
      // never runs, so any two such keys are equal.
      if ( oKey._objKey.length == _objKey.length )
      {
        boolean eq = true;

        for ( int i = OBJECT_ID_OFFSET; i < _objKey.length; i++ )
          if ( oKey._objKey[i] != _objKey[i] )
          {
            eq = false;
            break;
          }

        return eq;
      }
    }

    return false;
  }

  public int hashCode()
  {
    if ( _hashCode == 0 )
    {
      synchronized ( this )
      {
        if ( _hashCode == 0 )
        {
          int h = 0;

          for ( int i = OBJECT_ID_OFFSET; i < _objKey.length; i++ )
          {
            // Bytes are added as signed values, so {0x01, 0xFF} gives 1 + (-1) = 0. A zero sum
            // leaves the cache looking unset, so it is recomputed on every call.
            h += _objKey[i];
          }

          _hashCode = h;
        }
      }
    }

    return _hashCode;
  }
}
