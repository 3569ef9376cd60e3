/*
 * Wraps a local servant together with its optional Tie and the class loader to use for calls on
 * it. The loader is fixed once, at construction. On post-1.1 VMs a ClassLoaderProvider servant
 * supplies its own loader and other servants get the loader returned by
 * ClassUtil.getContextClassLoader. Older VMs use the loader of the servant's own class. preInvoke
 * and postInvoke do nothing here.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

import javax.rmi.CORBA.Tie;

public class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    protected Tie _tie;

    protected ClassLoader _servantCL;

    public ServantObject() {}

    private static final boolean _isJava2 = JavaVMUtil.isPost11();

    public ServantObject(Object servant, Tie tie)
    {
        _tie = tie;
        this.servant = servant; // public member of super
        computeContextClassLoader(servant);
    }

    public ServantObject(Object servant)
    {
        this.servant = servant; // public member of super
        // When the servant is itself a Tie, its target decides the loader rather than the Tie
        // class.
        computeContextClassLoader(servant instanceof Tie ? ((Tie)servant).getTarget() : servant);
    }

    private void computeContextClassLoader(Object theServant)
    {
        if (_isJava2)
        {
            _servantCL  = (theServant instanceof ClassLoaderProvider) ?
                                ((ClassLoaderProvider)theServant)._getContextClassLoader() :
                                ClassUtil.getContextClassLoader();
        }
        else
            _servantCL = theServant.getClass().getClassLoader();
    }


    public void preInvoke() {}

    public void postInvoke() {}

    public ClassLoader getClassLoader()
    {
        return _servantCL;
    }

    public Tie getTie()
    {
        return _tie;
    }
}
