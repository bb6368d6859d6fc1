package com.zenviro.trader.com.result;

import com.zenviro.trader.message.MessagePackable;

import java.util.UUID;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A received {@code <Result InvokeId="uuid">...</Result>}. The invoke id names the request it
 * answers; a Result without one is a push from the server (chart data).
 */
public class BResult implements MessagePackable {

    public static final String ATTR_INVOKE_ID = "InvokeId";

    private UUID mInvokeID = null;
    private Node mResultNode = null;

    public BResult() {
    }

    @Override
    public void parserXml(Node node) {
        mResultNode = node;
        mInvokeID = null;
        if (node == null) {
            return;
        }
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs == null ? null : attrs.getNamedItem(ATTR_INVOKE_ID);
        if (attr != null) {
            String value = attr.getNodeValue();
            if (value != null && value.trim().length() > 0) {
                try {
                    mInvokeID = UUID.fromString(value.trim());
                } catch (IllegalArgumentException e) {
                    mInvokeID = null;
                }
            }
        }
    }

    public UUID getinvokeID() {
        return mInvokeID;
    }

    /**
     * The Result element itself; its children are the answer.
     */
    public Node getResultNode() {
        return mResultNode;
    }

    /**
     * The first element named name below node: its children are looked at first, then their
     * descendants in document order. Null when node is null or has no such element.
     */
    public static Node getContextNode(Node node, String name) {
        if (node == null || name == null) {
            return null;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return child;
            }
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Node found = getContextNode(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The text of the first element named name below node, or null.
     */
    public static String getContextText(Node node, String name) {
        Node found = getContextNode(node, name);
        return found == null ? null : found.getTextContent();
    }
}
