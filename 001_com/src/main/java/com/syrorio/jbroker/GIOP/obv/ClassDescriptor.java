/*
 * Builds and caches, per Java class, a serialization descriptor for the GIOP value-type streams:
 * the persistent fields, the writeObject, readObject, writeReplace and readResolve hooks, the
 * declared serialVersionUID and a computed hash. lookup is the entry point. It first checks a
 * static bucket table keyed by the Class, and otherwise builds descriptors for serializable
 * superclasses first, then for the class itself. The constructor registers the new descriptor in
 * the table before it fills in fields, hooks and hashes, so the hash code path, which calls lookup
 * again, finds this same instance. Java-style default SUIDs and the field hash are SHA digests
 * folded into a long. getMarshallingMethod sorts a type into a small numeric category.
 */
package com.syrorio.jbroker.GIOP.obv;

import com.syrorio.jbroker.orb.LibJBroker;
import com.syrorio.jbroker.util.Arrays;
import com.syrorio.jbroker.util.Comparator;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedAction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.omg.CORBA.NO_IMPLEMENT;

import sun.reflect.ReflectionFactory;

public final class ClassDescriptor {
  /**
   * Set from JavaVMUtil.isPost11 during initialize; when false, serialPersistentFields, the
   * writeReplace and readResolve hooks and the field count are all skipped.
   */
  private static boolean          _isJava2;
  private static boolean          _initialized = false;
  /**
   * Either ObjectStreamClass.computeDefaultSUID or computeSerialVersionUID, made accessible, or
   * null when neither is reachable; it serves as the second choice in computeJavaSerialVersionUID.
   */
  private static Method           _computeSerialVersionUIDMethod;
  /**
   * A chained hash table with 61 buckets, indexed by the Class hash code. Every read and write of
   * it happens under a lock on the array itself.
   */
  private static ClassDescEntry[] _descriptorFor;
  
  private static final boolean debug = false;

  private boolean _isAbstractInterface;
  private volatile boolean _isAbstractInterfaceComputed = false;

  static {
    // Runs at class initialisation, ahead of any lookup that could reach the native methods
    // declared below.
    ClassDescriptor.initialize();
    LibJBroker.loadLibrary();
  }
  
  /**
   * Idempotent: lookup calls it on every entry, and the _initialized flag makes the calls after
   * the first return at once.
   */
  private static void initialize() {
    if (_initialized) {
      return;
    }
    
    Class cls;
    if (ownClass == null) {
      cls = classForName("com.syrorio.jbroker.GIOP.obv.ClassDescriptor");
      ownClass = cls;
    } else {
      cls = ownClass;
    }
    
    // The lock is taken on the Class object of this class, so concurrent initialisers set up the
    // reflective method and the table one at a time.
    synchronized (cls) {
      _isJava2 = JavaVMUtil.isPost11();
      if (_isJava2) {
        // Use the JDK's own default SUID computation when it can be reached reflectively.
        _computeSerialVersionUIDMethod = (Method)AccessController.doPrivileged(new PrivilegedAction() {
          public Object _run() {
            Method returnVal;
            try {
              Class tempClass;
              if (objectStreamClassClass == null) {
                tempClass = classForName("java.io.ObjectStreamClass");
                objectStreamClassClass = tempClass;
              } else {
                tempClass = objectStreamClassClass;
              }

              returnVal = tempClass.getDeclaredMethod("computeDefaultSUID", new Class[] {classClass != null? classClass : (classClass = classForName("java.lang.Class")) });
              returnVal.setAccessible(true);
              return returnVal;
            } catch (Exception e) {
              try {
                Class tempClass2;
                if (objectStreamClassClass == null) {
                  tempClass2 = classForName("java.io.ObjectStreamClass");
                  objectStreamClassClass = tempClass2;
                } else {
                  tempClass2 = objectStreamClassClass;
                }

                returnVal = tempClass2.getDeclaredMethod("computeSerialVersionUID", new Class[] {classClass != null? classClass : (classClass = classForName("java.lang.Class")) });
                returnVal.setAccessible(true);
                return returnVal;
              } catch (Exception e2) {
                return null;
              }
            }
          }
        });
      }

      // Must be created before the first lookup, because lookup synchronises on this array.
      _descriptorFor = new ClassDescEntry[61];
      _initialized = true;
    }
  }
  
