/*
 * Maps integer quality-of-service ids to QualityOfService objects in an int-keyed hashtable, with
 * fixed ids for each kind and id 0 reserved for the default.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.util.Hashtable;

public final class QosRegistry extends Hashtable
{
    public static final int DEFAULT_QOS = 0;

    public static final int TRANSIENT_RMI_QOS   = 1;
    public static final int TRANSIENT_POA_QOS   = 2;
    public static final int PERSISTENT_POA_QOS  = 3;
    public static final int TRANSIENT_IDL_QOS   = 4;
    public static final int MULTICAST_QOS       = 5;
    public static final int VALUE_WRAPPER_QOS   = 6;

    private QualityOfService _defaultQos;

    public QosRegistry()
    {
        super();
    }

    public QosRegistry(int capacity)
    {
        super(capacity);
    }

    public void putQos(int qosId, QualityOfService val)
    {
        super.put(qosId, val);
    }

    public QualityOfService getQos(int qosId)
    {
        return (QualityOfService) super.get(qosId);
    }

    /**
     * Stores the default both in a field and under key 0, so getQos(DEFAULT_QOS) and getDefaultQos
     * agree. putQos(DEFAULT_QOS, x) updates only the table, not the field.
     */
    public void setDefaultQos(QualityOfService val)
    {
        _defaultQos = val;
        put(DEFAULT_QOS, _defaultQos);
    }

    public QualityOfService getDefaultQos()
    {
        return _defaultQos;
    }
}
