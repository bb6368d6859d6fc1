package com.zenviro.trader.activity;

import android.support.v4.app.FragmentActivity;

import com.zenviro.trader.data.MakeOrder;

/**
 * Close-positions dialog for a close order (Trader.createDQCloseOrders).
 */
public class CloseOrderActivity
{
	public static final String TAG = "CloseOrderActivity";

	public static void showDialog(FragmentActivity activity, MakeOrder makeOrder)
	{
		CloseOrderDialogFragment fragment = CloseOrderDialogFragment.newInstance(makeOrder);
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}

	public static class CloseOrderDialogFragment extends BaseDialogFragment
	{
		private MakeOrder _makeOrder = null;

		public static CloseOrderDialogFragment newInstance(MakeOrder makeOrder)
		{
			CloseOrderDialogFragment fragment = new CloseOrderDialogFragment();
			fragment._makeOrder = makeOrder;
			return fragment;
		}
	}
}