  /**
   * The lock is reentrant, so the recursive call for the superclass and the constructor's own
   * table insertion run inside the same critical section. For a non-serializable class, no
   * superclass descriptor is built and externalizable stays false.
   */
  public static ClassDescriptor lookup(Class cls) {
    ClassDescriptor descriptor = null;
    ClassDescriptor superDescriptor = null;
    Class superClass;
    boolean serializable = false;
    boolean externalizable = false;
    Class tempClass;
    
    initialize();
    
    synchronized (_descriptorFor) {
      descriptor = findDescriptorFor(cls);
      if (descriptor != null) {
        return descriptor;
      }

      if (serializableClass == null) {
        tempClass = classForName("java.io.Serializable");
        serializableClass = tempClass;
      } else {
        tempClass = serializableClass;
      }

      serializable = tempClass.isAssignableFrom(cls);

      /* Setup any superclass descriptor. */
      if (serializable) {
        superClass = cls.getSuperclass();
        if (superClass != null) {
          // Recursion climbs until it reaches the first non-serializable ancestor. That ancestor
          // gets a descriptor too, with no superclass link of its own.
          superDescriptor = lookup(superClass);
        }
      }

      if (serializable) {
        if (superDescriptor != null) {
          // Externalizable is inherited from a superclass descriptor, so the direct
          // isAssignableFrom test runs only when no ancestor already settled it.
          if (superDescriptor.isExternalizable()) {
            externalizable = true;
          }
        } 
        
        if (!externalizable) {
          externalizable = (externalizableClass == null? externalizableClass = classForName("java.io.Externalizable") : externalizableClass).isAssignableFrom(cls);
        }
      }

      // The constructor inserts itself into the table, so the next lookup of the same class
      // returns this instance.
      return new ClassDescriptor(cls, superDescriptor, serializable, externalizable);
    }
  }
  
  

  public String getName() {
    return name;
  }
  // data members ------------------------------------------------------------
  private String          name;
  private ClassDescriptor superclass;
  private boolean         serializable;
  private boolean         externalizable;
  private FieldDescriptor[] fields = NO_FIELDS;
  private Class  ofClass;
  private Class  nonserClass;
  /**
   * suid holds the value of a declared static final long serialVersionUID, or the JDK default when
   * no such field exists. real_suid holds the hash from computeRMIHashCode, or 1 for
   * Externalizable. Both stay 0 for interfaces, non-serializable classes, and the types excluded
   * in computeSerialVersions.
   */
  private long   suid = 0;
  private long   real_suid = 0;

  // Hashcodes
  private String         _suidAsString     = null;
  private String         _serialVersionStr = null;

  private boolean hasWriteObjectMethod;
  
  public long getSerialVersionUID() {
    return suid;
  }
  
  public long getComputedSerialVersionUID() {
    return real_suid;
  }
  
  /**
   * The declared value wins unless it is zero. For example, with suid 0 and real_suid 42 the
   * result is 42.
   */
  public long getSuid() {
    return suid != 0 ? suid : real_suid;
  }
  
  public static long getSuid(Class cls) {
    return lookup(cls).getSuid();
  }
  
  /**
   * Computed once under the lock on this descriptor, then reused by every later call.
   */
  public String getSuidAsString() {
    if (_suidAsString == null) {
      synchronized (this) {
        if (_suidAsString == null) {
          _suidAsString = ObvUtil.getHashCode(getSuid());
        }
      }
    }
    
    return _suidAsString;
  }


  public static String getSuidAsString(Class cls) {
    return lookup(cls).getSuidAsString();
  }


  public static String getSerialVersionStr(Class cls) {
    return lookup(cls).getSerialVersionStr();
  }


  /**
   * With real_suid A and a declared suid B, where B is non-zero and differs from A, the result is
   * hashOf(A) + ":" + hashOf(B). When no suid is declared, or it equals real_suid, the result is
   * hashOf(A) alone.
   */
  public String getSerialVersionStr() {
    if (_serialVersionStr == null) {
      synchronized (this) {
        if (_serialVersionStr == null) {
          String genHash = ObvUtil.getHashCode(real_suid);

          if (suid != 0 && suid != real_suid) {
            genHash += (":" + ObvUtil.getHashCode(suid));
          }

          _serialVersionStr = genHash;
        }
      }
    }

    return _serialVersionStr;
  }

  Method writeObjectMethod = null;
  Method readObjectMethod = null;
  MethodHandle readResolveMethod = null;
  MethodHandle writeReplaceMethod = null;

  public static final FieldDescriptor[] NO_FIELDS = new FieldDescriptor[0];
  /**
   * Number of non-primitive entries in fields. It is counted only when _isJava2 is set.
   */
  int objFields;

  public Class nonSerializableParentClass() {
    return nonserClass;
  }

  public Class forClass() {
    return ofClass;
  }
  
  public final FieldDescriptor[] getFields() {
    return fields;
  }
  
  /**
   * Builds a new array on each call, parallel to getFields and in the same sorted order.
   */
  public final Field[] getReflectedFields() {
    Field[] _fields = new Field[fields.length];
    
    for (int i = 0; i < _fields.length; i++) {
      _fields[i] = fields[i].getField();
    }
    
    return _fields;
  }
  
  public String toString() {
    return new StringBuffer(name).append(":").append(getSerialVersionStr()).toString();
  }

