package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.activity.WorkmodifyController;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Modifies a working order's price or lot. Arguments: the element that WorkModifiy writes; the Result is parsed back into it.
 */
public class ModifyOrderRequest extends BRequest {

    private final WorkmodifyController.WorkModifiy mInfo;

    public ModifyOrderRequest(OutputStream os, WorkmodifyController.WorkModifiy info) {
        super(os, info);
        mInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "ModifyOrder";
        this.arguments = new Element("Arguments");
        addArgument(mInfo);
        return super.BuildRequest();
    }
}
