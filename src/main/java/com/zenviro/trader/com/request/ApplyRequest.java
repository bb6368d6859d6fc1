package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.data.AccountBankSetting;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Applies to add, modify or delete a customer bank account. The 19 values of
 * BankAccountSubmitInfo.getSubmitStrings go out as named arguments, in that order; the Result's
 * content_result (or approved) is the result code.
 */
public class ApplyRequest extends BRequest {

    /**
     * Argument names, in the order of BankAccountSubmitInfo.getSubmitStrings.
     */
    public static final String[] ARGUMENT_NAMES = new String[]{
            "id", "accountBankApprovedId", "accountId", "countryId", "bankId", "bankName",
            "accountBankNo", "accountBankType", "accountOpener", "accountBankProp",
            "accountBankBCId", "accountBankBCName", "idType", "idNo", "bankProvinceId",
            "bankCityId", "bankAddress", "swiftCode", "applicationType"};

    private final AccountBankSetting.BankAccountSubmitInfo mSubmitInfo;

    public ApplyRequest(OutputStream os, AccountBankSetting.BankAccountSubmitInfo info) {
        super(os, info);
        mSubmitInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "ApplyBankAccount";
        this.arguments = new Element("Arguments");
        String[] values = mSubmitInfo.getSubmitStrings();
        for (int i = 0; i < ARGUMENT_NAMES.length && i < values.length; i++) {
            addArgument(ARGUMENT_NAMES[i], values[i]);
        }
        return super.BuildRequest();
    }
}
