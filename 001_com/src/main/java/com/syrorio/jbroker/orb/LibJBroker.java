/*
 * Loads the ORB's native library once, during class initialization, and exposes the library's
 * version and CPU-count native calls. The library name depends on whether the VM is past 1.1.
 * Loading runs through a privileged action, and if it fails the VM exits with status 1, so no
 * native method here runs without the library. main loads it and prints the native version.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.actions.LoadLibrary;
import com.syrorio.jbroker.util.security.actions.SystemExit;

public class LibJBroker
{
   public
   static void main (String args[])
   {
      loadLibrary ();
      System.out.println ("Novell exteNd Messaging Plaform ORB native library version " + getMajorVersion () + "." + getMinorVersion ());
   }

   private
   native static int getMajorVersion ();
   
   private
   native static int getMinorVersion ();
   
   public
   native static int getNumberOfCPUs ();

   private static boolean _libraryLoadAttempted = false;
   private static boolean _libraryLoaded = false;
   
   private static final
   String _loadLibraryError = "<< Unable to load the ORB native library. Please check your environment. >>";

   private static final int _major = 5;
   private static final int _minor = 1;
   private static final boolean _isJava2 = JavaVMUtil.isPost11 ();
   
   /** Loads the ORB native library (dll, .so) if not already loaded.
       Exits the VM if the library cannot be loaded.
   */
   public static final void loadLibrary ()
   {
      String libraryName = _isJava2 ? "mporb12" : "mporb11";
      
      // Only the first call does anything: the flag is set before loading, so later calls neither
      // retry nor exit even if that first attempt failed.
      if (!_libraryLoadAttempted) {
	 try {
	    _libraryLoadAttempted = true;
	    AccessController.doPrivileged (new LoadLibrary (libraryName));
	    _libraryLoaded = true;
	    // A version mismatch only prints a warning; the loaded library stays in use.
	    if	(_major != getMajorVersion () || _minor != getMinorVersion ()) {
	       System.err.println ("<< Warning: you are using version " + getMajorVersion () + "." + getMinorVersion () + " of the ORB native library, version " + _major + "." + _minor + " is required. >>");
	    }
	 } catch (Throwable e) {
	    e.printStackTrace();
	 }

	 if (!_libraryLoaded) {
	    System.err.println (_loadLibraryError);
	    AccessController.doPrivileged (new SystemExit (1));
	 }
      }
   }
   
   static
   {
      loadLibrary ();
   }
}
