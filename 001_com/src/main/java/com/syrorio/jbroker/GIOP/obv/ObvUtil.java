package com.syrorio.jbroker.GIOP.obv;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.ClassUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Repository ids of Java classes, and the classes and value factories that repository ids name.
 * None of these methods throws a checked exception.
 */
public final class ObvUtil {
  private static final String RMI_PREFIX = "RMI:";
  private static final String IDL_PREFIX = "IDL:";
  private static final String WSTRINGVALUE_ID = "IDL:omg.org/CORBA/WStringValue:1.0";
  private static final String OMG_ORG = "omg.org/";
  private static final String ORG_OMG_DOT = "org.omg.";
  private static final String FACTORY_SUFFIX = "DefaultFactory";
  private static final String HEX_DIGITS = "0123456789ABCDEF";
  private static final String ZERO_HASH = "0000000000000000";

  /**
   * Classes found by name, one table per class loader. A HashMap is used because it takes the
   * null key, and every read and write of it happens under its own monitor.
   */
  private static final HashMap _classes = new HashMap();

  /**
   * The primitive classes by name, which no class loader finds: an RMI id such as
   * "RMI:long:0000000000000000" names one when a Class value is a primitive type.
   */
  private static final HashMap _primitives = new HashMap();

  static {
    Class[] primitives = {Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
                          Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE};

    for (int i = 0; i < primitives.length; i++) {
      _primitives.put(primitives[i].getName(), primitives[i]);
    }
  }

  private ObvUtil() {
  }

  /**
   * This returns the RMI hashed repository id "RMI:<class name>:<hash code>[:<SUID>]". The class
   * name is Class.getName(), so an array is named like "[Lcom.foo.Bar;", with every character
   * outside ISO Latin 1 written as \U and four upper-case hex digits. The hash code and SUID come
   * from ClassDescriptor.getSerialVersionStr, which gives an array those of its component type.
   */
  public static String getRMIRepositoryId(Class cls) {
    return RMI_PREFIX + escape(cls.getName()) + ":" + ClassDescriptor.getSerialVersionStr(cls);
  }

  /**
   * This is the RMI hashed repository id, except for String, which travels as an IDL WStringValue
   * the way OutputStreamImpl writes it.
   */
  public static String getRepositoryId(Class cls) {
    if (cls == String.class) {
      return WSTRINGVALUE_ID;
    }

    return getRMIRepositoryId(cls);
  }

  /**
   * This returns the hash as 16 upper-case hex digits, for example 1 gives "0000000000000001".
   */
  public static String getHashCode(long hash) {
    String hex = Long.toHexString(hash).toUpperCase();

    return ZERO_HASH.substring(hex.length()) + hex;
  }

  /**
   * The class named by an RMI or IDL repository id is loaded through loader, then through
   * contextLoader when that is not null. A null loader means the context class loader. Any id
   * that names no loadable class raises MARSHAL.
   */
  public static Class getClassFromRepositoryId(String id, ClassLoader loader, ClassLoader contextLoader) {
    String name = getClassName(id);
    Class cls = null;

    if (name != null) {
      cls = _primitives.containsKey(name) ? (Class) _primitives.get(name) : loadClass(name, loader);
      if (cls == null && contextLoader != null) {
        cls = loadClass(name, contextLoader);
      }
    }

    if (cls == null) {
      throw new MARSHAL("unable to load class for " + id);
    }

    return cls;
  }

  public static ValueFactory getValueFactory(ORB orb, String id) {
    return getValueFactory(orb, id, null);
  }

  /**
   * A factory registered on the ORB for the id is returned first. Otherwise the class
   * <value class name>DefaultFactory is loaded through loader (the context class loader when
   * null), created and registered on the ORB under the id, so the next lookup finds it there.
   * This returns null when there is no such factory.
   */
  public static ValueFactory getValueFactory(ORB orb, String id, ClassLoader loader) {
    ValueFactory factory = orb.lookupCachedValueFactory(id);

    if (factory == null) {
      String name = getClassName(id);
      Class cls = (name == null) ? null : loadClass(name + FACTORY_SUFFIX, loader);

      if (cls != null) {
        try {
          factory = (ValueFactory) cls.newInstance();
        } catch (Exception e) {
          // Not instantiable, or not a ValueFactory.
          return null;
        }
        orb.register_value_factory(id, factory);
      }
    }

    return factory;
  }

