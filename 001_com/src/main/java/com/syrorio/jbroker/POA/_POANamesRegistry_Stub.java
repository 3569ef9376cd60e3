/*
 * Client-side RMI-IIOP stub for the POA names registry. Each method first tries a colocated call:
 * when Util.isLocal holds and _servant_preinvoke yields a servant, it calls that servant directly
 * with copied data, always followed by _servant_postinvoke. Otherwise it marshals a request, reads
 * the reply, retries on RemarshalException and maps system exceptions to RemoteException.
 */
package com.syrorio.jbroker.POA;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _POANamesRegistry_Stub extends Stub
     implements POANamesRegistry
{

    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.POA.POANamesRegistry:0000000000000000"
    };

    public String[] _ids()
    {
        return __ids;
    }


	public String[] getName(int key) throws RemoteException {
		String[] result = null;
        if(Util.isLocal(this)) {
            ServantObject _so = _servant_preinvoke("getName", ((poaNamesRegistryClass == null)?(poaNamesRegistryClass=class$("com.syrorio.jbroker.POA.POANamesRegistry")):poaNamesRegistryClass));
            // A null servant object means no local dispatch, so control falls through to the
            // remote request.
            if (_so != null) {
               try {
			         result = ((POANamesRegistry)_so.servant).getName(key);
                  // The result is copied through Util.copyObject so the caller gets its own copy
                  // rather than the servant's array.
                  return (String[]) Util.copyObject(result,_orb());
               } catch(Throwable ex) {
                   // Exceptions are copied the same way, then wrapped by Util.wrapException for
                   // the caller.
                   throw Util.wrapException((Throwable) Util.copyObject(ex,_orb()));
               } finally{
                   _servant_postinvoke(_so);
               }
            }
        }
      InputStream _in = null;
      try {
         try {
            // true asks for a reply; the key then goes out as a CORBA long.
            OutputStream _out = (OutputStream) _request("getName",true);
            _out.write_long(key);
            _in = (InputStream)_invoke(_out);
            result = (String[])_in.read_value(((stringArrayClass == null)?(stringArrayClass=class$("[Ljava.lang.String;")):stringArrayClass ));
            return result;
         } catch(ApplicationException ex){
            _in = (InputStream)ex.getInputStream();
            String _id = ex.getId();
            // No application exceptions are declared, so the repository id is read off the stream
            // and reported as UnexpectedException.
            _in.read_string(); // discard id
            throw new UnexpectedException(_id);
         } catch(RemarshalException ex2){
            // A remarshal restarts the whole call, including the local check.
            return getName(key);
         } finally {
            // Runs on every exit path, including when _in is still null because _request failed.
            _releaseReply(_in);
         }
      }catch(SystemException ex){
         throw Util.mapSystemException(ex);
      }
	}


	public void putName(int key, String[] names) throws RemoteException {
        if(Util.isLocal(this)) {
            ServantObject _so = _servant_preinvoke("putName", ((poaNamesRegistryClass == null)?(poaNamesRegistryClass=class$("com.syrorio.jbroker.POA.POANamesRegistry")):poaNamesRegistryClass));
            if (_so != null) {
               // Here the argument array is copied before the servant sees it, so later changes by
               // the caller don't reach the servant.
               try {
			         ((POANamesRegistry)_so.servant).putName(key,(String[]) Util.copyObject(names,_orb()));
               } catch(Throwable ex) {
                   throw Util.wrapException((Throwable) Util.copyObject(ex,_orb()));
               } finally{
                   _servant_postinvoke(_so);
               }
			   // Returning here skips the remote path once the local call has finished.
			   return;
            }
        }
      InputStream _in = null;
      try {
         try {
            OutputStream _out = (OutputStream) _request("putName",true);
            _out.write_long(key); 
            _out.write_value(names,((stringArrayClass == null)?(stringArrayClass=class$("[Ljava.lang.String;")):stringArrayClass));
            // The reply carries no result; _in is kept only so finally can release it.
            _in = (InputStream)_invoke(_out);
         } catch(ApplicationException ex){
            _in = (InputStream)ex.getInputStream();
            String _id = ex.getId();
            _in.read_string(); // discard id
            throw new UnexpectedException(_id);
         } catch(RemarshalException ex2){
            putName(key, names);
			return;
         } finally {
            _releaseReply(_in);
         }
      }catch(SystemException ex){
         // mapSystemException converts the CORBA system exception into a RemoteException.
         throw Util.mapSystemException(ex);
      }
	}


   static Class class$(String className)
   {
      try {
         return Class.forName(className);
      } catch(ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
   private static Class poaNamesRegistryClass;
   private static Class stringArrayClass;
}
