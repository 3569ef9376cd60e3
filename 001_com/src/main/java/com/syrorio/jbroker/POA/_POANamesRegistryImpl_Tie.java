/*
 * Server-side RMI-IIOP tie for the POA names registry. _invoke maps the operation name to a case
 * number, unmarshals the arguments, forwards the call to the target given by setTarget and
 * marshals the reply. thisObject lazily builds a stub sharing this tie's delegate; deactivate
 * disconnects the tie and drops that stub. setTarget must come before any request, since every
 * operation goes to _target.
 */
package com.syrorio.jbroker.POA;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

public class _POANamesRegistryImpl_Tie extends Stub
     implements Tie, POANamesRegistry
{

    private ObjectImpl _thisObject;
    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.POA.POANamesRegistry:0000000000000000"
    };

    private POANamesRegistryImpl _target;

    /**
     * Shared by all ties; maps each operation name to the case number switched on in _invoke.
     */
    private static Map _mtable = new HashMap();
    static {
        _mtable.put("getName", new Integer(0));
        _mtable.put("putName", new Integer(1));
    }

    public _POANamesRegistryImpl_Tie()
    {
    }

    public synchronized org.omg.CORBA.Object thisObject()
    {
        if (_thisObject == null) {
            try {
                _thisObject =
                    (ObjectImpl)Class.forName("com.syrorio.jbroker.POA._POANamesRegistry_Stub").newInstance();
                try {
                    // BAD_OPERATION is ignored, leaving the stub without a delegate, as when the
                    // tie has none yet.
                    _thisObject._set_delegate(this._get_delegate());
                } catch (BAD_OPERATION ex) {}
            } catch (Exception ex) {
                // Any reflection failure, such as the stub class not being found, surfaces as a
                // RuntimeException.
                throw new RuntimeException("unable to create stub");
            }
        }
        return _thisObject;
    }

    public ORB orb()
    {
        return _orb();
    }

    public void orb(ORB orb)
    {
        orb.connect(this);
    }

    public String[] _ids()
    {
        return __ids;
    }

    public synchronized void deactivate()
    {
        _orb().disconnect(this);
        // Dropping the cached stub makes the next thisObject call build a fresh one.
        _thisObject = null;
    }

    public void setTarget(Remote target)
    {
        // The cast throws ClassCastException for any Remote that is not a POANamesRegistryImpl.
        _target = (POANamesRegistryImpl)target;
    }

    public Remote getTarget()
    {
        return _target;
    }

    public OutputStream _invoke(
        String method,
        InputStream _input,
        ResponseHandler handler)
    {
        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)_input;
        org.omg.CORBA_2_3.portable.OutputStream out = null;
        try {
            Integer opId = (Integer)_mtable.get(method);
            // An unknown name raises BAD_OPERATION, which the SystemException handler below
            // rethrows unchanged.
            if (opId == null)
                throw new BAD_OPERATION(method);
            switch (opId.intValue()) {
                case 0: // getName
                    int p1 = in.read_long();
                    String[] retval = _target.getName(p1);
                    out = (org.omg.CORBA_2_3.portable.OutputStream)handler.createReply();
                    // The array is written as a value type, with its Class looked up once and
                    // cached in stringArrayClass.
                    out.write_value(retval,((stringArrayClass == null)?(stringArrayClass=class$("[Ljava.lang.String;")):stringArrayClass));
                    break;
                case 1: // putName
                    int p2 = in.read_long();
                    String[] p3 = (String[])in.read_value(((stringArrayClass == null)?(stringArrayClass=class$("[Ljava.lang.String;")):stringArrayClass));
                    _target.putName(p2, p3);
                    // putName returns nothing, so the reply is created but carries no body.
                    out = (org.omg.CORBA_2_3.portable.OutputStream)handler.createReply();
                    break;
            }
        } catch (SystemException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Anything else the target throws, checked or not, reaches the client as
            // UnknownException wrapping the original.
            throw new UnknownException(ex);
        }
        return out;
    }

    // type-specific methods

    public String[] getName(int p1) throws RemoteException
    {
        return _target.getName(p1);
    }

    public void putName(int p1, String[] p2) throws RemoteException
    {
        _target.putName(p1, p2);
    }


   static Class class$(String className)
   {
      try {
         // A missing class becomes NoClassDefFoundError, an unchecked error, so callers need no
         // handler.
         return Class.forName(className);
      } catch(ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
   private static Class stringArrayClass;
}
