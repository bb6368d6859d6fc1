package com.zenviro.trader.activity;

import android.os.Bundle;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.MakeBOOrder;

/**
 * The binary-option order screen, started by Trader.startBOOrderActivity with the order handed
 * over in TraderData.getNewBOOrder(). Without an order it closes.
 */
public class BOOrderActivity extends BaseFragmentActivity
{
	private BOOrderController mController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MakeBOOrder makeBOOrder = TraderApplication.getTrader().getTraderData().getNewBOOrder();
		if (makeBOOrder == null)
		{
			finish();
			return;
		}
		mController = new BOOrderController(this, makeBOOrder);
	}
}
