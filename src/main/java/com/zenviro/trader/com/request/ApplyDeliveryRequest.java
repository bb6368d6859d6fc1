/*
 * Sends the ApplyDelivery call with the delivery XML from MakeDelivery as its only argument, and
 * writes the outcome back into that same MakeDelivery. The XML is parsed while the request is
 * built, so a malformed string comes out of onRequest as a ConnectionException rather than an
 * unchecked exception. After the usual checks for a missing or Error Result, the result code is
 * always stored, while balance and usable margin are copied only when the Result holds them.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;
import java.io.StringReader;

import nu.xom.Builder;
import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Applies for physical delivery. Arguments: the ApplyDelivery element of
 * MakeDelivery.getSubmitXmlString. The Result's content_result is "OK" or an error code; Balance
 * and UsableMargin give the account's values after the application.
 */
public class ApplyDeliveryRequest extends BRequest {

    private final MakeDelivery mMakeDelivery;

    public ApplyDeliveryRequest(OutputStream os, MakeDelivery info) {
        super(os, info);
        mMakeDelivery = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "ApplyDelivery";
        this.arguments = new Element("Arguments");
        String xml = mMakeDelivery.getSubmitXmlString();
        try {
            // The parsed root still belongs to its XOM Document, so it is copied before appending;
            // an element can have only one parent, so appending the attached root itself would
            // fail.
            Element apply = new Builder().build(new StringReader(xml)).getRootElement();
            this.arguments.appendChild(apply.copy());
        } catch (Exception e) {
            throw new IllegalStateException("ApplyDelivery xml: " + xml, e);
        }
        return super.BuildRequest();
    }

    @Override
    public void onRequest() throws ConnectionException {
        try {
            super.onRequest();
        } catch (IllegalStateException e) {
            throw new ConnectionException("ApplyDeliveryRequest", e);
        }
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        String code = MyDom.getString(getResultNode(node, "content_result"));
        mMakeDelivery.setErrorCode(code == null ? "" : code);
        Node balance = getResultNode(node, "Balance");
        if (balance != null) {
            mMakeDelivery.setBalance(MyDom.getString(balance));
        }
        Node usableMargin = getResultNode(node, "UsableMargin");
        if (usableMargin != null) {
            mMakeDelivery.setUsableMargin(MyDom.getString(usableMargin));
        }
    }
}