  /**
   * This drops the classes found through classLoader, and every class it defined that was found
   * through another loader.
   */
  public static void releaseClassLoader(ClassLoader classLoader) {
    synchronized (_classes) {
      _classes.remove(classLoader);

      for (Iterator tables = _classes.values().iterator(); tables.hasNext(); ) {
        HashMap classes = (HashMap) tables.next();

        for (Iterator i = classes.values().iterator(); i.hasNext(); ) {
          if (((Class) i.next()).getClassLoader() == classLoader) {
            i.remove();
          }
        }
      }
    }
  }

  /**
   * The Java class name in an id: for RMI ids the part before the hash code, unescaped; for IDL
   * ids the scoped name with '/' turned into '.', and the omg.org scope into the org.omg package.
   * WStringValue names String. Other ids give null.
   */
  private static String getClassName(String id) {
    if (id.equals(WSTRINGVALUE_ID)) {
      return String.class.getName();
    }

    if (id.startsWith(RMI_PREFIX)) {
      int end = id.indexOf(':', RMI_PREFIX.length());

      return unescape(id.substring(RMI_PREFIX.length(), end < 0 ? id.length() : end));
    }

    if (id.startsWith(IDL_PREFIX)) {
      int end = id.lastIndexOf(':');
      String name = id.substring(IDL_PREFIX.length(), end < IDL_PREFIX.length() ? id.length() : end);

      if (name.startsWith(OMG_ORG)) {
        name = ORG_OMG_DOT + name.substring(OMG_ORG.length());
      }

      return name.replace('/', '.');
    }

    return null;
  }

  /**
   * This loads and remembers the named class, or returns null when it cannot be loaded. The
   * loading itself runs outside the table's monitor, since it may run static initializers.
   */
  private static Class loadClass(String name, ClassLoader loader) {
    if (loader == null) {
      loader = ClassUtil.getContextClassLoader();
    }

    HashMap classes;
    Class cls;

    synchronized (_classes) {
      classes = (HashMap) _classes.get(loader);
      cls = (classes == null) ? null : (Class) classes.get(name);
    }

    if (cls == null) {
      cls = ClassUtil.forName0(name, loader);

      if (cls != null) {
        synchronized (_classes) {
          classes = (HashMap) _classes.get(loader);
          if (classes == null) {
            classes = new HashMap();
            _classes.put(loader, classes);
          }
          classes.put(name, cls);
        }
      }
    }

    return cls;
  }

  /**
   * Characters outside ISO Latin 1 become \U and four upper-case hex digits, so \u0100 becomes
   * "\U0100".
   */
  private static String escape(String name) {
    StringBuffer buf = null;

    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);

      if (c > 0xFF) {
        if (buf == null) {
          buf = new StringBuffer(name.substring(0, i));
        }
        buf.append("\\U");
        for (int shift = 12; shift >= 0; shift -= 4) {
          buf.append(HEX_DIGITS.charAt((c >> shift) & 0xF));
        }
      } else if (buf != null) {
        buf.append(c);
      }
    }

    return (buf == null) ? name : buf.toString();
  }

  /**
   * This undoes escape: each \U and four hex digits becomes that character.
   */
  private static String unescape(String name) {
    int index = name.indexOf("\\U");

    if (index < 0) {
      return name;
    }

    StringBuffer buf = new StringBuffer(name.substring(0, index));

    while (index < name.length()) {
      char c = name.charAt(index);

      if (c == '\\' && name.startsWith("U", index + 1) && index + 6 <= name.length()) {
        buf.append((char) Integer.parseInt(name.substring(index + 2, index + 6), 16));
        index += 6;
      } else {
        buf.append(c);
        index++;
      }
    }

    return buf.toString();
  }
}
