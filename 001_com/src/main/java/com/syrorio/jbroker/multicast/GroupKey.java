package com.syrorio.jbroker.multicast;

/**
 * Key of the adapter's group table: the object key of a group, compared by
 * content, so the key of an incoming request finds the servants exported
 * under an equal key.
 */
final class GroupKey
{
    private final byte[] _key;
    private final int _hashCode;

    GroupKey (byte[] key) {
	_key = key;

	int h = 0;
	for (int i = 0; i < key.length; i++)
	    h = 31 * h + key[i];
	_hashCode = h;
    }

    public int hashCode() {
	return _hashCode;
    }

    public boolean equals (Object obj) {
	if (this == obj)
	    return true;
	if (!(obj instanceof GroupKey))
	    return false;

	final byte[] key = ((GroupKey) obj)._key;
	if (key.length != _key.length)
	    return false;
	for (int i = 0; i < key.length; i++)
	    if (key[i] != _key[i])
		return false;
	return true;
    }
}
