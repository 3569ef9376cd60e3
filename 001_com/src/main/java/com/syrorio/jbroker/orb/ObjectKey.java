/*
 * Reads and writes the fixed 12-byte prefix at the front of object keys this ORB creates: a 4-byte
 * magic number, a 2-byte quality-of-service id, a 2-byte adapter id and a 4-byte server id, all
 * big-endian. The generic setInt/getInt, setShort/getShort and setLong/getLong helpers do the byte
 * packing, and ObjectTable also uses them to store values at other offsets. The remaining checks
 * classify a key as made here, as the INS bootstrap key, or as foreign.
 */
package com.syrorio.jbroker.orb;

public class ObjectKey
{
    /**
     * Byte offsets of each prefix field; PREFIX_END is the first byte after the prefix.
     */
    public static final int MAGIC_OFFSET      = 0;
    public static final int QOS_OFFSET        = 4;
    public static final int ADAPTER_OFFSET    = 6;
    public static final int SERVERID_OFFSET   = 8;
    public static final int PREFIX_END        = 12;

    public static final int MAGICLEN          = 4;
    public static final int MY_MAGIC          = 0x4A424B52; // "JBKR" in ASCII
    public static final int INS_MAGIC         = 0x494e4954; // "INIT" in ASCII

    // INIT
    public static final byte[] INS_OBJECT_KEY = {73, 78, 73, 84};

    // Write magic, qos, adaptorId and serverId prefix into the key
    public static final void setPrefix(byte[] objectKey, int qos, int adaptorId, int serverId)
    {
        setPrefix(objectKey, MY_MAGIC, qos, adaptorId, serverId);
    }

    // Write magic, qos, adaptorId and serverId prefix into the key
    public static final void setPrefix(byte[] objectKey, int magic, int qos, int adaptorId, int serverId)
    {
        // There is no bounds check, so objectKey needs at least PREFIX_END bytes or an
        // ArrayIndexOutOfBoundsException is thrown.
        setInt  (objectKey, MAGIC_OFFSET,    magic);
        setShort(objectKey, QOS_OFFSET,      qos);
        setShort(objectKey, ADAPTER_OFFSET,  adaptorId);
        setInt  (objectKey, SERVERID_OFFSET, serverId);
    }

    // Return false if not our object key or not one  whose  adaptor,
    // server, and qos values are as specified.
    public static final boolean validPrefix(byte[] objectKey, int qos, int adaptorId, int serverId)
    {
        boolean success = false;
        // This requires strictly more than PREFIX_END bytes, so a key holding only the 12-byte
        // prefix is rejected. Null keys also return false.
        if (objectKey != null && objectKey.length > PREFIX_END)
        {
            // All four fields must match. The magic test comes first, so keys written with
            // INS_MAGIC or any other magic fail at once.
            success = (getInt(objectKey, MAGIC_OFFSET) == MY_MAGIC &&
                       getShort(objectKey, QOS_OFFSET)        == (short)qos &&
                       getShort(objectKey, ADAPTER_OFFSET)    == (short)adaptorId &&
                       getInt(objectKey, SERVERID_OFFSET)     == serverId);
        }

        return success;
    }

    public static final void setINSMagic(byte[] objectKey)
    {
        setInt(objectKey, MAGIC_OFFSET, INS_MAGIC);
    }

    public static final void setMagic(byte[] objectKey)
    {
        setInt(objectKey, MAGIC_OFFSET, MY_MAGIC);
    }

    public static final int getMagic(byte[] objectKey)
    {
        return getInt(objectKey, MAGIC_OFFSET);
    }

    public static final void setQosId(byte[] objectKey, int qos)
    {
        setShort(objectKey, QOS_OFFSET, qos);
    }

    public static final int getQosId(byte[] objectKey)
    {
        return getShort(objectKey, QOS_OFFSET);
    }

    public static final void setAdapterId(byte[] objectKey, int adaptorId)
    {
        setShort(objectKey, ADAPTER_OFFSET, adaptorId);
    }

    public static final int getAdapterId(byte[] objectKey)
    {
        return getShort(objectKey, ADAPTER_OFFSET);
    }