  /**
   * Interfaces and non-serializable classes leave the constructor with NO_FIELDS, no hook methods
   * and zero SUIDs, because the block below is skipped for them.
   */
  private ClassDescriptor(Class cl, 
                          ClassDescriptor superclass, 
                          boolean serializable, 
                          boolean externalizable) {
    ofClass = cl;
    name = cl.getName();
    this.superclass = superclass;
    this.serializable = serializable;
    this.externalizable = externalizable;
    // Registration comes first so that computeRMIHashCode, called at the end of the privileged
    // block, resolves this class through lookup to this same, nearly finished instance and does
    // not start a second one.
    insertDescriptorFor(this);

    if (this.serializable && !cl.isInterface()) {
      nonserClass = ofClass;
      // Walks up to the first ancestor that is not Serializable. The loop always ends, because
      // Object is not Serializable. For C extends B extends A, where only B and C are
      // serializable, nonserClass ends as A.
      while (true) {
        if (!(serializableClass != null? serializableClass : (serializableClass = classForName("java.io.Serializable"))).isAssignableFrom(nonserClass)){
          break;
        }
        nonserClass = nonserClass.getSuperclass();
      }

      AccessController.doPrivileged(new PrivilegedAction() {
        public Object _run() {
          fields = getserialPersistentFields(cl);
          if (fields == null) {
            fields = getDefaultPersistentFields(cl);
          }
          
          // objFields counts the non-primitive fields. The streams reach the fields through the
          // natives by field id, so no field is made accessible.
          if (_isJava2) {
            for (int i=0; i<fields.length; ++i) {
              if (!fields[i].isPrimitive()) {
                ++objFields;
              }
            }
          }

          if (_isJava2) {
          }
          // Each field gets its id resolved against the described class before sorting. The sort
          // reorders the descriptors but does not change them.
          for (int i = 0; i < fields.length; i++) {
            fields[i].computeFieldId(cl);
          }

          // Sorting uses FieldDescriptor's own ordering. A single field, or none, needs no sort.
          if (fields.length > 1) {
            Arrays.sort(fields);
          }

          // This must run before computeSerialVersions, because computeRMIHashCode reads
          // hasWriteObject and the fields computed just above.
          GetSpecialMethods();

          computeSerialVersions(cl);

          return null;
        }

        // Returns null, which means use the default fields, when _isJava2 is false, when the class
        // declares no serialPersistentFields, or when that field is not private static final.
        private FieldDescriptor[] getserialPersistentFields(Class cl) {
          if (!_isJava2)
            return null;

        
          try {
            Field f = cl.getDeclaredField("serialPersistentFields");

            // serialPersistentFields is honoured only when it is private static final. Otherwise
            // null is returned and the default field set is used. Its value is read through
            // ObjectStreamClass, which may read private fields of JDK classes.
            ObjectStreamField[] actualFields =
            ((ClassDescriptor.isPSF(f)) ? ObjectStreamClass.lookup(cl).getFields() : null);
            
            if (actualFields == null) {
              return null;
            }
            
            FieldDescriptor[] retFields = new FieldDescriptor[actualFields.length];

            // A listed entry is backed by the real Field only when the class declares a field of
            // that exact name and type. For example, an entry "count" of type int against a
            // declared long count yields a descriptor built from name and type alone.
            for (int i = 0; i < actualFields.length; ++i) {
              try {
                Field aField = cl.getDeclaredField(actualFields[i].getName());
                if (actualFields[i].getType() == aField.getType()) {
                  retFields[i] = new FieldDescriptor(aField);
                } else {
                  retFields[i] = new FieldDescriptor(actualFields[i].getName(),
                                                     actualFields[i].getType());
                }
              } catch (NoSuchFieldException e) {
                retFields[i] = new FieldDescriptor(actualFields[i].getName(),
                                                   actualFields[i].getType());
              }
            }

            fields = new FieldDescriptor[actualFields.length];
            System.arraycopy(retFields, 0, fields, 0, actualFields.length);
          } catch (NoSuchFieldException ex1) {
            fields = null;
          } catch (IllegalArgumentException ex1) {
            fields = null;
          } catch (ClassCastException ex3) {
            fields = null;
          }

          return fields;
        }

        // Keeps every declared field that is neither static nor transient. They are copied into an
        // array of exactly that size.
        private FieldDescriptor[] getDefaultPersistentFields(Class cl) {
          Field[] f = cl.getDeclaredFields();

          int numfields = 0;
          FieldDescriptor[] retFields = new FieldDescriptor[f.length];

          for (int i = 0; i < f.length; ++i) {
            int fmod = f[i].getModifiers();

            if (Modifier.isStatic(fmod) || Modifier.isTransient(fmod))
              continue;

            retFields[numfields++] = new FieldDescriptor(f[i]);
          }

          fields = new FieldDescriptor[numfields];
          System.arraycopy(retFields, 0, fields, 0, numfields);
          return fields;
        }

        private void computeSerialVersions(Class currentClass) {
          Class componentType = currentClass;

          // Strips every array dimension, so String[][] is judged by String.
          while (componentType.isArray()) {
            componentType = componentType.getComponentType();
          }
          // Primitives, Object, Serializable, Externalizable and any Remote type return early, so
          // both SUIDs stay 0 for them.
          if (componentType.isPrimitive()
          || (componentType == (objectClass != null? objectClass : (objectClass = classForName("java.lang.Object")))) 
          || (componentType == (serializableClass != null? serializableClass : (serializableClass = classForName("java.io.Serializable"))))
          || (componentType == (externalizableClass != null? externalizableClass : (externalizableClass = classForName("java.io.Externalizable"))))
          || ((remoteClass != null? remoteClass : (remoteClass = classForName("java.rmi.Remote"))).isAssignableFrom(componentType))) {
            return;
          }
          // For arrays whose element type is not String, the hash is taken from the element type.
          // A String[] and every non-array class are hashed as themselves.
          if ((externalizableClass != null? externalizableClass : (externalizableClass = classForName("java.io.Externalizable"))).isAssignableFrom(componentType)) {
            real_suid = 1;
          } else
            real_suid = ((currentClass.isArray() && componentType != (stringClass != null? stringClass : (stringClass = classForName("java.lang.String")))) ?
              ClassDescriptor.computeRMIHashCode(componentType) :
              ClassDescriptor.computeRMIHashCode(currentClass));

          try {
            Field f = componentType.getDeclaredField("serialVersionUID");

            // If serialVersionUID exists but is not static final long, suid stays 0. Only a
            // missing field or another reflective failure leads to the computed default.
            if (ClassDescriptor.isStaticFinal(f)
                             && f.getType() == Long.TYPE) {
              suid = ClassDescriptor.getSerialVersionUID(componentType);

            }
          } catch (Exception ex) {
            suid = ClassDescriptor.computeJavaSerialVersionUID(componentType);
          }
        }

        private void GetSpecialMethods() {
          if (_isJava2) {
            // writeReplace and readResolve may have any access but must be non-static and take no
            // arguments. A superclass's is inherited when public or protected, or package-private in
            // the same package. ReflectionFactory finds them by these rules, and its handles call
            // them on JDK classes too.
            writeReplaceMethod = ReflectionFactory.getReflectionFactory().writeReplaceForSerialization(cl);
            readResolveMethod = ReflectionFactory.getReflectionFactory().readResolveForSerialization(cl);
          }

          if (serializable) {
            if (OOS_ARGS == null || OIS_ARGS == null) {
              initStaticMethodArgs();
            }

            // The mask requires private and the second argument forbids static, so writeObject and
            // readObject must be private instance methods taking exactly ObjectOutputStream or
            // ObjectInputStream.
            writeObjectMethod = getDeclaredMethod("writeObject", OOS_ARGS, Modifier.PRIVATE, Modifier.STATIC);
            if (writeObjectMethod != null) {
              hasWriteObjectMethod = true;
            }
            readObjectMethod = getDeclaredMethod("readObject", OIS_ARGS, Modifier.PRIVATE, Modifier.STATIC);
          }
        }
      });
    }
  }
  
