package com.zenviro.trader.activity;

import android.support.v4.app.FragmentActivity;

import com.zenviro.trader.activity.DepositingActivity.DepositingDialogFragment;
import com.zenviro.trader.message.BankAccount;

/**
 * Bank-account dialogs of the deposit menu: the list of the account's bank accounts, and the
 * edit form for one bank account (a null bank account means a new one).
 */
public class BankAccountManager
{
	public static final String TAG_MANAGER = "BankAccountManagerDialog";
	public static final String TAG_EDIT = "BankAccountEditDialog";

	public static void showBankAccountManagerDialog(FragmentActivity activity)
	{
		new BankAccountManagerDialogFragment().show(activity.getSupportFragmentManager(), TAG_MANAGER);
	}

	/**
	 * @param depositingDialogFragment the payment-instruction dialog the edit was opened from, or
	 *                                 null; it is told of the saved bank account.
	 */
	public static void showBankAccountEditDialog(FragmentActivity activity, BankAccount bankAccount,
			DepositingDialogFragment depositingDialogFragment)
	{
		BankAccountEditDialogFragment fragment = new BankAccountEditDialogFragment();
		fragment._bankAccount = bankAccount;
		fragment._depositingDialogFragment = depositingDialogFragment;
		fragment.show(activity.getSupportFragmentManager(), TAG_EDIT);
	}

	public static class BankAccountManagerDialogFragment extends BaseDialogFragment
	{
	}

	public static class BankAccountEditDialogFragment extends BaseDialogFragment
	{
		private BankAccount _bankAccount = null;
		private DepositingDialogFragment _depositingDialogFragment = null;
	}
}