    public static final void setServerId(byte[] objectKey, int serverId)
    {
        setInt(objectKey, SERVERID_OFFSET, serverId);
    }

    public static final int getServerId(byte[] objectKey)
    {
        return getInt(objectKey, SERVERID_OFFSET);
    }

    public static final void setLong(byte[] buf, int offset, long l)
    {
        // Big-endian: the most significant byte goes first, so 0x0102030405060708L becomes bytes
        // 01 02 03 04 05 06 07 08.
        buf[offset++] = (byte)(0xFF & (l >> 56));
        buf[offset++] = (byte)(0xFF & (l >> 48));
        buf[offset++] = (byte)(0xFF & (l >> 40));
        buf[offset++] = (byte)(0xFF & (l >> 32));
        buf[offset++] = (byte)(0xFF & (l >> 24));
        buf[offset++] = (byte)(0xFF & (l >> 16));
        buf[offset++] = (byte)(0xFF & (l >> 8));
        buf[offset++] = (byte)(0xFF &  l);
    }

    public static final long getLong(byte[] buf, int offset)
    {
        // The low half is masked with 0xFFFFFFFFL because widening a negative int fills bits 32 to
        // 63 with ones. Without the mask, a low int of -1 would turn the whole result into -1.
        return ((long)(getInt(buf, offset)) << 32) |
            ((long)(getInt(buf, offset + 4)) & 0xFFFFFFFFL);
    }

    public static final void setInt(byte[] buf, int offset, int i)
    {
        // Big-endian, so setInt(buf, 0, 0x01020304) stores 01, 02, 03, 04 in buf[0] to buf[3].
        buf[offset++] = (byte)((i >> 24) & 0xFF);
        buf[offset++] = (byte)((i >> 16) & 0xFF);
        buf[offset++] = (byte)((i >> 8)  & 0xFF);
        buf[offset++] = (byte)( i        & 0xFF);
    }

    public static final int getInt(byte[] buf, int offset)
    {
        // Each shifted byte is masked because Java bytes are signed. A byte of 0xFF promotes to
        // -1, and without the mask its sign bits would overwrite the higher bytes.
        return (buf[offset++] << 24) & 0xFF000000 |
            (buf[offset++] << 16) & 0x00FF0000 |
            (buf[offset++] << 8)  & 0x0000FF00 |
            (buf[offset++])       & 0x000000FF;
    }

    public static final void setShort(byte[] buf, int offset, int s)
    {
        // Only the low 16 bits of s are written and higher bits are dropped, so 0x12345 stores 23
        // 45.
        buf[offset++] = (byte)((s >> 8) & 0xFF);
        buf[offset++] = (byte)( s       & 0xFF);
    }

    public static final int getShort(byte[] buf, int offset)
    {
        // The result is unsigned, 0 to 65535, because the high byte is masked after shifting;
        // bytes FF FF give 65535, not -1.
        return (((buf[offset++] << 8) & 0xFF00) |
                (buf[offset++] & 0xFF));
    }

    public static final boolean isForeign(byte[] objectKey)
    {
        boolean success = true;
        // A key shorter than MAGICLEN cannot hold a magic number, so it counts as foreign.
        if (objectKey.length >= MAGICLEN)
        {
            success = false;
            int magic = getMagic(objectKey);
            // Keys starting with either this ORB's magic or INS_MAGIC are not foreign.
            if (magic != INS_MAGIC && magic != MY_MAGIC)
            {
                success = true;
            }
        }
        return success;
    }

    public static final boolean isBootstrapKey(byte[] key)
    {
        boolean success = false;

        // This matches only keys of exactly INS_OBJECT_KEY's length with identical bytes. A longer
        // key with the same first four bytes returns false.
        if (key.length == INS_OBJECT_KEY.length)
        {
            success = true;
            for (int i=0; i < INS_OBJECT_KEY.length; i++)
            {
                if (key[i] != INS_OBJECT_KEY[i])
                {
                    return false;
                }
            }
        }
        return success;
    }
}
