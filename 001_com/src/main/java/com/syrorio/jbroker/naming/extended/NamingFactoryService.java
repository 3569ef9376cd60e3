package com.syrorio.jbroker.naming.extended;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;

/**
 * Class which is instantiated when starting a factory for extended naming service.
 * An instance is created and the NameServiceFactoryImpl is published for named look up.
 * @see NameServiceFactoryImpl
 */    

public class NamingFactoryService extends ORBService {
    public NamingFactoryService(ORB orb) {
        super(orb, "NamingFactoryService");
        
        // The factory is published under "NameServiceFactory" and shares this service's ORB.
        publishObject("NameServiceFactory", new NameServiceFactoryImpl(orb));
    }
}