  /**
   * The volatile flag is written after the value, so a thread that sees the flag set also sees the
   * computed result.
   */
  public boolean isAbstractInterface() {
    if (!_isAbstractInterfaceComputed) {
      synchronized (this) {
        if (!_isAbstractInterfaceComputed) {
          _isAbstractInterface = computeIsAbstractInterface(ofClass);
          _isAbstractInterfaceComputed = true;
        }
      }
    }

    return _isAbstractInterface;
  }
  
  // 1: Object/Serializable/Externalizable, 3: RMI remote, 4: abstract interface, 5: CORBA object reference
  static int getMarshallingMethod(Class cls) {
    // 2 is the result when no other category applies.
    int desc = 2;
    if (cls == (objectClass != null? objectClass : (objectClass = classForName("java.lang.Object")))
        || cls == (serializableClass != null? serializableClass : (serializableClass = classForName("java.io.Serializable")))
        || cls == (externalizableClass != null? externalizableClass : (externalizableClass = classForName("java.io.Externalizable")))) {
      desc = 1;
    } else if ((corbaObjectClass != null? corbaObjectClass : (corbaObjectClass = classForName("org.omg.CORBA.Object"))).isAssignableFrom(cls)) {
      desc = 5;
    } else if ((remoteClass != null? remoteClass : (remoteClass = classForName("java.rmi.Remote"))).isAssignableFrom(cls)) {
      desc = 3;
    } else if (cls.isInterface() && ClassDescriptor.lookup(cls).isAbstractInterface()) {
      desc = 4;
    }

    return desc;
  }
  
  /**
   * True only if every public method, inherited ones included, declares RemoteException or one of
   * its superclasses. For example, throws java.io.IOException qualifies. An interface with no
   * methods yields true. The first method that fails ends the scan.
   */
  public static boolean computeIsAbstractInterface(Class cls) {
    boolean isAbstractInterface = true;
    Method[] mthods = cls.getMethods();
    for (int i = 0; i < mthods.length; ++i) {
      Class[] exp = mthods[i].getExceptionTypes();
      isAbstractInterface = false;
      for (int j = 0; j < exp.length; ++j) {
        Class ref = (remoteExceptionClass != null? remoteExceptionClass : (remoteExceptionClass = classForName("java.rmi.RemoteException")));
        while (ref != null) {
          if (exp[j] == ref) {
            isAbstractInterface = true;
          }
          ref = ref.getSuperclass();
        }
      }
      if (!isAbstractInterface) {
        break;
      }
    }
    return isAbstractInterface;
  }
  
