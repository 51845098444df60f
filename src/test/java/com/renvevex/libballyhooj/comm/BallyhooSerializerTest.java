/*
 * Serialises a contact_tag call with one parameter of each kind used here (a struct, a string
 * array, bytes, a boolean, a double and a long). It parses the text back as a MethodCall and
 * compares each parameter. It also checks that text cut off mid-document parses to null.
 */
package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlrpc.android.MethodCall;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BallyhooSerializerTest {

    /** Signal matches handler parameters by class, so structs must read back as HashMap and arrays as Object[]. */
    @Test
    public void requestParamsReadBackAsTheTypesRemoteHandlersTake() {
        BallyhooSerializer serializer = new BallyhooSerializer();
        Map<String, Object> struct = new HashMap<>();
        // XML-special characters and a CR LF pair, which must survive escaping unchanged.
        struct.put("name", "a<b & c\r\n");
        // A List goes in; the test expects it back as Object[], not as a List.
        struct.put("ids", Arrays.asList(1, 2));

        MethodCall call = (MethodCall) serializer.deserialize(serializer.serialize("contact_tag",
                new Object[]{struct, new String[]{"x"}, "x".getBytes(), true, 1.5, 7L}));

        assertEquals("contact_tag", call.getMethodName());
        HashMap<?, ?> back = (HashMap<?, ?>) call.getParams().get(0);
        assertEquals("a<b & c\r\n", back.get("name"));
        assertArrayEquals(new Object[]{1, 2}, (Object[]) back.get("ids"));
        assertArrayEquals(new Object[]{"x"}, (Object[]) call.getParams().get(1));
        assertArrayEquals("x".getBytes(), (byte[]) call.getParams().get(2));
        // The scalars keep their Java types: Boolean, Double, and Long 7L rather than Integer 7.
        assertEquals(Arrays.asList(true, 1.5, 7L), call.getParams().subList(3, 6));
        assertNull(serializer.deserialize("<methodResponse><params>"));
    }
}
