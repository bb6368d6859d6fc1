/*
 * Builds a request whose method name is fixed in the constructor and whose arguments are the
 * varargs read in name, value pairs; afterwards isAccepted reports whether content_result said
 * true or OK, ignoring case.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * A deposit-menu request (ApprovePayment, AccountTransfer) of named text arguments, given as
 * name, value pairs; the Result's content_result true (or OK) means accepted.
 */
public class MarginRequest extends BRequest {

    private final String[] mNameValues;
    private boolean mIsAccepted = false;

    public MarginRequest(OutputStream os, String method, String... nameValues) {
        super(os, null);
        this.methods = method;
        mNameValues = nameValues;
    }

    @Override
    public ComunicationObject BuildRequest() {
        // Pairs are taken only while both halves exist, so for ("a", "1", "b") only a=1 is sent
        // and the lone b is dropped.
        for (int i = 0; i + 1 < mNameValues.length; i += 2) {
            addArgument(mNameValues[i], mNameValues[i + 1]);
        }
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        Node result = getResultNode(node, "content_result");
        String value = result == null ? null : MyDom.getString(result);
        // A missing content_result leaves the flag false.
        mIsAccepted = "true".equalsIgnoreCase(value) || "OK".equalsIgnoreCase(value);
    }

    public boolean isAccepted() {
        return mIsAccepted;
    }
}
