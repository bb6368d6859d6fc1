package com.zenviro.trader.activity;

import android.support.v4.app.FragmentActivity;

import com.zenviro.trader.R;
import com.zenviro.trader.com.request.MarginRequest;
import com.zenviro.trader.message.Account;

import java.io.OutputStream;

/**
 * Account-transfer dialog of the deposit menu: an amount (account currency) moved to the account
 * of the typed code, sent as AccountTransfer; the server pushes the new balance.
 */
public class AccountTransfer
{
	public static final String TAG = "AccountTransfer";

	public static void showDialog(FragmentActivity activity)
	{
		new AccountTransferDialogFragment().show(activity.getSupportFragmentManager(), TAG);
	}

	public static class AccountTransferDialogFragment extends PaymentActivity.MarginFormDialogFragment
	{
		public AccountTransferDialogFragment()
		{
			super(new int[] { R.string.MarginDocument_AccountTransfer, R.string.AccountTransfer_ToAccount, R.string.Margin_Amount }, 1);
		}

		@Override
		MarginRequest createRequest(OutputStream os, Account account, String[] values)
		{
			return new MarginRequest(os, "AccountTransfer", "accountId", account.getId().toString(),
					"currencyId", account.getCurrency().getId().toString(), "toAccountCode", values[0], "amount", values[1]);
		}
	}
}
