/*
 * Binds the nine payment-instruction rows of a deposit dialog to the payment info held by a
 * Depositing object, and keeps the two in step. Init builds one ListItemHolder per row layout, and
 * getListItemHolder gives each row its label, required marker, starting text and listeners.
 * PaymentWatcher copies each edit back into the payment info, colours invalid input red and
 * re-evaluates the submit button. Picking a bank account from the chooser dialog stores it, and a
 * move into or out of the IPS type resets which fields are editable. updateView re-reads every row
 * from the payment info. Init has to run before updateView or updateHolder. setButtons has to run
 * before updateView or an account change, because resetViewState uses ips_button without a null
 * check.
 */
package com.zenviro.trader.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BankAccountManager;
import com.zenviro.trader.activity.DepositingActivity.DepositingDialogFragment;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.Depositing.ListItemHolder;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.TraderEnums.AccountBankTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PaymentAdapter {
	/**
	 * Row positions from 0 to 8. Each one indexes TEXT_RES_ID and mListItemHolders, and Init ties
	 * position i to the layout R.id.layout{i}.
	 */
	public static final int EMAIL = 0;
	public static final int CURRENCYVALUE = 1;
	public static final int BANKACCOUNTSELECT = 2;
	public static final int BENEFICIARYNAME = 3;
	public static final int BANKACCOUNT = 4;
	public static final int BANKERNAME = 5;
	public static final int BANKERADDRESS = 6;
	public static final int SWIFTCODE = 7;
	public static final int REMARKS = 8;
	/**
	 * Default label for each position, in the same order as the constants above; a position
	 * outside 0..8 throws ArrayIndexOutOfBoundsException in getTextResId.
	 */
	private static int[] TEXT_RES_ID = {
			R.string.Margin_EmailTel,
			R.string.Margin_Amount,
			R.string.Margin_Beneficiary,
			R.string.Margin_NameOfBeneficiary,
			R.string.Margin_BeneficiaryAccountNumber,
			R.string.Margin_NameOfBanker,
			R.string.Margin_BankersAddress,
			R.string.Margin_SwiftCode,
			R.string.Margin_Remarks
	};

	/**
	 * Starts from the default label and swaps only the banker name and address labels.
	 * ElectricWallet gives wallet labels, for example position 5 gives Margin_WalletName. BankCard
	 * and BankBook give the bank labels, which match the defaults. Any other type, including null,
	 * gives the combined bank-or-wallet labels, but only when the account has no default country.
	 */
	public static int getTextResId(int position,
			AccountBankTypes paymentInfoAccountBankTypes) {
		int ret = TEXT_RES_ID[position];
		if (paymentInfoAccountBankTypes==AccountBankTypes.ElectricWallet) {
			switch (position) {
			case PaymentAdapter.BANKERNAME:
				ret = R.string.Margin_WalletName;
				break;
			case PaymentAdapter.BANKERADDRESS:
				ret = R.string.Margin_WalletAddress;
				break;
			}
		}else if (paymentInfoAccountBankTypes==AccountBankTypes.BankCard||
				paymentInfoAccountBankTypes==AccountBankTypes.BankBook
			) {
			switch (position) {
			case PaymentAdapter.BANKERNAME:
				ret = R.string.Margin_NameOfBanker;
				break;
			case PaymentAdapter.BANKERADDRESS:
				ret = R.string.Margin_BankersAddress;
				break;
			}
		}else{
			// Without a default country the field may hold either a bank or a wallet
			if (TraderApplication.getTrader().getAccount().getBankAccountDefaultCountryId() == -1) {
				switch (position) {
				case PaymentAdapter.BANKERNAME:
					ret = R.string.Margin_BankOrWalletName;
					break;
				case PaymentAdapter.BANKERADDRESS:
					ret = R.string.Margin_BankOrWalletAddress;
					break;
				}
			}
		}
		return ret;
	}
	private FragmentActivity mFragmentActivity;
	private Depositing mDepositing;
	/**
	 * One holder per position, filled by Init; every slot is null until then, so updateHolder and
	 * resetViewState cannot run earlier.
	 */
	private Depositing.ListItemHolder mListItemHolders[] = new Depositing.ListItemHolder[9];
	private View mView;
	private DepositingDialogFragment mDepositingDialogFragment;
	/**
	 * setSubmitButtonEnable checks this for null, so watchers that fire before setButtons is
	 * called do no harm.
	 */
	private Button submit_button = null;
	private Button ips_button = null;


	public PaymentAdapter(FragmentActivity fragmentActivity,
						  DepositingDialogFragment depositingDialogFragment,
			Depositing depositing, View v) {
		mDepositing = depositing;
		mFragmentActivity = fragmentActivity;
		mDepositingDialogFragment = depositingDialogFragment;
		this.mView = v;
	}
	public void setSubmitButtonEnable(boolean enable) {
		if(submit_button!=null)
			submit_button.setEnabled(enable);
	}

	public void setButtons(Button button,Button buttonips) {
		submit_button = button;
		ips_button = buttonips;
	}

	/**
	 * Builds parallel arrays of labels and accounts in the iteration order of the account map and
	 * preselects the account equal to the current one; -1 leaves nothing checked. When there are
	 * no accounts, no dialog is shown.
	 */
	private void onBankAccountSelect(Button btn) {

		String[] selectItems = new String[mDepositing.getBankAccountSetting().getAccountBanks().BankAccounts.size()];
		if(selectItems.length > 0){
			int selected = -1;
			int index = 0;
			final BankAccount[] bankAccounts = new BankAccount[selectItems.length];
			for (BankAccount bAccount : mDepositing.getBankAccountSetting().getAccountBanks().BankAccounts.values()) {
				if (bAccount.equals(mDepositing.getPaymentInfo().getBankAccount())) {
					selected = index;
				}
				bankAccounts[index] = bAccount;
				selectItems[index ++] = bAccount.toDetailString();
			}
			AlertDialog dialog = new AlertDialog.Builder(mFragmentActivity).setSingleChoiceItems(
					selectItems,
					selected,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// A tap applies the account at once, before OK is pressed, so the
							// choice sticks even if the dialog is later dismissed another way.
							onBankAccountChanged(bankAccounts[which]);
						}
					}).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK only refreshes the rows, the editable state and the submit button from
					// the account already stored.
					updateView();
				}
			}).create();
			// A touch outside the dialog cannot close it, so the usual way out is OK, which runs
			// updateView.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	/**
	 * Stores the new account, then resets the view state only when there was no account before or
	 * the IPS type changes. For example, BankCard to BankBook keeps the current state, while
	 * BankCard to IPS resets it.
	 */
	private void onBankAccountChanged(BankAccount bankAccount) {
		BankAccount originBankAccount = mDepositing.getPaymentInfo().getBankAccount();
		mDepositing.getPaymentInfo().setBankAccount(bankAccount);
		if (originBankAccount == null) {
			resetViewState(bankAccount);
		} else if (originBankAccount.getAccountBankTypes()==AccountBankTypes.IPS&&
				bankAccount.getAccountBankTypes()!=AccountBankTypes.IPS) {
			resetViewState(bankAccount);
		} else if (originBankAccount.getAccountBankTypes()!=AccountBankTypes.IPS&&
				bankAccount.getAccountBankTypes()==AccountBankTypes.IPS) {
			resetViewState(bankAccount);
		}
		if(bankAccount.getAccountBankTypes()==AccountBankTypes.IPS){
			Log.i("MY_DEBUG","bankAccount.getIpsState() = " + bankAccount.getIpsState());
			if(bankAccount.getIpsState()!=3){
			}
		}


	}

	/**
	 * Position i is bound to layout i, and every holder is built from the current settings.
	 */
	public void Init() {
		final int resIds[] = { 
				R.id.layout0,
				R.id.layout1,
				R.id.layout2, 
				R.id.layout3,
				R.id.layout4, 
				R.id.layout5,
				R.id.layout6,
				R.id.layout7,
				R.id.layout8
		};
		CustomerSetting setting = TraderApplication.getTrader().getSettings();
		for (int i = 0; i < resIds.length; i++) {
			View convertView = mView.findViewById(resIds[i]);
			ListItemHolder holder = getListItemHolder(setting, i, convertView);
			mListItemHolders[i] = holder;
		}
		// In BankAccountOnly mode the five bank detail fields become read-only, so their values
		// come from the selected account.
		if( TraderApplication.getTrader().getSettings().BankAccountOnly){
			int[] disableIndexs = {BENEFICIARYNAME, BANKACCOUNT,BANKERNAME,BANKERADDRESS,SWIFTCODE};
			for(int i = 0;i<disableIndexs.length;i++){
				if(mListItemHolders[disableIndexs[i]].mEdit!=null)
					mListItemHolders[disableIndexs[i]].mEdit.setEnabled(false);
			}
		}

	}

	/**
	 * A null account changes nothing. An IPS account shows the IPS button, disables the five bank
	 * fields and hides their required markers. Any other type hides the IPS button.
	 */
	private void resetViewState(BankAccount selectBankAccount) {
		if(selectBankAccount!=null) {
			ips_button.setVisibility(selectBankAccount.getAccountBankTypes() == AccountBankTypes.IPS?View.VISIBLE:View.GONE);
			int[] disableIndexs = {BENEFICIARYNAME, BANKACCOUNT,BANKERNAME,BANKERADDRESS,SWIFTCODE};
			if(selectBankAccount.getAccountBankTypes()==AccountBankTypes.IPS){
				for (int i = 0; i < disableIndexs.length; i++) {
					if (mListItemHolders[disableIndexs[i]].mEdit != null)
						mListItemHolders[disableIndexs[i]].mEdit.setEnabled(false);
				}
			}else{
				// This flag holds BankAccountOnly, so when it is true the fields are disabled
				// rather than enabled.
				boolean allowEditBankAccount = TraderApplication.getTrader().getSettings().BankAccountOnly;
				for (int i = 0; i < disableIndexs.length; i++) {
					if (mListItemHolders[disableIndexs[i]].mEdit != null)
						mListItemHolders[disableIndexs[i]].mEdit.setEnabled(!allowEditBankAccount);
				}
			}
			// SWIFTCODE is left out here, and getListItemHolder never sets its marker either.
			int[] emptyEnableIndexs = {BENEFICIARYNAME, BANKACCOUNT,BANKERNAME,BANKERADDRESS};
			if(selectBankAccount.getAccountBankTypes()==AccountBankTypes.IPS){
				for (int i = 0; i < emptyEnableIndexs.length; i++) {
					if (mListItemHolders[emptyEnableIndexs[i]].text_notEmpty != null)
						mListItemHolders[emptyEnableIndexs[i]].text_notEmpty.setVisibility(View.INVISIBLE);
				}
			}else{
				// Outside IPS, each required marker shows again only when the customer settings
				// forbid that field from being empty.
				CustomerSetting customerSetting = TraderApplication.getTrader().getSettings();
				for (int i = 0; i < emptyEnableIndexs.length; i++) {
					ListItemHolder holder = mListItemHolders[emptyEnableIndexs[i]];
					if (holder.text_notEmpty != null) {
						switch (emptyEnableIndexs[i]) {
							case BENEFICIARYNAME:
								holder.text_notEmpty.setVisibility(
										customerSetting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BeneficiaryName) ?
												View.VISIBLE :View.INVISIBLE);
								break;
							case PaymentAdapter.BANKACCOUNT:
								holder.text_notEmpty.setVisibility(
										customerSetting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAccountNo) ?
												View.VISIBLE :View.INVISIBLE);
								break;
							case PaymentAdapter.BANKERNAME:
								holder.text_notEmpty.setVisibility(
										customerSetting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankName) ?
												View.VISIBLE :View.INVISIBLE);
								break;
							case PaymentAdapter.BANKERADDRESS:
								holder.text_notEmpty.setVisibility(
										customerSetting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAddress) ?
												View.VISIBLE :View.INVISIBLE);
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * The submit button is enabled only when checkNotEmptyAble returns a negative value; zero or
	 * above disables it.
	 */
	private void updateSubmitButtonEnable() {
		if(mDepositing.getPaymentInfo().checkNotEmptyAble()>=0){
			setSubmitButtonEnable(false);
		}else{
			setSubmitButtonEnable(true);
		}
	}

	/**
	 * Order matters: the rows are refreshed first, then the editable state for the current
	 * account, then the submit button, which sees the values the watchers have just written.
	 */
	public void updateView() {
		for (int i = 0; i < mListItemHolders.length; i++) {
			updateHolder(i);

		}
		resetViewState(mDepositing.getPaymentInfo().getBankAccount());
		updateSubmitButtonEnable();

	}

	/**
	 * Relabels the row for the current bank type and reloads its text. setText fires the row's
	 * PaymentWatcher, which writes the value back, recolours the field and rechecks the submit
	 * button.
	 */
	public void updateHolder(int position) {
		ListItemHolder holder = mListItemHolders[position];
		// The BANKACCOUNTSELECT row shows its value on mBtn1 rather than an edit field.
		holder.mText.setText(getTextResId(position, mDepositing.getPaymentInfoAccountBankTypes()));

		switch (position) {
		case EMAIL:
			holder.mEdit.setText(mDepositing.getPaymentInfo().emailOrPhoneNumber);
			break;
		case BANKACCOUNTSELECT:
			BankAccount bankAccount = mDepositing.getPaymentInfo().getBankAccount();
			holder.mBtn1.setText(bankAccount == null ? "-" : bankAccount.toDetailString());
			break;
		case CURRENCYVALUE:
			holder.mEdit.setText(mDepositing.getPaymentInfo().currencyValue);	
			holder.mBtn1.setText(mDepositing.getPaymentInfo().getCurrencyName());
			Log.d("PaymentInfo", "mDepositing.getPaymentInfo().currency = "+mDepositing.getPaymentInfo().getCurrencyName());
			break;

		case BENEFICIARYNAME:
			holder.mEdit.setText(mDepositing.getPaymentInfo().beneficiaryName);
			break;			

		case BANKACCOUNT:
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankAccount);
			break;			

		case BANKERNAME:
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerName);
			Log.d("MY_DEBUG","mDepositing.getPaymentInfo().bankerName = "+mDepositing.getPaymentInfo().bankerName);
			break;		

		case BANKERADDRESS:
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerAddress);
			break;

		case SWIFTCODE:
			holder.mEdit.setText(mDepositing.getPaymentInfo().swiftCode);
			break;

		case REMARKS:
			holder.mEdit.setText(mDepositing.getPaymentInfo().remarks);
			break;

		}
	}


	/**
	 * In each case the watcher is attached before setText, so the starting value is checked and
	 * coloured at once. The submit check this triggers is harmless before setButtons because of
	 * the null check.
	 */
	public Depositing.ListItemHolder getListItemHolder(
			CustomerSetting setting, int position, View convertView) {
		final Depositing.ListItemHolder holder = new Depositing.ListItemHolder(convertView, position);
		holder.mText.setText(getTextResId(position, mDepositing.getPaymentInfoAccountBankTypes()));
		switch (position) {
		case EMAIL:
			holder.text_notEmpty.setVisibility(
					setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.Email) ?
							View.VISIBLE : View.INVISIBLE );
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().emailOrPhoneNumber);
			break;
		case CURRENCYVALUE:
			holder.text_notEmpty.setVisibility(
					setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.Amount) ?
							View.VISIBLE : View.INVISIBLE );
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					// Truncate the amount to the currency's decimal places when the field loses focus
					if(hasFocus)
						return;
					// Truncates toward zero to the currency's decimal places; with Decimals 2,
					// "12.349" becomes 12.34. getBigDecimal is given ZERO as its fallback value.
					EditText editText = (EditText)v;
					String value = editText.getText().toString();
					java.math.BigDecimal curValue = MyStringHelper.getBigDecimal(value, BigDecimal.ZERO).setScale(mDepositing.getPaymentInfo().getCurrency().Decimals, RoundingMode.DOWN);
					// Text is rewritten only when it differs, which avoids firing the watcher for
					// nothing.
					if(!value.equals(curValue.toString()))
					editText.setText(curValue.toString());
					mDepositing.getPaymentInfo().currencyValue = curValue.toString();

				}
			});
			holder.mEdit.setText(mDepositing.getPaymentInfo().currencyValue);
			holder.mBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Currency selection is handled by the payment info, which receives the button
					// so it can update the button's text.
					mDepositing.getPaymentInfo().onCurrencyChange(view.getContext(), (Button) view);
				}
			});
			holder.mBtn1.setText(mDepositing.getPaymentInfo().getCurrencyName());
			break;
		case PaymentAdapter.BANKACCOUNTSELECT:
			BankAccount bankAccount = mDepositing.getPaymentInfo().getBankAccount();
			holder.mBtn1.setText(bankAccount == null ? "-" : bankAccount.toDetailString());
			holder.mBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBankAccountSelect((Button) view);
				}
			});
			holder.mBtn2.setText(R.string.Add);
			// Add stays active only when the account may edit bank accounts and fewer accounts
			// exist than MaxCustomerBankNo allows; with a limit of 3 and 3 accounts it is
			// disabled.
			if(TraderApplication.getTrader().getAccount().isAllowEditBankAccount() &&
					TraderApplication.getTrader().getSettings().MaxCustomerBankNo >
									  mDepositing.getBankAccounts().length){

				holder.mBtn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BankAccountManager.showBankAccountEditDialog(mFragmentActivity, null,
																	 mDepositingDialogFragment);
					}
				});
			}else {
				holder.mBtn2.setEnabled(false);
			}
			break;

		case PaymentAdapter.BENEFICIARYNAME:
			holder.text_notEmpty.setVisibility(
					setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BeneficiaryName) ?
							View.VISIBLE :View.INVISIBLE);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().beneficiaryName);
			break;

		case PaymentAdapter.BANKACCOUNT:
			holder.text_notEmpty.setVisibility(
					setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAccountNo) ?
							View.VISIBLE :View.INVISIBLE);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankAccount);
			break;

		case PaymentAdapter.BANKERNAME:
			holder.text_notEmpty.setVisibility(
					setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankName) ?
							View.VISIBLE :View.INVISIBLE);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerName);
			break;

		case PaymentAdapter.BANKERADDRESS:
			holder.text_notEmpty.setVisibility(
					setting.isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption.BankAddress) ?
							View.VISIBLE :View.INVISIBLE);
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().bankerAddress);
			break;

		case PaymentAdapter.SWIFTCODE:
			// A hidden SWIFT row gets no watcher, so swiftCode is never written from this field.
			if (setting.isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption.SwiftCode)) {
				holder.mView.setVisibility(View.GONE);
			} else {
				holder.mText.setText(R.string.Margin_SwiftCode);
				holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
				holder.mEdit.setText(mDepositing.getPaymentInfo().swiftCode);
			}
			break;

		case PaymentAdapter.REMARKS:
			holder.mEdit.addTextChangedListener(new PaymentWatcher(holder));
			holder.mEdit.setText(mDepositing.getPaymentInfo().remarks);
			break;

		}
		return holder;
	}

	/**
	 * Writes each edited value into the matching payment info field, chosen by the position
	 * captured from the holder when the watcher is created.
	 */
	private class PaymentWatcher implements TextWatcher {

		private ListItemHolder holder;
		private int position;
		public PaymentWatcher(ListItemHolder holder) {
			this.holder = holder;
			position = holder.mPosition;

		}

		@Override
		public void afterTextChanged(Editable s) {
			String value = s.toString();
			switch(position){
			case EMAIL:
				mDepositing.getPaymentInfo().emailOrPhoneNumber = value;
				// Black means valid input, which is an email address or a phone number. A disabled
				// field is always black, so read-only values never show red.
				if (MyStringHelper.isEmail(value) || MyStringHelper.isPhoneNumbers(value) || !holder.mEdit.isEnabled()) {
					holder.mEdit.setTextColor(Color.BLACK);
				} else {
					holder.mEdit.setTextColor(Color.RED);
				}
				break;
			case CURRENCYVALUE:{
				// currencyValue stores the parsed value's string rather than the raw text.
				java.math.BigDecimal curValue = MyStringHelper.getBigDecimal(value, BigDecimal.ZERO);
				mDepositing.getPaymentInfo().currencyValue = curValue.toString();

				// The amount must be greater than zero; zero or a negative amount turns red.
				boolean ret = curValue.compareTo(BigDecimal.ZERO)>0;
				if(ret || !holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.BLACK);
				else
					holder.mEdit.setTextColor(Color.RED);
				break;
				}
			case BENEFICIARYNAME:
				mDepositing.getPaymentInfo().beneficiaryName = value;
				// At least two characters are needed: "A" is red and "Al" is black.
				if ((value!=null && value.length() > 1) || !holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.BLACK);
				else
					holder.mEdit.setTextColor(Color.RED);
				break;
			case BANKACCOUNT:
				mDepositing.getPaymentInfo().bankAccount = value;
				if ((value!=null && value.length() > 1) || !holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.BLACK);
				else
					holder.mEdit.setTextColor(Color.RED);
				break;
			case BANKERNAME:
				mDepositing.getPaymentInfo().bankerName = value;
				if ((value!=null && value.length() > 1) || !holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.BLACK);
				else
					holder.mEdit.setTextColor(Color.RED);
				break;
			case BANKERADDRESS:
				mDepositing.getPaymentInfo().bankerAddress = value;
				if ((value!=null && value.length() > 1) || !holder.mEdit.isEnabled())
					holder.mEdit.setTextColor(Color.BLACK);
				else
					holder.mEdit.setTextColor(Color.RED);
				break;
			// The SWIFT code and the remarks are stored without any colour check.
			case SWIFTCODE:
				mDepositing.getPaymentInfo().swiftCode = value;
				break;
			case REMARKS:
				mDepositing.getPaymentInfo().remarks = value;
				break;
			}
			// Every edit in any row re-evaluates the submit button.
			updateSubmitButtonEnable();
		}

		/**
		 * Only afterTextChanged is used; this callback and the next do nothing.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

	}

}
