package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Interface definition: HeartBeat.
 */

public interface HeartBeat
        extends org.omg.CORBA.Object, IDLEntity, HeartBeatOperations {
}
