/*
 * Plain IDL struct value with two fields, name and clientId, which SubscriberInfoHelper marshals
 * as two wide strings.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

public final class SubscriberInfo implements IDLEntity
{
    public String name;
    public String clientId;
    
    public SubscriberInfo() {
    }
    
    public SubscriberInfo(final String name, final String clientId) {
        this.name = name;
        this.clientId = clientId;
    }
}
