package com.zenviro.trader.com.result;

import com.zenviro.trader.R;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A failed request is answered with {@code <Result InvokeId="uuid"><Error Code="code">text</Error></Result>}.
 */
public class ErrorResult {

    public static final String ELEMENT_ERROR = "Error";
    public static final String ATTR_CODE = "Code";

    /**
     * True when node is an Error element or has one as a child.
     */
    public static boolean isErrorNode(Node node) {
        return getErrorElement(node) != null;
    }

    private static Node getErrorElement(Node node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && ELEMENT_ERROR.equals(node.getNodeName())) {
            return node;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && ELEMENT_ERROR.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The Code attribute of the error, or null.
     */
    public static String getErrorCode(Node node) {
        Node error = getErrorElement(node);
        if (error == null) {
            return null;
        }
        NamedNodeMap attrs = error.getAttributes();
        Node code = attrs == null ? null : attrs.getNamedItem(ATTR_CODE);
        return code == null ? null : code.getNodeValue();
    }

    /**
     * The text of the error, or null.
     */
    public static String getErrorMessage(Node node) {
        Node error = getErrorElement(node);
        return error == null ? null : error.getTextContent();
    }

    /**
     * The string resource for the error code: a transaction error code maps to its message,
     * anything else to the general communication error.
     */
    public static int getMessageStringId(Node node) {
        String code = getErrorCode(node);
        if (code != null) {
            HashMap<String, Integer> map = ErrorCode.getCodeKeyString();
            if (map.containsKey(code)) {
                return map.get(code);
            }
        }
        return R.string.CommunicationErrorPlsRetry;
    }
}
