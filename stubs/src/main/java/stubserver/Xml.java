/*
 * Stand-in for the trading server: XML helpers of the stand-in server (stubs/README.md). Builds the
 * documents it sends and reads the requests it gets. Plain JDK, no Android classes.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One XML element to be sent: name, attributes, child elements or text.
 */
final class Xml {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Xml> children = new ArrayList<Xml>();
    private String text;

    Xml(String name) {
        this.name = name;
    }

    /** Adds the attribute; a null value leaves it out. */
    Xml attr(String attrName, Object value) {
        if (value != null) {
            attributes.put(attrName, value.toString());
        }
        return this;
    }

    /** Adds and returns a new child element. */
    Xml add(String childName) {
        Xml child = new Xml(childName);
        children.add(child);
        return child;
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Sets the element's text. */
    Xml text(String value) {
        this.text = value;
        return this;
    }

    /** Adds {@code <childName>value</childName>}; returns this element. */
    Xml element(String childName, Object value) {
        add(childName).text = value == null ? "" : value.toString();
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        if (children.isEmpty() && (text == null || text.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (Xml child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- reading ---------------------------------------------------------------------------

    /** The root element of the document, or null when the bytes are not XML. */
    static Node parse(byte[] content) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The attribute's value, or null. */
    static String attribute(Node node, String attrName) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        Node attr = node.getAttributes().getNamedItem(attrName);
        return attr == null ? null : attr.getNodeValue();
    }

    /** The first child element with this name, or null. */
    static Node child(Node node, String childName) {
        if (node == null) {
            return null;
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && childName.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    /** The trimmed text of the first child element with this name, or null. */
    static String childText(Node node, String childName) {
        Node c = child(node, childName);
        return c == null ? null : c.getTextContent().trim();
    }
}
