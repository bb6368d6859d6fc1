package com.zenviro.trader.data;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Writes what the user types in a text row of the bank-account form into the submit info and
 * re-checks whether the form can be sent. Rows: 2 bank name, 5 SWIFT code, 6 bank address,
 * 8 account holder, 10 account number, 13 id number.
 */
public class BankAccountWatcher implements TextWatcher {
    private final int mPosition;
    private final Depositing.ListItemHolder mHolder;
    private final AccountBankSetting mSetting;

    public BankAccountWatcher(int position, Depositing.ListItemHolder holder, AccountBankSetting setting) {
        mPosition = position;
        mHolder = holder;
        mSetting = setting;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        AccountBankSetting.BankAccountSubmitInfo info = mSetting.getSubmitInfo();
        switch (mPosition) {
            case AccountBankEditAdapter.Position_Item.BankName:
                info.bankName = value;
                break;
            case AccountBankEditAdapter.Position_Item.SwoftCode:
                info.swiftCode = value;
                break;
            case AccountBankEditAdapter.Position_Item.BankAddress:
                info.bankAddress = value;
                break;
            case AccountBankEditAdapter.Position_Item.BankAccountOpen:
                info.accountOpener = value;
                break;
            case AccountBankEditAdapter.Position_Item.BankNo:
                info.accountBankNo = value;
                break;
            case AccountBankEditAdapter.Position_Item.IdNo:
                info.idNo = value;
                break;
            default:
                return;
        }
        mSetting.updateHolderViewStateAndValue(mPosition, true, mHolder);
    }
}
