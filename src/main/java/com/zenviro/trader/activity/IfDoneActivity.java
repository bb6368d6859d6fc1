package com.zenviro.trader.activity;

import android.os.Bundle;
import android.view.View;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.MakeOrder;

/**
 * The if-done prices of the new order (TraderData.getNewOrder()), entered through IfDoneHolder;
 * the holder closes the screen when done.
 */
public class IfDoneActivity extends BaseFragmentActivity
{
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
		View root = getLayoutInflater().inflate(R.layout.layout_order_ifdone, null);
		setContentView(root);
		new IfDoneHolder(root, makeOrder, this).InitWidget(root);
	}
}
