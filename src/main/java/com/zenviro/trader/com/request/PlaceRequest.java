package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Places the orders of a PlacingInstruction. The Result's ErrorCode element (one Order element
 * per placed order, ErrorCode "OK" or a transaction error code) becomes the instruction's result
 * error code.
 */
public class PlaceRequest extends BRequest {

    private final PlacingInstruction mPlacingInstruction;

    public PlaceRequest(OutputStream os, PlacingInstruction info) {
        super(os, info);
        mPlacingInstruction = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "Place";
        this.arguments = new Element("Arguments");
        addArgument(mPlacingInstruction);
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        Node codeNode = getResultNode(node, "ErrorCode");
        if (codeNode != null) {
            ErrorCode errorCode = new ErrorCode();
            errorCode.parserXml(codeNode);
            mPlacingInstruction.setResultErrorCode(errorCode);
        }
    }
}
