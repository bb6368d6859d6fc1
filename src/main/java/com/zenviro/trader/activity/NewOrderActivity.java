package com.zenviro.trader.activity;

import android.os.Bundle;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.MakeOrder;

/**
 * The new-order screen, started by Trader.startNewOrderActivity with the order handed over in
 * TraderData.getNewOrder(). Without an order it closes. Back is ignored while a placing holds it.
 */
public class NewOrderActivity extends BaseFragmentActivity
{
	private NewOrderController mController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MakeOrder makeOrder = TraderApplication.getTrader().getTraderData().getNewOrder();
		if (makeOrder == null)
		{
			finish();
			return;
		}
		mController = new NewOrderController(this, makeOrder);
	}

	@Override
	public void onBackPressed()
	{
		if (mController == null || mController.isBackEnable())
			super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		if (mController != null)
			mController.onDestroy();
		super.onDestroy();
	}
}
