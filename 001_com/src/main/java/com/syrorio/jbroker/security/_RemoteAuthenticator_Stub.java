/*
 * Client proxy that forwards the five RemoteAuthenticator calls over RMI/IIOP. Each method opens a
 * request by operation name, writes its arguments as value types, invokes it and reads the result
 * as a value of the expected class. All methods share one error path. A user exception is
 * unmarshalled only when its id is the SecurityEx id, and any other id becomes an
 * UnexpectedException. A remarshal request repeats the call, the reply stream is released on every
 * exit, and a CORBA system exception is mapped to a RemoteException. The Class objects used for
 * marshalling are resolved on first use and cached in static fields.
 */
package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * RMI/IIOP client stub for RemoteAuthenticator.
 */
public class _RemoteAuthenticator_Stub extends Stub implements RemoteAuthenticator {
       /**
        * Repository id returned by _ids, naming the remote interface this stub stands for.
        */
       private static final String[] __ids = {"RMI:com.syrorio.jbroker.security.RemoteAuthenticator:0000000000000000"};
       
       /**
        * Each is loaded through classForName by whichever call needs it first and stays null until
        * then.
        */
       static Class stringClass;
       static Class byteArrayClass;
       static Class authenticatedPrincipalClass;
       static Class securityExceptionClass;
       static Class stringArrayClass;
       
       public String[] _ids() { return __ids; }
       
