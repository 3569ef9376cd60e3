/*
 * CORBA stream codec for JMQTopicAndContext: the delegate IOR as a string, then the topic name as
 * a wide string. read expects that same order.
 */
package com.syrorio.jms.naming;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class JMQTopicAndContextHelper
{

    public static final boolean _debug = false;

    public JMQTopicAndContextHelper()
    {
    }

    public static void write( OutputStream out, JMQTopicAndContext t)
    {
        // Write failures are printed and swallowed, so the stream may hold only part of the value.
        try
        {
            out.write_string(t.getDelegateIOR());
            out.write_wstring(t.getTopicName());
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
        }
    }

    public static JMQTopicAndContext read(InputStream inp)
    {
        String ior   = inp.read_string();
        String topic = inp.read_wstring();
        JMQTopicAndContext res = new JMQTopicAndContext(topic, ior);

            // Attach the stream's ORB to the new instance.
        org.omg.CORBA.ORB orb = inp.orb();
        res.setORB(orb);

        return res;
    }

}
