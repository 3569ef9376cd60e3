package com.syrorio.jbroker.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the tools, read from the bundle com.syrorio.jbroker.util.messages
 * through the class loader of the given class. A missing key gives the key itself.
 */
public class Messages {
    public Messages(Class cls) {
        ResourceBundle bundle = null;
        try {
            ClassLoader loader = cls.getClassLoader();
            bundle = ResourceBundle.getBundle(BUNDLE, java.util.Locale.getDefault(),
                loader == null ? ClassLoader.getSystemClassLoader() : loader);
        } catch (MissingResourceException e) {
        }
        _bundle = bundle;
    }

    public String get(String key) {
        try {
            return (_bundle == null) ? key : _bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String get(String key, Object... args) {
        return MessageFormat.format(get(key), args);
    }

    private static final String BUNDLE = "com.syrorio.jbroker.util.messages";
    private final ResourceBundle _bundle;
}
