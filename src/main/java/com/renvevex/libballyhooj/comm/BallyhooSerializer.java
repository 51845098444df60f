/*
 * Turns outgoing calls and responses into XML-RPC text and parses incoming text back into call,
 * fault or value objects. Both serialize methods build strings with writeValue, which recurses
 * through maps and arrays. deserialize parses with the platform DOM builder and walks the elements
 * with children, child and the recursive readValue. The class has no instance fields.
 */
package com.renvevex.libballyhooj.comm;

import android.util.Base64;

import com.renvevex.libballyhooj.exceptions.BallyhooException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlrpc.android.MethodCall;
import org.xmlrpc.android.XMLRPCFault;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes and reads the XML-RPC text of Ballyhoo messages. Values are written as: Boolean
 * boolean, Integer (Short, Byte) i4, Long i8, Double (Float) double, String string, byte[] base64,
 * Map struct, a Collection or any other array array, null nil. Read back, a struct is a HashMap
 * and an array an Object[]: the types that remote handlers are matched against.
 */
public class BallyhooSerializer {
    private static final String XML_DECLARATION = "<?xml version=\"1.0\"?>";

    /**
     * Params are written in array order, and a null element is written as nil. A null params array
     * throws NullPointerException, and an unsupported value's IllegalArgumentException propagates
     * to the caller. For example, method a.b with params {1, "x"} gives
     * <param><value><i4>1</i4></value></param><param><value><string>x</string></value></param>.
     */
    public String serialize(String method, Object[] params) {
        StringBuilder xml = new StringBuilder(XML_DECLARATION).append("<methodCall><methodName>");
        escape(method, xml).append("</methodName><params>");
        for (Object param : params) {
            xml.append("<param>");
            writeValue(param, xml);
            xml.append("</param>");
        }
        return xml.append("</params></methodCall>").toString();
    }

    /**
     * An XMLRPCFault is written as the response's fault, anything else as its value.
     */
    public String serialize_response(Object response) {
        StringBuilder xml = new StringBuilder(XML_DECLARATION).append("<methodResponse>");
        if (response instanceof XMLRPCFault) {
            XMLRPCFault fault = (XMLRPCFault) response;
            // The fault goes out as a struct with faultCode and faultString members, the shape
            // that deserialize reads in its fault branch. HashMap gives no fixed member order.
            Map<String, Object> struct = new HashMap<>();
            struct.put("faultCode", fault.getFaultCode());
            struct.put("faultString", fault.getFaultString());
            xml.append("<fault>");
            writeValue(struct, xml);
            xml.append("</fault>");
        } else {
            xml.append("<params><param>");
            writeValue(response, xml);
            xml.append("</param></params>");
        }
        return xml.append("</methodResponse>").toString();
    }

