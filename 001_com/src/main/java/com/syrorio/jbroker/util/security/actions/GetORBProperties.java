/*
 * Privileged action that reads jbroker.properties through the context class loader and returns it
 * parsed as Properties; try-with-resources closes the stream on every path, including a failed
 * load.
 */
package com.syrorio.jbroker.util.security.actions;

import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.security.PrivilegedAction;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The ORB's default properties, from jbroker.properties on the class path, or null. */
public class GetORBProperties implements PrivilegedAction {
    public Object _run() {
        try (InputStream in = ClassUtil.getContextClassLoader().getResourceAsStream("jbroker.properties")) {
            // An absent resource gives null, not an empty Properties.
            if (in == null)
                return null;
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException e) {
            return null;
        }
    }
}
