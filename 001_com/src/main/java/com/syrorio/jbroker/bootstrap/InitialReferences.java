package com.syrorio.jbroker.bootstrap;

/**
 * The constants used for interoperable names are described here.
 * The client application uses these constants to resolve initial references
 * using resolve_initial_references() call on the ORB.
 */

public interface InitialReferences extends com.syrorio.jbroker.api.bootstrap.InitialReferences {	
      
	/**
	* Initial reference service.
	*/
 	public static final String INITIALREFS_SERVICE = "InitialReferencesService";
 
	/**
	* Security current.
	*/
 	public static final String SECURITY_CURRENT  = "SecurityCurrent";
 
	/**
	* Administer system 
	* Role: Retrieve the initial reference for the POACurrent
	*/
 	public static final String POA_CURRENT  = "POACurrent";

	/**
	* Administer system 
	* Role: Retrieve the initial reference for the RootPOA.
	*/
 	public static final String ROOT_POA  = "RootPOA";

	/**
	* Authenticator service - Role:Retrieve the initial reference for the initial security token authenticator.
	*/
 	public static final String AUTHENTICATOR  = "Authenticator";

	/**
	 * These strings are the keys under which references are bound and resolved. Changing a value
	 * changes the name clients must pass to resolve_initial_references().
	 */
	public static final String TRANSACTION_CURRENT  = "TransactionCurrent";
 	public static final String TSIDENTIFICATION  = "TSIdentification";
 	public static final String NAMESERVICE_FACTORY  = "NameServiceFactory";
 
	/**
	* Multicast service - Role:Retrieve the initial reference for the multicast resolver.
	*/
 	public static final String MULTICAST_CURRENT  = "MulticastCurrent";

	/**
	* Session Service - Role:Retrieve the initial reference for the Session service.
	*/
	public static final String SESSION_CURRENT  = "SessionCurrent";

	/**
	* Context Service - Role:Retrieve the initial reference for the context service.
	*/
	public static final String CONTEXT_CURRENT  = "ContextCurrent";

	/**
	* CERTIFICATE_MANAGER - Role:Retrieve the initial reference for the security CertificationManager..
	*/
	public static final String CERTIFICATE_MANAGER  = "CertificateManager";
	public static final String GATEWAY  = "Gateway";
	public static final String DYNANYFACTORY  = "DynAnyFactory";
	public static final String ORB_POLICY_MANAGER  = "ORBPolicyManager";
  
	/**
	* POLICY_CURRENT - Role:Retrieve the initial reference for the PolicyCurrent
	*/
	public static final String POLICY_CURRENT  = "PolicyCurrent";

	/**
	 * Names without a leading '$' are kept in the public table and show up in list(). Names
	 * starting with '$' are kept private and are never listed.
	 */
	public static final String ACTIVATION_SYSTEM  = "ActivationSystem";
	public static final String NAME_SERVICE  = "NameService";
	public static final String TRADING_SERVICE  = "TradingService";                               
	public static final String INTERFACE_REPOSITORY  = "InterfaceRepository";    
	public static final String JBROKER_ADMIN  = "jBrokerAdmin";

	/**
	* Table lookup Service
	*/
	public static final String $INS_REGISTRY  = "$Registry";

	/**
	* Activator Service
	*/
	public static final String $ACTIVATOR  = "$Activator";

	/**
	* Activation Monitor Service
	*/
	public static final String $ACTIVATION_MONITOR  = "$ActivationMonitor";

	/**
	* POANames table lookup Service
	*/
	public static final String $POA_NAMES_REGISTRY  = "$POANamesRegistry";

	/**
	* POAIds table lookup Service.
	*/
	public static final String $POA_IDS_REGISTRY  = "$POAIdsRegistry";

	/**
	* Authenticator service lookup.
	*/
	public static final String $AUTHENTICATOR  = "$Authenticator";

	/**
	* Gateway factory lookup.
	*/
	public static final String $GATEWAY_FACTORY = "$GatewayFactory";
}
