package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.CodeSetContext;
import com.syrorio.jbroker.GIOP.RequestHeader;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Tells the server the code sets this ORB uses (ISO 8859-1 for char, UTF-16
 * for wchar) by adding the code sets service context to each request.
 * The server removes it when it reads the request.
 */
public class CodeSetInterceptor implements PreRequestInterceptor
{
    public CodeSetInterceptor()
    {
    }

    public void interceptPreRequest(RequestHeader header, boolean remote, ObjectImpl target)
    {
        header.addServiceContext(CodeSetContext.JBROKER_CODESET_CONTEXT);
    }
}
