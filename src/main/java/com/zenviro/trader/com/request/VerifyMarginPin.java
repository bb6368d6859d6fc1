package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.VerifyMarginPinInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Checks the margin PIN. Arguments: the element that VerifyMarginPinInfo writes; the Result is parsed back into it.
 */
public class VerifyMarginPin extends BRequest {

    private final VerifyMarginPinInfo mInfo;

    public VerifyMarginPin(OutputStream os, VerifyMarginPinInfo info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "VerifyMarginPin";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