  public Serializable writeReplace(Serializable ref) {
    Serializable rep = ref;

    if (writeReplaceMethod != null) {
      try {
        // Any failure, including a thrown exception or a replacement that is not Serializable,
        // surfaces as a RuntimeException carrying only the message.
        rep = (Serializable)(writeReplaceMethod.invoke(ref));
      } catch (Throwable ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }

    return rep;
  }

  /**
   * Like writeReplace, any failure becomes a bare RuntimeException, but the result is not cast.
   * The object comes back unchanged when the class has no readResolve hook.
   */
  public Object readResolve(Object ref) {
    Object rep = ref;

    if (readResolveMethod != null) {
      try {
        rep = readResolveMethod.invoke(ref);
      } catch (Throwable ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }
    return rep;
  }

  private FieldDescriptor[] constructFieldDescriptor(ObjectStreamClass[] streamClasses) {
    throw new NO_IMPLEMENT();
  }

  // Compares the names from the last separator onwards.
  static boolean compareClassNames(String name1, String name2, char separator) {
    int idx1 = name1.lastIndexOf(separator);
    if (idx1 < 0) {
      idx1 = 0;
    }
    int idx2 = name2.lastIndexOf(separator);
    if (idx2 < 0) {
      idx2 = 0;
    }
    return (name1.length() - idx1) == (name2.length() - idx2)
        && name1.regionMatches(false, idx1, name2, idx2, name1.length() - idx1);
  }

  /**
   * Matches on the declared suid and the unqualified name only, so the same class name in two
   * packages counts as equal.
   */
  boolean typeEquals(ClassDescriptor other) {
    return suid == other.suid && compareClassNames(name, other.name, '.');
  }

  void setSuperclass(ClassDescriptor superclass) {
    this.superclass = superclass;
  }

  ClassDescriptor getSuperclass() {
    return superclass;
  }

  /**
   * The JDK's own computation is preferred: ObjectStreamClass gives it for a serializable class.
   * Otherwise, or if the reflected computation is unavailable or its invocation fails, the hash is
   * rebuilt here with SHA over the same class features used by Java serialization's default
   * serialVersionUID.
   */
  public static long computeJavaSerialVersionUID(Class cls) {
    ObjectStreamClass osc = ObjectStreamClass.lookup(cls);
    // ObjectStreamClass.lookup returns null for a class that is not serializable, and only such
    // classes continue past this point.
    if (osc != null) {
      return osc.getSerialVersionUID();
    }

    if (_computeSerialVersionUIDMethod != null) {
      try {
        Object args[] = new Object[] {cls};
        Long tempVal =  (Long)_computeSerialVersionUIDMethod.invoke(null, args);
        return tempVal.longValue();
      } catch (IllegalAccessException ex) {
        ex.printStackTrace();
      } catch (InvocationTargetException ex2) {
        ex2.getTargetException().printStackTrace();
      }
    }

    long suidVal = 0;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
    MessageDigest md;
    DigestOutputStream dout;
    DataOutputStream dos;

    try {
      md = MessageDigest.getInstance("SHA");
      dout = new DigestOutputStream(bout, md);
      dos = new DataOutputStream(dout);

      dos.writeUTF(cls.getName());

      // Only these four class modifier bits enter the digest.
      int classMods = cls.getModifiers() &
          (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);
      Method methods[] = cls.getDeclaredMethods();

      /* an interface counts as abstract only if it declares methods */
      if ((classMods & Modifier.INTERFACE) != 0) {
        classMods &= (~Modifier.ABSTRACT);
        if (methods.length > 0) {
          classMods |= Modifier.ABSTRACT;
        }
      }
      dos.writeInt(classMods);

      // Array types contribute no interface names. Other classes write theirs sorted by fully
      // qualified name.
      if (!cls.isArray()) {
        Class interfaces[] = cls.getInterfaces();
        Arrays.sort(interfaces, compareClassByName);
        for (int i = 0; i < interfaces.length; i++) {
          dos.writeUTF(interfaces[i].getName());
        }
      }

      Field fields[] = cls.getDeclaredFields();

      Arrays.sort(fields, compareMemberByName);

      for (int i = 0; i < fields.length; i++) {
        Field curField = fields[i];
        int fmods = curField.getModifiers();
        // A field is skipped only when it is private and also static or transient. A private
        // instance field, or any non-private field, is hashed with its name, modifiers and JVM
        // descriptor.
        if (!Modifier.isPrivate(fmods)
            || !(Modifier.isTransient(fmods) || Modifier.isStatic(fmods))) {
          dos.writeUTF(curField.getName());
          dos.writeInt(fmods);
          dos.writeUTF(getSignature(curField.getType()));
        }
      }

      if (hasStaticInitializer(cls)) {
        dos.writeUTF("<clinit>");
        dos.writeInt(Modifier.STATIC);
        dos.writeUTF("()V");
      }

      // Non-private constructors are sorted by descriptor and written under the name "<init>".
      // Non-private methods are sorted by name and then by descriptor. In both cases '/' in the
      // descriptor becomes '.'.
      MethodSignature ctors[] = MethodSignature.removePrivateAndSort(cls.getDeclaredConstructors());
      for (int i = 0; i < ctors.length; i++) {
        MethodSignature c = ctors[i];
        String name = "<init>";
        String desc = c.signature.replace('/', '.');

        dos.writeUTF(name);
        dos.writeInt(c.member.getModifiers());
        dos.writeUTF(desc);
      }

      MethodSignature methodSigs[] = MethodSignature.removePrivateAndSort(methods);

      for (int i = 0; i < methodSigs.length; i++) {
        MethodSignature m = methodSigs[i];
        String desc = m.signature.replace('/', '.');
        dos.writeUTF(m.member.getName());
        dos.writeInt(m.member.getModifiers());
        dos.writeUTF(desc);
      }

      dos.flush();

      // The first eight digest bytes are folded little-endian. Byte i lands at bits 8i through
      // 8i+7, so the bytes never overlap, and digest bytes 0x01, 0x02, with the rest zero, give
      // 0x0201.
      byte[] digest = md.digest();
      long hash = 0;
      for (int i = 0; i < Math.min(8, digest.length); i++) {
        hash += (long) (digest[i] & 0xFF) << (i * 8);
      }
      suidVal = hash;
    } catch (IOException ex1) {
      // A write failure gives -1 rather than an exception. A missing SHA provider becomes a
      // SecurityException.
      suidVal = -1;
    } catch (NoSuchAlgorithmException ex3) {
      throw new SecurityException(ex3.getMessage());
    }

    return suidVal;
  }

  /**
   * Returns 0 for a non-serializable class or an interface and 1 for Externalizable. Otherwise it
   * digests the superclass hash, 2 or 1 for whether writeObject is present, then each persistent
   * field's name and descriptor sorted by name, and folds the digest like
   * computeJavaSerialVersionUID.
   */
  public static long computeRMIHashCode(Class cls) {
    if (!((serializableClass != null? serializableClass : (serializableClass = classForName("java.io.Serializable"))).isAssignableFrom(cls)) || cls.isInterface()) {
      return 0;
    }
    if ((externalizableClass != null? externalizableClass : (externalizableClass = classForName("java.io.Externalizable"))).isAssignableFrom(cls)) {
      return 0x0000000000000001L;
    }
    ClassDescriptor descriptor = lookup(cls);
    long hashval = 0;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
    MessageDigest md;

    try {
      md = MessageDigest.getInstance("SHA");
      DigestOutputStream dout = new DigestOutputStream(bout, md);
      DataOutputStream dos = new DataOutputStream(dout);
      Class superclass = cls.getSuperclass();
      if (superclass != null) {
        // The recursion stops at the first non-serializable ancestor, which contributes 0. Every
        // serializable class has a superclass, so this value is always written.
        dos.writeLong(ClassDescriptor.computeRMIHashCode(superclass));
      }

      dos.writeInt((descriptor.hasWriteObject() ? 2 : 1));
      FieldDescriptor fields[] = descriptor.getFields();
      // The sort runs on a copy, so the descriptor's own field order is left as it is.
      FieldDescriptor fieldsCopy[] = new FieldDescriptor[fields.length];

      System.arraycopy(fields, 0, fieldsCopy, 0, fields.length);

      Arrays.sort(fieldsCopy, compareFieldByName);
      for (int i = 0; i < fieldsCopy.length; i++) {
        FieldDescriptor field = fieldsCopy[i];
        dos.writeUTF(field.getName());
        dos.writeUTF(getSignature(field.getType()));
      }

      dos.flush();
      byte[] digest = md.digest();
      long hash = 0;
      for (int i = 0; i < Math.min(8, digest.length); i++) {
        hash += (long) (digest[i] & 0xFF) << (i * 8);
      }
      hashval = hash;
    } catch (IOException ex1) {
      hashval = -1;
    } catch (NoSuchAlgorithmException ex2) {
      throw new SecurityException(ex2.getMessage());
    }

    return hashval;
  }

  /**
   * Produces JVM type descriptors. For example, int[][] gives "[[I" and String gives
   * "Ljava/lang/String;".
   */
  static String getSignature(Class type) {
    String sig = null;

    if (type.isArray()) {
      Class cl = type;
      int dim = 0;

      while (cl.isArray()) {
        dim++;
        cl = cl.getComponentType();
      }
      StringBuffer typename = new StringBuffer();

      for (int k = 0; k < dim; k++) {
        typename.append("[");
      }
      typename.append(getSignature(cl));

      sig = typename.toString();
    } else if (type.isPrimitive()) {
      if (type == Integer.TYPE) {
        sig = "I";
      } else if (type == Byte.TYPE) {
        sig = "B";
      } else if (type == Long.TYPE) {
        sig = "J";
      } else if (type == Float.TYPE) {
        sig = "F";
      } else if (type == Double.TYPE) {
        sig = "D";
      } else if (type == Short.TYPE) {
        sig = "S";
      } else if (type == Character.TYPE) {
        sig = "C";
      } else if (type == Boolean.TYPE) {
        sig = "Z";
      } else if (type == Void.TYPE) {
        sig = "V";
      }
    } else {
      sig = new StringBuffer().append("L").append(type.getName().replace('.', '/')).append(";").toString();
    }

    return sig;
  }

  static String getSignature(Method meth) {
    StringBuffer sig = new StringBuffer();

    sig.append("(");

    Class params[] = meth.getParameterTypes();

    for (int i = 0; i < params.length; i++) {
      sig.append(ClassDescriptor.getSignature(params[i]));
    }
    sig.append(")");
    sig.append(getSignature(meth.getReturnType()));

    return sig.toString();
  }

  static String getSignature(Constructor cons) {
    StringBuffer sig = new StringBuffer();

    sig.append("(");

    Class params[] = cons.getParameterTypes();

    for (int i = 0; i < params.length; i++) {
      sig.append(ClassDescriptor.getSignature(params[i]));
    }
    sig.append(")");
    sig.append("V");

    return sig.toString();
  }

  private static ClassDescriptor findDescriptorFor(Class cl) {
    // Masking the sign bit keeps the index non-negative. A hash code of 125 lands in bucket 125 %
    // 61 = 4.
    int index = (cl.hashCode() & 0x7fffffff) % _descriptorFor.length;
    ClassDescEntry e = _descriptorFor[index];

    while (e != null) {
      ClassDescriptor classDescriptor = (ClassDescriptor) e.get();

      if (classDescriptor.ofClass == cl) {
        return classDescriptor;
      }
      e = e.next;
    }
    return null;
  }
  
  /**
   * Unlinks every entry whose class was defined by the given loader. e trails as the last kept
   * entry, so consecutive removals splice around it, and a removal at the head rewrites the bucket
   * slot.
   */
  public static void releaseClassLoader(ClassLoader classLoader) {
    synchronized (_descriptorFor) {
      for (int i = 0; i < _descriptorFor.length; ++i) {
        ClassDescEntry e = null;
        ClassDescEntry curEntry = _descriptorFor[i];
        
        while (curEntry != null) {
          ClassDescriptor classDescriptor = (ClassDescriptor) curEntry.get();

          if (classDescriptor.ofClass.getClassLoader() == classLoader) {              
            if (e == null) {
              _descriptorFor[i] = curEntry.next;
            } else {
              e.next = curEntry.next;
            }

          } else {
            e = curEntry;
          }
          curEntry = curEntry.next;
        }
      }
    }
  }

  /**
   * Does nothing if the class is already present, so a class never appears twice in a bucket. New
   * entries are pushed onto the head of the chain.
   */
  private static void insertDescriptorFor(ClassDescriptor classDesc) {
    if (findDescriptorFor(classDesc.ofClass) != null) {
      return;
    }

    int index = (classDesc.ofClass.hashCode() & 0x7fffffff) % _descriptorFor.length;
    ClassDescEntry e = new ClassDescEntry(classDesc);

    e.next = _descriptorFor[index];
    _descriptorFor[index] = e;
  }

  /**
   * A bucket chain node that holds its descriptor by a strong reference.
   */
  private static final class ClassDescEntry {
    private ClassDescriptor _streamClass;
    ClassDescEntry next;

    Object get() {
      return _streamClass;
    }

    ClassDescEntry(ClassDescriptor streamClass) {
      _streamClass = streamClass;
    }
  }

  private static native boolean hasStaticInitializer(Class cl);

  private static native long getSerialVersionUID(Class cl);

  boolean isExternalizable() {
    return externalizable;
  }
  
  public boolean hasWriteObject() {
    return hasWriteObjectMethod;
  }

  boolean isSerializable() {
    return serializable;
  }

  boolean isNonSerializable() {
    return !serializable;
  }

  boolean isResolvable() {
    return (readResolveMethod != null);
  }

  boolean isReplaceable() {
    return (writeReplaceMethod != null);
  }

  // Returns the declared method only if it has all modifiers in mask and none in cl.
  private Method getDeclaredMethod(String name, Class[] args, int mask, int cl) {
    Method method = null;

    try {
      method = ofClass.getDeclaredMethod(name, args);
      if (method != null) {
        int mm = method.getModifiers();

        if ((mm & cl) != 0 || (mm & mask) != mask) {
          method = null;
        }
      }
    } catch (NoSuchMethodException ex) {
    } // method not declared
    return method;
  }

  /**
   * Public or protected gives true, and null or private gives false. Package-private gives true
   * only when the declaring class shares the package of the described class.
   */
  private boolean checkSuperMethodAccess(Method meth) {
    if (meth == null)
      return false;

    int mm = meth.getModifiers();

    if ((Modifier.isPublic(mm) || Modifier.isProtected(mm))) {
      return true;
    } else if ((meth == null) || (Modifier.isPrivate(mm))) {
      return false;
    } else {
      return isSameClassPackage(meth.getDeclaringClass(), ofClass);
    }
  }

  /**
   * Classes from different loaders never count as one package. Two default-package classes match.
   * For "ab.X" against "ac.Y", both dots fall at index 2, but the prefixes "ab" and "ac" differ,
   * so the result is false.
   */
  private static boolean isSameClassPackage(Class c1, Class c2) {
    if (c1.getClassLoader() != c2.getClassLoader()) {
      return false;
    }

    String s1 = c1.getName();
    String s2 = c2.getName();

    int i1 = s1.lastIndexOf('.');
    int i2 = s2.lastIndexOf('.');

    if (i1 == -1 || i2 == -1) {
      return (i1 == i2);
    }

    return i1 == i2 && s1.regionMatches(false, 0, s2, 0, i1);
  }

  private static boolean isPSF(Field field) {
    int mm = field.getModifiers();

    return Modifier.isPrivate(mm)
           && Modifier.isStatic(mm) && Modifier.isFinal(mm) ;
  }

  private static boolean isStaticFinal(Field field) {
    int mm = field.getModifiers();

    return Modifier.isStatic(mm)
           && Modifier.isFinal(mm);
  }

  /**
   * Built lazily on first need, from GetSpecialMethods, and then shared by all descriptors.
   */
  private static void initStaticMethodArgs() {
    OOS_ARGS = new Class[1];
    OOS_ARGS[0] = (objectOutputStreamClass != null? objectOutputStreamClass : (objectOutputStreamClass = classForName("java.io.ObjectOutputStream")));
    OIS_ARGS = new Class[1];
    OIS_ARGS[0] = (objectInputStreamClass != null? objectInputStreamClass : (objectInputStreamClass = classForName("java.io.ObjectInputStream")));
  }
  
  
  private static final class CompareClassByName implements Comparator {
    public int compare(Object a, Object b) {
      Class c1 = (Class) a;
      Class c2 = (Class) b;

      return c1.getName().compareTo(c2.getName());
    }
  }

  /**
   * Methods and constructors are ordered by name plus descriptor, so overloads sort apart. Here it
   * sorts fields, which compare by name alone.
   */
  private static final class CompareMemberByName implements Comparator {
    public int compare(Object a, Object b) {
      String s1 = ((Member) a).getName();
      String s2 = ((Member) b).getName();

      if (a instanceof Method) {
        s1 += getSignature((Method) a);
        s2 += getSignature((Method) b);
      } else if (a instanceof Constructor) {
        s1 += getSignature((Constructor) a);
        s2 += getSignature((Constructor) b);
      }
      return s1.compareTo(s2);
    }
  }

  private static final class CompareFieldByName implements Comparator {
    public int compare(Object a, Object b) {
      String s1 = ((FieldDescriptor) a).getName();
      String s2 = ((FieldDescriptor) b).getName();

      return s1.compareTo(s2);
    }
  }
  /**
   * Class objects resolved lazily by classForName through the x != null ? x : (x = ...) pattern
   * used throughout, then reused.
   */
  private static Class ownClass;
  private static Class classClass;
  private static Class objectStreamClassClass;
  private static Class serializableClass;
  private static Class externalizableClass;
  private static Class objectClass;
  private static Class remoteClass;
  private static Class stringClass;
  private static Class corbaObjectClass;
  private static Class remoteExceptionClass;

  private static Class objectOutputStreamClass;
  private static Class objectInputStreamClass;

  private static final Class[] NULL_ARGS = new Class[0];

  private static Class[] OIS_ARGS = null;
  private static Class[] OOS_ARGS = null;
  private static Comparator compareClassByName = new CompareClassByName();
  private static Comparator compareMemberByName = new CompareMemberByName();
  private static Comparator compareFieldByName = new CompareFieldByName();

  private static final class MethodSignature implements Comparator {
    Member member;
    String    signature;

    /**
     * Drops private members and sorts the rest. The first element serves as the comparator, so an
     * empty result is returned unsorted. Each call here passes only constructors or only methods.
     */
    static MethodSignature[] removePrivateAndSort(Member[] members) {
      int numPublicMembers = 0;
      for (int i = 0; i < members.length; i++) {
        if (!Modifier.isPrivate(members[i].getModifiers())) {
          numPublicMembers++;
        }
      }

      MethodSignature[] publicMembers = new MethodSignature[numPublicMembers];

      int pos = 0;
      for (int i = 0; i < members.length; i++) {
        if (!Modifier.isPrivate(members[i].getModifiers())) {
          publicMembers[pos++] = new MethodSignature(members[i]);
        }
      }
      if (pos > 0) {
        Arrays.sort(publicMembers, publicMembers[0]);
      }
      return publicMembers;
    }

    public int compare(Object o1, Object o2) {
      if (o1 == o2) {
        return 0;
      }

      MethodSignature ms1 = (MethodSignature) o1;
      MethodSignature ms2 = (MethodSignature) o2;
      int comp;

      // The comparator instance's own kind picks the rule. Constructors all share one name, so
      // only descriptors are compared, while methods compare by name first.
      if (isConstructor()) {
        comp = ms1.signature.compareTo(ms2.signature);
      } else {
        comp = ms1.member.getName().compareTo(ms2.member.getName());
        if (comp == 0) {
          comp = ms1.signature.compareTo(ms2.signature);
        }
      }
      return comp;
    }

    private boolean isConstructor() {
      return (member instanceof Constructor);
    }

    private MethodSignature(Member mem) {
      member = mem;
      if (isConstructor()) {
        signature = ClassDescriptor.getSignature((Constructor) mem);
      } else {
        signature = ClassDescriptor.getSignature((Method) mem);
      }
    }
  }
  
  /**
   * A missing class surfaces as NoClassDefFoundError, an Error, so callers need no
   * checked-exception handling.
   */
  static Class classForName(String  name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
