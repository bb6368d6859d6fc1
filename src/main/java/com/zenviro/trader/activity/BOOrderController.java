package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenviro.trader.data.MakeBOOrder;

/**
 * Controller of the binary-option order screen. Trader.SubmitBOOrder reports the placing through
 * sendMessage from its worker thread; the codes reach onPlaceMessage on the UI thread.
 */
public class BOOrderController
{
	public static final int MSG_PLACED = 100;
	public static final int MSG_FAILED = 101;
	public static final int MSG_EXECUTED = 20;
	public static final int MSG_CANCELED = 40;

	private final Activity mActivity;
	private final MakeBOOrder mMakeBOOrder;

	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!mActivity.isFinishing())
			{
				onPlaceMessage(msg.what);
			}
		}
	};

	public BOOrderController(Activity activity, MakeBOOrder makeBOOrder)
	{
		mActivity = activity;
		mMakeBOOrder = makeBOOrder;
	}

	/**
	 * Safe from any thread.
	 */
	public void sendMessage(int what)
	{
		mHandler.sendEmptyMessage(what);
	}

	/**
	 * Shows the placing result: MSG_PLACED, MSG_FAILED, then MSG_EXECUTED or MSG_CANCELED.
	 */
	protected void onPlaceMessage(int what)
	{
	}
}
