package com.syrorio.jms.api.jni;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * NativeExceptionListener is a wrapper class for a native implementation
 * of the JMS ExceptionListener interface. The sole API method, onException(),
 * takes a single argument, the JMSException object that occurred.
 */

public class NativeExceptionListener implements ExceptionListener {   

   static {
      // A load failure is only printed, so the class still initializes and the error surfaces
      // later as UnsatisfiedLinkError when onException is called.
      try {
         System.loadLibrary("jbrokermq");
      }
      catch (UnsatisfiedLinkError e) {
         System.err.println("failed to load jbrokermq shared library");
      }
   }

   /**
    * Calls the onException() method of the native ExceptionListener
    * implementation.
    */
   public native void onException(JMSException exception);

}
