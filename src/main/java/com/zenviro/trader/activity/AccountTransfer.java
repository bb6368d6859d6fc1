package com.zenviro.trader.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Account-transfer dialog of the deposit menu.
 */
public class AccountTransfer
{
	public static final String TAG = "AccountTransfer";

	public static void showDialog(FragmentActivity activity)
	{
		new AccountTransferDialogFragment().show(activity.getSupportFragmentManager(), TAG);
	}

	public static class AccountTransferDialogFragment extends BaseDialogFragment
	{
	}
}