       /**
        * Sends username, realm and credential in that order, each as a value, and the server side
        * reads them back in the same order.
        */
       public AuthenticatedPrincipal authenticateBasic(String username, String realm, byte[] credential) throws com.syrorio.jbroker.api.security.SecurityException,RemoteException {
              InputStream $in = null;
              try {
                     try {
                            OutputStream
                            $out = (OutputStream)_request("authenticateBasic",true);
                            $out.write_value(username,stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                            $out.write_value(realm,stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                            $out.write_value(credential,byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass);
                            $in = (InputStream)_invoke($out);
                            // The result is unmarshalled as an AuthenticatedPrincipal value; its
                            // Class is cached after the first lookup.
                            return (AuthenticatedPrincipal)$in.read_value(authenticatedPrincipalClass == null ? (authenticatedPrincipalClass = classForName("com.syrorio.jbroker.api.security.AuthenticatedPrincipal")) : authenticatedPrincipalClass);
                     } catch (ApplicationException $ex) {
                            $in = (InputStream)$ex.getInputStream();
                            String _id = $ex.getId();
                            // The exception body starts with its repository id, already known from
                            // getId, so it is read and discarded to reach the exception value.
                            $in.read_string();
                            // Only the declared SecurityEx is rebuilt and thrown as a
                            // SecurityException; any other user exception id becomes an
                            // UnexpectedException.
                            if (_id.equals("IDL:com/syrorio/jbroker/api/security/SecurityEx:1.0")) {
                                   throw (com.syrorio.jbroker.api.security.SecurityException)$in.read_value(securityExceptionClass == null ? (securityExceptionClass = classForName("com.syrorio.jbroker.api.security.SecurityException")) : securityExceptionClass);
                            } else {
                                   throw new UnexpectedException(_id);
                            }
                     } catch (RemarshalException $rm) {
                            // A RemarshalException asks for the request to be sent again, so the
                            // method calls itself with the same arguments.
                            return authenticateBasic(username,realm,credential);
                     } finally {
                            // Runs on every exit path and hands the reply stream back; $in is
                            // still null if no reply or exception stream was obtained.
                            _releaseReply($in);
                     }
              } catch (SystemException $ex) {
                     // Maps the CORBA system exception to the matching RemoteException subclass,
                     // so callers see only the declared RemoteException.
                     throw Util.mapSystemException($ex);
              }
       }
       
       public byte[] getNonce() throws RemoteException {
              InputStream $in = null;
              try {
                     try {
                            OutputStream
                            $out = (OutputStream)_request("_get_nonce",true);
                            $in = (InputStream)_invoke($out);
                            return (byte[])$in.read_value(byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass);
                     } catch (ApplicationException $ex) {
                            $in = (InputStream)$ex.getInputStream();
                            String _id = $ex.getId();
                            // getNonce declares no user exceptions, so every application exception
                            // is reported as unexpected after its id is consumed.
                            $in.read_string();
                            throw new UnexpectedException(_id);
                     } catch (RemarshalException $rm) {
                            return getNonce();
                     } finally {
                            _releaseReply($in);
                     }
              } catch (SystemException $ex) {
                     throw Util.mapSystemException($ex);
              }
       }
       
       /**
        * Reads the allRealms attribute through the same argument-free path as getNonce,
        * unmarshalling the reply as a String array value.
        */
       public String[] getAllRealms() throws RemoteException {
              InputStream $in = null;
              try {
                     try {
                            OutputStream
                            $out = (OutputStream)_request("_get_allRealms",true);
                            $in = (InputStream)_invoke($out);
                            return (String[])$in.read_value(stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                     } catch (ApplicationException $ex) {
                            $in = (InputStream)$ex.getInputStream();
                            String _id = $ex.getId();
                            $in.read_string();
                            throw new UnexpectedException(_id);
                     } catch (RemarshalException $rm) {
                            return getAllRealms();
                     } finally {
                            _releaseReply($in);
                     }
              } catch (SystemException $ex) {
                     throw Util.mapSystemException($ex);
              }
       }
       
       /**
        * Identical to getAllRealms except for the operation name _get_activatedRealms.
        */
       public String[] getActivatedRealms() throws RemoteException {
              InputStream $in = null;
              try {
                     try {
                            OutputStream
                            $out = (OutputStream)_request("_get_activatedRealms",true);
                            $in = (InputStream)_invoke($out);
                            return (String[])$in.read_value(stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
                     } catch (ApplicationException $ex) {
                            $in = (InputStream)$ex.getInputStream();
                            String _id = $ex.getId();
                            $in.read_string();
                            throw new UnexpectedException(_id);
                     } catch (RemarshalException $rm) {
                            return getActivatedRealms();
                     } finally {
                            _releaseReply($in);
                     }
              } catch (SystemException $ex) {
                     throw Util.mapSystemException($ex);
              }
       }
       
       /**
        * Follows the same path as authenticateBasic, with the nonce and digest sent in place of
        * the credential, in that order after username and realm.
        */
       public AuthenticatedPrincipal authenticateDigest(String username, String realm, byte[] nonce, byte[] digest) throws com.syrorio.jbroker.api.security.SecurityException,RemoteException {
              InputStream $in = null;
              try {
                     try {
                            OutputStream
                            $out = (OutputStream)_request("authenticateDigest",true);
                            $out.write_value(username,stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                            $out.write_value(realm,stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
                            $out.write_value(nonce,byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass);
                            $out.write_value(digest,byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass);
                            $in = (InputStream)_invoke($out);
                            return (AuthenticatedPrincipal)$in.read_value(authenticatedPrincipalClass == null ? (authenticatedPrincipalClass = classForName("com.syrorio.jbroker.api.security.AuthenticatedPrincipal")) : authenticatedPrincipalClass);
                     } catch (ApplicationException $ex) {
                            $in = (InputStream)$ex.getInputStream();
                            String _id = $ex.getId();
                            $in.read_string();
                            if (_id.equals("IDL:com/syrorio/jbroker/api/security/SecurityEx:1.0")) {
                                   throw (com.syrorio.jbroker.api.security.SecurityException)$in.read_value(securityExceptionClass == null ? (securityExceptionClass = classForName("com.syrorio.jbroker.api.security.SecurityException")) : securityExceptionClass);
                            } else {
                                   throw new UnexpectedException(_id);
                            }
                     } catch (RemarshalException $rm) {
                            return authenticateDigest(username,realm,nonce,digest);
                     } finally {
                            _releaseReply($in);
                     }
              } catch (SystemException $ex) {
                     throw Util.mapSystemException($ex);
              }
       }
       
       /**
        * Loads a class with Class.forName and turns a missing class into NoClassDefFoundError, so
        * the calling methods need no checked exception for it.
        */
       static Class classForName(String className) {
              try {
                     return Class.forName(className);
              } catch (ClassNotFoundException ex) {
                     throw new NoClassDefFoundError(ex.getMessage());
              }
       }
}
