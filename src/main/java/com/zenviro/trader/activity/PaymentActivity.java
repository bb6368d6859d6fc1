package com.zenviro.trader.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Approve-payment dialog of the deposit menu.
 */
public class PaymentActivity
{
	public static final String TAG = "PaymentActivity";

	public static void showDialog(FragmentActivity activity)
	{
		new PaymentDialogFragment().show(activity.getSupportFragmentManager(), TAG);
	}

	public static class PaymentDialogFragment extends BaseDialogFragment
	{
	}
}
