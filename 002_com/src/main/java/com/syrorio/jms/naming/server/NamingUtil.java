package com.syrorio.jms.naming.server;

import com.syrorio.jms.core.JMQJMSException;

import java.util.ArrayList;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

/**
 * This class is an utility class that contains helper methods to parse
 * various forms of JMS name spaces with CORBA Naming service names.
 * 
 */

public class NamingUtil {
    private static final InvalidName _invalidName = new InvalidName();

    //
    // converts a String array into NameComponent array
    //
    // @param  parts  parts to convert
    // @return  NameComponents NameComponent array
    public static NameComponent[] toCosName(String[] parts)
    {
	// Each part becomes one component whose kind is always empty, e.g. {"a","b"} gives
	// [("a",""),("b","")].
	NameComponent[] nameComponents = new NameComponent[parts.length];

	for (int i=0; i < parts.length; i++) {
	    nameComponents[i] = new NameComponent(parts[i], "");
	}
	return nameComponents;
    }
    
    //
    // Converts a NameComponent into an equivalent Java String
    //
    // @param  name
    // @return  String name as a string
    // @exception  org.omg.CosNaming.NamingContextPackage.InvalidName on error
    public static String toJMSName(NameComponent[] name)
	throws InvalidName
    {
	StringBuffer nn = new StringBuffer();

	for (int i=0; i < name.length; i++) {
	    // Only empty kinds are accepted, since parsed names never carry one. Ids are joined with
	    // '.' unescaped, e.g. [("a",""),("b","")] gives "a.b".
	    if (!name[i].kind.equals("")) {
		throw _invalidName;
	    }
	    nn.append(name[i].id);
	    if (i < (name.length -1)) {
		nn.append(COMPSEP_CHAR);
	    }
	}
	return new String(nn);
    }
    
    //
    // Returns the parent name of a given parent.
    //
    // @param  name   name to get the parent of.
    // @return  parents
    // @exception  com.syrorio.jms.core.JMQJMSException
    public static String[] parentName(String name)
	throws JMQJMSException
    {
	String[] parent = null;

	String[] parts = parseNameString(name);
	// A single-part name has no parent and yields null. "a.b.c" yields {"a","b"}.
	if (parts.length != 1) {
	    parent = new String[parts.length - 1];
	    for (int i=0; i < parent.length; i++) {
		parent[i] = parts[i];
	    }
	}
	return parent;
    }



    //
    // Parses a human sting based name as presented to JMS. 
    //
    // @param  humanNameString
    // @return Array of Strings representing the name space.
    // @exception com.syrorio.jms.core.JMQJMSException on error.
    public static String[] parseNameString(String humanNameString)
	throws JMQJMSException
    {
	// Surrounding whitespace is ignored, and a blank name is rejected.
	String ns = humanNameString.trim();
	
	if (ns.equals("")) {
	    throw new JMQJMSException("empty name");
	}
	
	int length = ns.length();
	
	ArrayList parts = new ArrayList(5);
	char[] nchars = new char[length];
	ns.getChars(0, length, nchars, 0);
	
	StringBuffer part = new StringBuffer();
	
	int i=0;
	while (i < length) {
	    char c = nchars[i];
	    switch(c) {
	    // A separator always closes the current part, even an empty one: "a..b" gives {"a","","b"}
	    // and ".a" gives {"","a"}.
	    case COMPSEP_CHAR:
		parts.add(new String(part));
		part = new StringBuffer();
		break;
	    // A backslash must be followed by '.' or '\'. The backslash is dropped and the next char
	    // is kept literally, so "a\.b" gives {"a.b"}. A trailing backslash is invalid.
	    case ESCAPE_CHAR:
		//
		// Is escape OK
		if ((i+1 >= length) || ((i+1 < length) &&
					!isMetaChar(ns.charAt(i+1)))) {
		    throw new JMQJMSException("invalid escape");
		}
		i++;
		c = ns.charAt(i);
		//
		// Fall through to default case.
	    default:
		part.append(c);
	    }
	    i++;
	} 
	// An empty last part is dropped, so "a." gives {"a"}.
	if (part.length() > 0) {
	    parts.add(new String(part));
	}
	
	String[] s = new String[parts.size()];
	for (i=0; i < s.length; i++) {
	    s[i] = (String) parts.get(i);
	}
	return s;
    }
    
    private static final char ESCAPE_CHAR = '\\';
    private static final char COMPSEP_CHAR = '.';

    private static boolean isMetaChar(char c) {
	return ((c == COMPSEP_CHAR)
		|| (c == ESCAPE_CHAR));
    }
    
}
