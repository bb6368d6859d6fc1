/*
 * Sends GetAccountBanksApproved for the current account and keeps the inherited onResult, which
 * checks the Result and parses it into the AccountBanks given to the constructor.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.AccountBanks;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Asks for the account's approved bank accounts. The Result (BankAccount elements) is parsed into
 * AccountBanks.
 */
public class GetAccountBanksApprovedRequest extends BRequest {

    public GetAccountBanksApprovedRequest(OutputStream os, AccountBanks info) {
        super(os, info);
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "GetAccountBanksApproved";
        this.arguments = new Element("Arguments");
        // A null account Id goes out as an empty accountId through toText.
        addArgument("accountId",
                toText(TraderApplication.getTrader().getTraderData().getAccount().Id));
        return super.BuildRequest();
    }
}
