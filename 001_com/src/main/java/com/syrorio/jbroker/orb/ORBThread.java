/*
 * Thread type for ORB work that carries its own request buffer, a per-thread value table and a
 * cached context class loader. The static helpers let any code read or set the context loader:
 * they use the cached copy when the current thread is an ORBThread, and the platform's loader
 * otherwise.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.util.ClassUtil;

import org.omg.CORBA.NO_PERMISSION;

public class ORBThread extends Thread
{
    protected final Object _capability = null;
    protected final ThreadLocal _threadLocal;
    protected final byte[] _requestBuf;
    protected ClassLoader _contextClassLoader;
    protected boolean _reuseBuffer = true;

    protected ORBThread()
    {
        // Sized to the larger of the two limits so that one buffer fits either kind of message.
        this(new byte[Math.max(Constants.GIOP_BUFFER_SIZE, Constants.MOP_MAX_DATAGRAM_SIZE)]);
    }

    protected ORBThread(byte[] requestBuf)
    {
        this(requestBuf, 11);
    }

    protected ORBThread(byte[] requestBuf, int tableSize)
    {
        _requestBuf  = requestBuf;
        _threadLocal = new ThreadLocal(tableSize);
    }

    public ThreadLocal getThreadLocal(Object weakKey) throws NO_PERMISSION
    {
        // This is an identity comparison. Since _capability is final and null, only a null
        // argument returns the table, and any other object gets NO_PERMISSION.
        if (weakKey != _capability)
        {
            throw new NO_PERMISSION();
        }
        return _threadLocal;
    }

    public static ClassLoader getORBContextClassLoader()
    {
        Thread currentThread = Thread.currentThread();
        // On an ORBThread this returns the cached field, which stays null until
        // setORBContextClassLoader runs on that thread.
        return (currentThread instanceof ORBThread) ? ((ORBThread) currentThread)._contextClassLoader : ClassUtil.getContextClassLoader();
    }

    public static void setORBContextClassLoader(ClassLoader classLoader)
    {
        Thread currentThread = Thread.currentThread();
        // Both the Thread's own loader and the cached field are set, which keeps the two lookups
        // in step.
        currentThread.setContextClassLoader(classLoader);
        if (currentThread instanceof ORBThread)
        {
            ((ORBThread) currentThread)._contextClassLoader = classLoader;
        }
    }

    public void setReuseBuffer(boolean reuseBuffer)
    {
        _reuseBuffer = reuseBuffer;
    }
}
