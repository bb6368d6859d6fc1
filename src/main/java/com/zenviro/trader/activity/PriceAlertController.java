package com.zenviro.trader.activity;

import com.zenviro.trader.message.PriceAlertRequestInfo;

/**
 * The session's price-alert controller (one at a time; TraderData drops it for a new session or
 * account). It keeps the request info that Trader.UpdatePriceAlertState sends.
 */
public class PriceAlertController
{
	private static PriceAlertController mInstance = null;

	private final PriceAlertRequestInfo mRequestInfo = new PriceAlertRequestInfo();

	public static synchronized PriceAlertController getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new PriceAlertController();
		}
		return mInstance;
	}

	public static synchronized void setInstanceToNull()
	{
		mInstance = null;
	}

	public PriceAlertRequestInfo getRequestInfo()
	{
		return mRequestInfo;
	}
}
