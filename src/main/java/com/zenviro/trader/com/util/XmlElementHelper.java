package com.zenviro.trader.com.util;

import java.math.BigDecimal;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * Builds the XML elements that requests send.
 */
public class XmlElementHelper {

    /**
     * &lt;name&gt;value&lt;/name&gt;; a null value gives an empty element.
     */
    public static Element create(String name, String value) {
        Element e = new Element(name);
        if (value != null) {
            e.appendChild(value);
        }
        return e;
    }

    /**
     * Sets attribute name to value; a null value leaves the attribute out.
     */
    public static void addAttr(Element e, String name, String value) {
        if (value != null) {
            e.addAttribute(new Attribute(name, value));
        }
    }

    public static void addAttr(Element e, String name, BigDecimal value) {
        if (value != null) {
            addAttr(e, name, value.toPlainString());
        }
    }

    public static void addAttr(Element e, String name, UUID value) {
        if (value != null) {
            addAttr(e, name, value.toString());
        }
    }

    public static void addAttr(Element e, String name, Object value) {
        if (value != null) {
            addAttr(e, name, value.toString());
        }
    }
}