    /**
     * A MethodCall for a request, a BallyhooException for a fault, the value for any other
     * response, or null when the text cannot be read.
     */
    public Object deserialize(String xml) {
        // Every failure is caught below and turns into null, whether it is malformed XML, a
        // missing element or an unknown type. A nil response value also returns null.
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (root.getTagName().equals("methodCall")) {
                ArrayList<Object> params = new ArrayList<>();
                // A call without a params element yields an empty list, and every element child of
                // params is treated as a param, whatever its tag.
                Element list = child(root, "params");
                if (list != null) {
                    for (Element param : children(list)) {
                        params.add(readValue(child(param, "value")));
                    }
                }
                return new MethodCall(child(root, "methodName").getTextContent().trim(), params);
            }
            if (!root.getTagName().equals("methodResponse")) {
                return null;
            }
            Element fault = child(root, "fault");
            if (fault != null) {
                // faultCode may read back as an Integer or a Long, hence the Number cast;
                // intValue() keeps only the low 32 bits of a Long.
                Map<?, ?> struct = (Map<?, ?>) readValue(child(fault, "value"));
                return new BallyhooException(((Number) struct.get("faultCode")).intValue(),
                        (String) struct.get("faultString"));
            }
            // Only the first param of a response is read. A response with no params element fails
            // inside the chained child calls and so returns null.
            return readValue(child(child(child(root, "params"), "param"), "value"));
        } catch (Exception e) {
            return null;
        }
    }

    private void writeValue(Object o, StringBuilder xml) {
        xml.append("<value>");
        if (o == null) {
            xml.append("<nil/>");
        } else if (o instanceof Boolean) {
            xml.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            xml.append("<i4>").append(o).append("</i4>");
        } else if (o instanceof Long) {
            xml.append("<i8>").append(o).append("</i8>");
        } else if (o instanceof Double || o instanceof Float) {
            xml.append("<double>").append(o).append("</double>");
        } else if (o instanceof String) {
            escape((String) o, xml.append("<string>")).append("</string>");
        } else if (o instanceof byte[]) {
            xml.append("<base64>").append(Base64.encodeToString((byte[]) o, Base64.NO_WRAP))
                    .append("</base64>");
        } else if (o instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) o).entrySet()) {
                // Keys go through String.valueOf, so an Integer key 7 becomes the name "7" and
                // comes back as a String key.
                escape(String.valueOf(member.getKey()), xml.append("<member><name>")).append("</name>");
                writeValue(member.getValue(), xml);
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (o instanceof Collection || o.getClass().isArray()) {
            // A Collection is copied to an Object[]. Any other array, primitive ones included, is
            // read through reflection, so int[]{1, 2} is written as two i4 values.
            Object array = o instanceof Collection ? ((Collection<?>) o).toArray() : o;
            xml.append("<array><data>");
            for (int i = 0; i < Array.getLength(array); i++) {
                writeValue(Array.get(array, i), xml);
            }
            xml.append("</data></array>");
        } else {
            throw new IllegalArgumentException("Cannot serialize a " + o.getClass().getName());
        }
        xml.append("</value>");
    }

    private Object readValue(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) {
            // A value without a type element is a string.
            return value.getTextContent();
        }
        Element element = typed.get(0);
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "i4":
            case "int":
                // Numbers are trimmed before parsing; a value outside the int range makes valueOf
                // throw, so deserialize returns null.
                return Integer.valueOf(text.trim());
            case "i8":
                return Long.valueOf(text.trim());
            case "boolean":
                // Only the text 1 reads as true; 0, "true" or anything else reads as false.
                return text.trim().equals("1");
            case "double":
                return Double.valueOf(text.trim());
            case "string":
                return text;
            case "base64":
                return Base64.decode(text, Base64.DEFAULT);
            case "nil":
                return null;
            case "struct":
                HashMap<String, Object> struct = new HashMap<>();
                for (Element member : children(element)) {
                    struct.put(child(member, "name").getTextContent(), readValue(child(member, "value")));
                }
                return struct;
            case "array":
                // An array without a data element leads to children(null), whose
                // NullPointerException makes deserialize return null.
                List<Element> values = children(child(element, "data"));
                Object[] array = new Object[values.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = readValue(values.get(i));
                }
                // Always an Object[], never a typed array: an array holding 1 and 2 reads back as
                // an Object[] of two Integers.
                return array;
            default:
                throw new IllegalArgumentException("Unknown XML-RPC type " + element.getTagName());
        }
    }

    /**
     * Skips text, comment and other non-element nodes, so whitespace between tags does not affect
     * reading.
     */
    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Returns the first matching element child or null; chained calls rely on deserialize's catch
     * when an element is missing.
     */
    private static Element child(Element parent, String tagName) {
        for (Element element : children(parent)) {
            if (element.getTagName().equals(tagName)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Carriage returns are written as references, since XML readers turn a raw one into a line feed.
     */
    private static StringBuilder escape(String text, StringBuilder xml) {
        // Quotes are left as they are, since this class writes no attributes; for example, a<b&c
        // becomes a&lt;b&amp;c.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': xml.append("&amp;"); break;
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '\r': xml.append("&#13;"); break;
                default: xml.append(c);
            }
        }
        return xml;
    }
}
