package com.zenviro.trader.message;

import android.content.Context;
import android.util.Log;

import com.zenviro.trader.TraderApplication;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers. Every value reader takes an attribute or an element (its text) and tolerates null:
 * a missing node gives null, false, 0 or the enum's null.
 */
public class MyDom {
    private static final String TAG = "MyDom";
    /** Date format of the protocol and of log lines. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getString(Node node) {
        if (node == null) {
            return null;
        }
        String value;
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
            value = node.getTextContent();
        } else {
            value = node.getNodeValue();
        }
        return value == null ? null : value.trim();
    }

    /**
     * True when node has an element among its children.
     */
    public static boolean hasElementChild(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    public static boolean parseBool(Node node) {
        String value = getString(node);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public static int parseInteger(Node node) {
        String value = getString(node);
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(value).intValue();
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static long parseLong(Node node) {
        String value = getString(node);
        if (value == null || value.length() == 0) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * null for a missing, empty or non-numeric value.
     */
    public static BigDecimal parseBigDecimal(Node node) {
        String value = getString(node);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * null for a missing, empty or malformed value.
     */
    public static UUID parseUUID(Node node) {
        String value = getString(node);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A date in DATE_FORMAT (milliseconds after a '.' are accepted); null when missing or bad.
     */
    public static Date parseDate(Node node) {
        String value = getString(node);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            String fmt = value.indexOf('.') > 0 ? DATE_FORMAT + ".SSS" : DATE_FORMAT;
            return new SimpleDateFormat(fmt, Locale.US).parse(value.replace('T', ' '));
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * The constant of enumClass that the node names: by name, or by ordinal when the text is a
     * number. null when nothing matches.
     */
    public static <T extends Enum<T>> T parseEnumsType(Node node, Class<T> enumClass) {
        String value = getString(node);
        if (value == null || value.length() == 0) {
            return null;
        }
        T ret = parseEnumsName(value, enumClass);
        if (ret == null) {
            try {
                int index = Integer.parseInt(value);
                T[] all = enumClass.getEnumConstants();
                if (index >= 0 && index < all.length) {
                    ret = all[index];
                }
            } catch (NumberFormatException e) {
                ret = parseEnumsNameIgnoreCase(value, enumClass);
            }
        }
        return ret;
    }

    public static <T extends Enum<T>> T parseEnumsName(String name, Class<T> enumClass) {
        if (name == null) {
            return null;
        }
        for (T t : enumClass.getEnumConstants()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }

    public static <T extends Enum<T>> T parseEnumsNameIgnoreCase(String name, Class<T> enumClass) {
        if (name == null) {
            return null;
        }
        for (T t : enumClass.getEnumConstants()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The document's top-level nodes (the root element among them); null when the stream is not
     * XML.
     */
    public static NodeList getNodeListFromInputStream(InputStream is) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            return doc.getChildNodes();
        } catch (Exception e) {
            Log.e(TAG, "getNodeListFromInputStream", e);
            return null;
        }
    }

    /**
     * The top-level element named rootName of the stream, or null.
     */
    public static Node getNodeFromInputStream(InputStream is, String rootName) {
        NodeList list = getNodeListFromInputStream(is);
        for (int i = 0; list != null && i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeName().equals(rootName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Root element rootName of the asset file, or null when the asset is absent or unreadable.
     */
    public static Node getNodeFromAssets(String fileName, String rootName) {
        InputStream is = null;
        try {
            Context ctx = TraderApplication.getTrader().getAppContext();
            is = ctx.getAssets().open(fileName);
            return getNodeFromInputStream(is, rootName);
        } catch (Exception e) {
            Log.w(TAG, "getNodeFromAssets(" + fileName + "): " + e);
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * Root element rootName of the raw resource, or null.
     */
    public static Node getNodeFromResource(int resId, String rootName) {
        InputStream is = null;
        try {
            Context ctx = TraderApplication.getTrader().getAppContext();
            is = ctx.getResources().openRawResource(resId);
            return getNodeFromInputStream(is, rootName);
        } catch (Exception e) {
            Log.w(TAG, "getNodeFromResource(" + resId + "): " + e);
            return null;
        } finally {
            close(is);
        }
    }

    private static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
