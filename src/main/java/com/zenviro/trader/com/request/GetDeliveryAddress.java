/*
 * Sends GetDeliveryAddress with the current account Id and the MakeDelivery's instrument Id, then
 * stores the Result's DeliveryAddresses text on that MakeDelivery. It overrides onResult, so the
 * inherited parse into info does not run and only this one text is read.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Asks for the delivery addresses the account may choose for an instrument. The Result's
 * DeliveryAddresses text is "id|address,id|address,...".
 */
public class GetDeliveryAddress extends BRequest {

    private final MakeDelivery mMakeDelivery;

    public GetDeliveryAddress(OutputStream os, MakeDelivery info) {
        super(os, info);
        mMakeDelivery = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "GetDeliveryAddress";
        this.arguments = new Element("Arguments");
        addArgument("accountId",
                toText(TraderApplication.getTrader().getTraderData().getAccount().Id));
        // The instrument must already be set on MakeDelivery; a null instrument Id is sent as
        // empty text.
        addArgument("instrumentId", toText(mMakeDelivery.getInstrument().Id));
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        // A null text is stored as an empty string, so the MakeDelivery never receives null here.
        String addresses = MyDom.getString(getResultNode(node, "DeliveryAddresses"));
        mMakeDelivery.setDeliveryAddressesInfo(addresses == null ? "" : addresses);
    }
}
