package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.AccountBanks;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Asks for bank reference data: with an empty countryId the base data (countries and the banks
 * common to all), otherwise the banks, provinces and cities of that country. The Result is parsed
 * into AccountBanks.
 */
public class AccountBankReferenceDataRequest extends BRequest {

    private final AccountBanks mAccountBanks;

    public AccountBankReferenceDataRequest(OutputStream os, AccountBanks info) {
        super(os, info);
        mAccountBanks = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "GetAccountBankReferenceData";
        this.arguments = new Element("Arguments");
        addArgument("accountId",
                toText(TraderApplication.getTrader().getTraderData().getAccount().Id));
        addArgument("countryId", mAccountBanks.getRequestCountryId());
        return super.BuildRequest();
    }
}
