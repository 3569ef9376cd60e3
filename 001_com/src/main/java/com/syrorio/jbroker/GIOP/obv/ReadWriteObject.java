package com.syrorio.jbroker.GIOP.obv;

import java.lang.reflect.InvocationTargetException;

/**
  * Native calls into the original readObject and writeObject methods
  * in the class hierarchy.
  */

public class ReadWriteObject
{
    /**
      * Run the custom writeObject() method in class "cls" for object "obj".
      */

    static native void writeObject (Object obj, Class cls, java.io.ObjectOutputStream oos)
        throws InvocationTargetException, IllegalAccessException;

    /**
      * Run the custom readObject() method in class "cls" for object "obj".
      */

    static native void readObject (Object obj, Class cls, java.io.ObjectInputStream ois)
        throws InvocationTargetException, IllegalAccessException;
}
