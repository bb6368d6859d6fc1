package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.BMessage;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Changes the login password or the telephone PIN. Arguments: the element that the password info writes; the Result is parsed back into it.
 */
public class UpdatePasswordRequest extends BRequest {

    private final BMessage mInfo;

    public UpdatePasswordRequest(OutputStream os, BMessage info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "UpdatePassword";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
