/*
 * Holds the data behind the demand-deposit screen: a bank account setting, payment info and two
 * list adapters. The constructor copies the setting's account map values into an array, and
 * getPaymentInfoAccountBankTypes reads the account type of the payment's selected bank account.
 * ListItemHolder keeps one list row's views and its position.
 */
package com.zenviro.trader.data;

import android.view.View;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.PaymentInfo;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.widget.MyButton;
import com.zenviro.trader.widget.MyEditText;
import com.zenviro.trader.widget.MyTextView;

//活期存取相关的数据
public class Depositing {
	private BankAccount BankAccounts[];
	private PaymentInfo mPaymentInfo = new PaymentInfo();
	/**
	 * Field initializers run before the constructor body, so this setting already exists when the
	 * constructor reads its accounts.
	 */
	private AccountBankSetting mBankAccountSetting = new AccountBankSetting();// 银行帐号设置界面
	private AccountBankEditAdapter mAccountBankEditAdapter = null;
	private PaymentAdapter mPaymentAdapter = null;

	public BankAccount[] getBankAccounts() {
		return BankAccounts;
	}

	public void setBankAccounts(BankAccount[] bankAccounts) {
		BankAccounts = bankAccounts;
	}

	public Depositing() {
		// Sizes the array from the map's values, then fills it in the map's iteration order, so
		// the array's order follows that map.
		BankAccounts = new BankAccount[getBankAccountSetting()
				.getAccountBanks().BankAccounts.values().size()];
		int i = 0;
		for (BankAccount bAccount : getBankAccountSetting().getAccountBanks().BankAccounts
				.values()) {
			BankAccounts[i++] = bAccount;
		}
	}

	public AccountBankSetting getBankAccountSetting() {
		return mBankAccountSetting;
	}

	public void setBankAccountSetting(AccountBankSetting bankAccountSetting) {
		this.mBankAccountSetting = bankAccountSetting;
	}

	public PaymentInfo getPaymentInfo() {
		return mPaymentInfo;
	}

	/**
	 * Falls back to Other when there is no payment info or it has no bank account yet.
	 */
	public TraderEnums.AccountBankTypes getPaymentInfoAccountBankTypes() {
		TraderEnums.AccountBankTypes type = TraderEnums.AccountBankTypes.Other;
		if (mPaymentInfo != null) {
			if (mPaymentInfo.getBankAccount() != null) {
				type = mPaymentInfo.getBankAccount().getAccountBankTypes();
			}
		}
		return type;
	}

	// 列表
	public static class ListItemHolder {
		public MyTextView mText;
		public MyEditText mEdit;
		public MyButton mBtn1;
		public MyButton mBtn2;
		public TextView text_notEmpty;
		public View mView;
		public int mPosition;

		/**
		 * Looks up each child view of the row by id once, so later binding can reuse these fields.
		 */
		public ListItemHolder(View c, int position) {
			mView = c;
			mPosition = position;
			text_notEmpty = (TextView) c.findViewById(R.id.text_notEmpty);
			mText = (MyTextView) c.findViewById(R.id.text_name);
			mEdit = (MyEditText) c.findViewById(R.id.value_edit);
			mBtn1 = (MyButton) c.findViewById(R.id.button1);
			mBtn2 = (MyButton) c.findViewById(R.id.button2);

		}

	}
}
