/*
 * Sends PaymentInstruction for the current account, flattening the PaymentInfo into named text
 * arguments in a fixed order. The Result goes to the inherited onResult, which checks it and
 * parses it back into the same PaymentInfo.
 */
package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.PaymentInfo;

import java.io.OutputStream;

import nu.xom.Element;

/**
 * Sends a payment (withdrawal) instruction for the current account. The Result is parsed back
 * into the PaymentInfo.
 */
public class PaymentInstructionRequest extends BRequest {

    private final PaymentInfo mPaymentInfo;

    public PaymentInstructionRequest(OutputStream os, PaymentInfo info) {
        super(os, info);
        mPaymentInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "PaymentInstruction";
        this.arguments = new Element("Arguments");
        addArgument("accountId",
                toText(TraderApplication.getTrader().getTraderData().getAccount().Id));
        // A null currency sends an empty currencyId instead of failing; plain string fields that
        // are null also go out as empty text through addArgument.
        Currency currency = mPaymentInfo.getCurrency();
        addArgument("currencyId", currency == null ? "" : toText(currency.getId()));
        addArgument("amount", mPaymentInfo.currencyValue);
        addArgument("emailOrPhoneNumber", mPaymentInfo.emailOrPhoneNumber);
        addArgument("beneficiaryName", mPaymentInfo.beneficiaryName);
        BankAccount bankAccount = mPaymentInfo.getBankAccount();
        // Both the chosen saved bank account's Id and the free-text bankAccount field are sent;
        // with no saved account the Id is empty.
        addArgument("bankAccountId", bankAccount == null ? "" : toText(bankAccount.Id));
        addArgument("bankAccount", mPaymentInfo.bankAccount);
        addArgument("bankerName", mPaymentInfo.bankerName);
        addArgument("bankerAddress", mPaymentInfo.bankerAddress);
        addArgument("swiftCode", mPaymentInfo.swiftCode);
        addArgument("remarks", mPaymentInfo.remarks);
        return super.BuildRequest();
    }
}
