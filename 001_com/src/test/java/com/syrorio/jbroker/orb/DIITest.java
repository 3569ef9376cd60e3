/*
 * Exercises the dynamic invocation interface and Any encoding against a NamingContextImpl servant
 * on a local ORBLite. to_string is called through _request with an in argument and a typed return.
 * to_name is called through _create_request with an NVList and a NamedValue. Finally a Name is
 * written to an ORB output stream as an Any, followed by its TypeCode, and both are read back in
 * the same order.
 */
package com.syrorio.jbroker.orb;

import static org.junit.Assert.*;

import com.syrorio.jbroker.naming.NamingContextImpl;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NameHelper;

public class DIITest {
    @Test
    public void invokesByRequestAndRoundTripsAny() throws Exception {
        ORB orb = ORBLiteTest.liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
        try {
            NamingContextImpl servant = new NamingContextImpl(orb);
            // Turning the servant into a string and back gives an object reference on which
            // requests can be built.
            org.omg.CORBA.Object ctx = orb.string_to_object(orb.object_to_string(servant));
            // The string form joins id.kind with '/' and leaves out an empty kind:
            // ("a","k"),("b","") gives "a.k/b".
            NameComponent[] name = { new NameComponent("a", "k"), new NameComponent("b", "") };

            Request r = ctx._request("to_string");
            NameHelper.insert(r.add_in_arg(), name);
            // The return type is set before invoke so that the reply can be read as a string.
            r.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
            r.invoke();
            assertEquals("a.k/b", r.return_value().extract_string());

            NVList args = orb.create_list(1);
            args.add(ARG_IN.value).value().insert_string("a.k/b");
            NamedValue result = orb.create_named_value(null, orb.create_any(), 0);
            // The result Any is given the Name TypeCode before the call so that the reply is
            // decoded as a Name and NameHelper.extract can read it.
            result.value().type(NameHelper.type());
            ctx._create_request(null, "to_name", args, result).invoke();
            NameComponent[] back = NameHelper.extract(result.value());
            assertEquals(2, back.length);
            assertEquals("k", back[0].kind);
            assertEquals("b", back[1].id);

            Any any = orb.create_any();
            NameHelper.insert(any, name);
            org.omg.CORBA.portable.OutputStream out = orb.create_output_stream();
            // The Any is written first and the TypeCode second, so they must be read back in that
            // order.
            out.write_any(any);
            out.write_TypeCode(NameHelper.type());
            org.omg.CORBA.portable.InputStream in = out.create_input_stream();
            Any read = in.read_any();
            assertTrue(read.type().equal(NameHelper.type()));
            assertTrue(read.equal(any));
            assertEquals("k", NameHelper.extract(read)[0].kind);
            TypeCode tc = in.read_TypeCode();
            assertEquals(TCKind.tk_alias, tc.kind());
            assertEquals(NameHelper.id(), tc.id());
            // The Name TypeCode is an alias of a sequence, so two content_type steps reach the
            // NameComponent struct.
            assertEquals("NameComponent", tc.content_type().content_type().name());
        } finally {
            orb.shutdown(true);
        }
    }
}
