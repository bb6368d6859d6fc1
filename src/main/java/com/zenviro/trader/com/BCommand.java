/*
 * Turns a pushed Commands document into a list of QuotationCmd objects. parsePrice parses a packet
 * body as XML and hands the root to parserXml. parserXml walks the root's direct children, skips
 * non-element nodes, parses each QuotationCommand into a new QuotationCmd, and logs and skips
 * other elements. Results are appended to mCmdList, which getCmdList returns directly, so repeated
 * parses accumulate.
 */
package com.zenviro.trader.com;

import android.util.Log;

import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.QuotationCmd;
import com.zenviro.trader.tcp.PackageHead;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Commands pushed by the server: {@code <Commands><QuotationCommand>...</QuotationCommand>...</Commands>}.
 * Each QuotationCommand becomes a QuotationCmd; other commands are skipped.
 */
public class BCommand implements MessagePackable {

    private static final String TAG = "BCommand";

    public static final String ELEMENT_QUOTATION_COMMAND = "QuotationCommand";

    /**
     * Typed as Object, but only QuotationCmd instances are added here.
     */
    private final List<Object> mCmdList = new ArrayList<Object>();

    public BCommand() {
    }

    public List<Object> getCmdList() {
        return mCmdList;
    }

    @Override
    public void parserXml(Node node) {
        if (node == null) {
            return;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            // Whitespace text and comments between commands are not elements and are skipped.
            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (ELEMENT_QUOTATION_COMMAND.equals(item.getNodeName())) {
                QuotationCmd cmd = new QuotationCmd();
                cmd.parserXml(item);
                mCmdList.add(cmd);
            } else {
                Log.w(TAG, "skip command <" + item.getNodeName() + ">");
            }
        }
    }

    /**
     * A price packet (head flag IsPrice) holds the same {@code <Commands>} document in UTF-8.
     */
    public void parsePrice(PackageHead head, byte[] content) {
        // Null or empty content leaves the list unchanged.
        if (content == null || content.length == 0) {
            return;
        }
        try {
            Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content));
            parserXml(dom.getDocumentElement());
        } catch (Exception e) {
            Log.e(TAG, "parsePrice", e);
        }
    }
}
