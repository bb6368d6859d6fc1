package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's money: the summary in the account currency, and for a multi-currency account one
 * fund per currency.
 */
public class AccountFund {
    public Fund mFund = new Fund();
    public List<Fund> mCurrencyFundList = new ArrayList<Fund>();

    public void clear() {
        mFund = new Fund();
        mCurrencyFundList = new ArrayList<Fund>();
    }
}
