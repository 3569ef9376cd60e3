/*
 * Round-trips one HashMap through the ORB's value streams, with write_value on an output stream
 * and read_value on the input stream created from it. The map mixes JDK types, an int array, a
 * class with its own writeObject/readObject, an Externalizable, one object stored under two keys
 * and the empty-list singleton. Together these cover field-wise, custom and externalized encodings
 * and object identity. The test also checks that ClassDescriptor computes the same serial version
 * ids as the JDK.
 */
package com.syrorio.jbroker.GIOP.obv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * A graph of JDK and custom-serialized objects goes through write_value and back with read_value
 * on ORBLite, in one JVM; the serial version ids are the JDK's. (JMSException and its error code
 * belong to 002_com's tests.)
 */
public class ValueRoundTripTest {

    /** Serialized by its own writeObject/readObject: the text travels reversed, unshared. */
    static class Custom implements Serializable {
        /**
         * Transient, so default serialization skips it and only the custom writeObject and
         * readObject carry the text.
         */
        transient String text;

        Custom(String text) {
            this.text = text;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_2);
            // For "abc" the stream holds "cba"; readObject reverses it back, which the test checks
            // as "abc".
            out.writeUnshared(new StringBuilder(text).reverse().toString());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            text = new StringBuilder((String) in.readUnshared()).reverse().toString();
        }
    }

    public static class Ext implements Externalizable {
        int n;

        /**
         * An Externalizable value is rebuilt through this public no-argument constructor before
         * readExternal runs.
         */
        public Ext() {
        }

        Ext(int n) {
            this.n = n;
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(n);
        }

        public void readExternal(ObjectInput in) throws IOException {
            n = in.readInt();
        }
    }

    static final class Point implements Serializable {
        final int x;
        final String label;

        Point(int x, String label) {
            this.x = x;
            this.label = label;
        }
    }

    @Test
    public void roundTripsAGraph() {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        props.put("ORBClientOnly", "true");
        ORB orb = ORB.init(new String[0], props);
        try {
            ArrayList list = new ArrayList();
            list.add("one");
            list.add(Integer.valueOf(2));
            // Stored under both "point" and "again"; the assertSame below checks that the
            // back-reference restores one instance rather than two copies.
            Point shared = new Point(7, "p");
            HashMap map = new HashMap();
            map.put("string", "text");
            map.put("integer", Integer.valueOf(42));
            map.put("date", new Date(1000000000000L));
            map.put("list", list);
            map.put("ints", new int[] {1, 2, 3});
            map.put("custom", new Custom("abc"));
            map.put("ext", new Ext(5));
            map.put("point", shared);
            map.put("again", shared);
            map.put("empty", Collections.emptyList());

            OutputStream out = (OutputStream) orb.create_output_stream();
            out.write_value(map);
            HashMap back = (HashMap) ((InputStream) out.create_input_stream()).read_value();

            assertEquals(map.size(), back.size());
            assertEquals("text", back.get("string"));
            assertEquals(Integer.valueOf(42), back.get("integer"));
            assertEquals(new Date(1000000000000L), back.get("date"));
            assertEquals(list, back.get("list"));
            assertArrayEquals(new int[] {1, 2, 3}, (int[]) back.get("ints"));
            assertEquals("abc", ((Custom) back.get("custom")).text);
            assertEquals(5, ((Ext) back.get("ext")).n);
            Point p = (Point) back.get("point");
            assertEquals(7, p.x);
            assertEquals("p", p.label);
            assertSame(p, back.get("again"));
            // assertSame holds only if reading restores the Collections singleton itself rather
            // than a new empty list.
            assertSame(Collections.emptyList(), back.get("empty"));

            // Point declares no serialVersionUID, so its id is computed from the class's shape;
            // ClassDescriptor must compute the same value as ObjectStreamClass for each class.
            for (Class c : new Class[] {HashMap.class, Date.class, Integer.class, Point.class})
                assertEquals(ObjectStreamClass.lookup(c).getSerialVersionUID(),
                             ClassDescriptor.lookup(c).getSerialVersionUID());
        } finally {
            // The ORB is shut down even when an assertion fails; true makes the shutdown wait
            // until it completes.
            orb.shutdown(true);
        }
    }
}
