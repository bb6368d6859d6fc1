package com.zenviro.trader.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Payment-instruction (deposit notice) dialog of the deposit menu.
 */
public class DepositingActivity
{
	public static final String TAG = "DepositingActivity";

	public static void showDialog(FragmentActivity activity)
	{
		new DepositingDialogFragment().show(activity.getSupportFragmentManager(), TAG);
	}

	public static class DepositingDialogFragment extends BaseDialogFragment
	{
	}
}
