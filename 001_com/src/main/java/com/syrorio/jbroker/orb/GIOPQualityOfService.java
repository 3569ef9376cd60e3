package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.interceptor.LocateInterceptor;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;

/**
 * QOS for a GIOP delegate. Simply holds the configured interceptors.
 *
 */
public class GIOPQualityOfService extends QualityOfService {
    private final LocateInterceptor _locator;
    private final PreRequestInterceptor[] _preReq;
    private final PostRequestInterceptor[] _postReq;
    private final PreReplyInterceptor[] _preRep;
    private final PostReplyInterceptor[] _postRep;
    
    static Class giopDelegateImplClass;

    /**
    * List of interceptor instances to use for this delegate. Note
    * that the arrays are not copied.
    * <p>
    * @param locator Interceptor used to locate the IOR before requests are sent
    * @param preRequest Array of interceptors run before a request is marshalled
    * @param postRequest Array of interceptors run after the reply to a request
    *                    has been received
    * @param preReply Array of pre-reply interceptors
    * @param postReply Array of post-reply interceptors
    */
    public GIOPQualityOfService(LocateInterceptor locator,
                                PreRequestInterceptor[] preRequest,
                                PostRequestInterceptor[] postRequest,
                                PreReplyInterceptor[] preReply,
                                PostReplyInterceptor[] postReply) {
        this( giopDelegateImplClass == null 
                ? (giopDelegateImplClass = loadClass( "com.syrorio.jbroker.orb.GIOPDelegateImpl") ) 
                : giopDelegateImplClass,
                locator, 
                preRequest, 
                postRequest, 
                preReply, 
                postReply);
    }
    
    public GIOPQualityOfService(Class giopDelegateImplClass, 
                                LocateInterceptor locator,
                                PreRequestInterceptor[] preRequest,
                                PostRequestInterceptor[] postRequest,
                                PreReplyInterceptor[] preReply,
                                PostReplyInterceptor[] postReply) {
                                    super(giopDelegateImplClass);
        _locator= locator;
        _preReq= preRequest;
        _postReq= postRequest;
        _preRep= preReply;
        _postRep= postReply;
    }

    public final LocateInterceptor locateInterceptor() {
        return _locator;
    }

    public final PreRequestInterceptor[] preRequestInterceptors() {
        return _preReq;
    }

    public final PostRequestInterceptor[] postRequestInterceptors() {
        return _postReq;
    }

    public final PreReplyInterceptor[] preReplyInterceptors() {
        return _preRep;
    }

    public final PostReplyInterceptor[] postReplyInterceptors() {
        return _postRep;
    }
    
    static Class loadClass(String clsName){
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException ignore) {
            throw new NoClassDefFoundError( ignore.getMessage() );
        }
    }
}
