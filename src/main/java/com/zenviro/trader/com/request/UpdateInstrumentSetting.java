package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.InstruementInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Saves the account's chosen instrument list. Arguments: the element that InstruementInfo writes; the Result is parsed back into it.
 */
public class UpdateInstrumentSetting extends BRequest {

    private final InstruementInfo mInfo;

    public UpdateInstrumentSetting(OutputStream os, InstruementInfo info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "UpdateInstrumentSetting";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
