package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the XML message model. parserXml hands every attribute of the node and then every child
 * element to setValue, in document order; a subclass picks out the names it knows. Attribute and
 * element forms of a value are therefore read alike (MyDom reads both).
 */
public class BMessage implements MessagePackable {

    public BMessage() {
    }

    @Override
    public void parserXml(Node node) {
        if (node == null) {
            return;
        }
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                setValue(attrs.item(i));
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                setValue(item);
            }
        }
    }

    /**
     * Takes one attribute or child element. Returns false when the name is not known.
     */
    public boolean setValue(Node item) {
        return false;
    }

    /**
     * Makes an empty object of the same kind; parseValuesToList uses it for every list element.
     */
    public BMessage getNewInstance() {
        try {
            return getClass().newInstance();
        } catch (Exception e) {
            return new BMessage();
        }
    }

    /**
     * Parses each child element of node named elementName into a new instance of prototype's kind
     * and appends it to list.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BMessage> void parseValuesToList(Node node, List<T> list, T prototype,
                                                             String elementName) {
        if (node == null) {
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(elementName)) {
                T value = (T) prototype.getNewInstance();
                value.parserXml(item);
                list.add(value);
            }
        }
    }

    /**
     * The logged-in account.
     */
    public Account getAccount() {
        return TraderApplication.getTrader().getAccount();
    }

    /**
     * The element a request sends for this message; an empty message sends none.
     */
    public nu.xom.Element createElement() {
        return null;
    }
}
