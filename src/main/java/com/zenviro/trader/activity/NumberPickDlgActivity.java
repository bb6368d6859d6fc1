package com.zenviro.trader.activity;

import com.zenviro.trader.TraderApplication;

/**
 * The number (lot/price) picker, started by TraderData.startNumberPicker with request code 257
 * and the input data in TraderData.getNumberInputData(). When it closes it frees the picker slot,
 * so the next startNumberPicker call opens it again.
 */
public class NumberPickDlgActivity extends BaseFragmentActivity
{
	@Override
	protected void onDestroy()
	{
		TraderApplication.getTrader().getTraderData().finishNumberPicker();
		super.onDestroy();
	}
}
