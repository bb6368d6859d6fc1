package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.WorkOrderInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Cancels a working order. Arguments: the order element that WorkOrderInfo writes; the Result is parsed back into it.
 */
public class CancelOrderRequest extends BRequest {

    private final WorkOrderInfo mInfo;

    public CancelOrderRequest(OutputStream os, WorkOrderInfo info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "CancelOrder";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
