package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.message.TraderEnums;

/**
 * The main screen's part in keeping the session: it tells the server the trading screen is shown
 * (NotifyLogin), takes the disconnection broadcast (Trader.sendDisconnectIntent) to the re-login
 * prompt (Trader.onDisconnection), and while the screen is in front checks every minute whether
 * the user has been idle too long (BaseMessageManager's last user action time) to log out.
 */
public class ConnectionUpkeep extends BroadcastReceiver implements Runnable
{
	private static final String TAG = "ConnectionUpkeep";
	static final long IDLE_LOGOUT_MS = 30 * 60 * 1000L;
	static final long IDLE_CHECK_MS = 60 * 1000L;

	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ConnectionUpkeep(Activity activity)
	{
		mActivity = activity;
		IntentFilter filter = new IntentFilter(TraderPreferences.ACTION_NAME_DISCONNECTION);
		if (Build.VERSION.SDK_INT >= 33)
		{
			activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			activity.registerReceiver(this, filter);
		}
		try
		{
			TraderApplication.getTrader().NotifyLogin();
		}
		catch (Exception e)
		{
			Log.e(TAG, "NotifyLogin", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TraderApplication.getTrader().onDisconnection(mActivity);
	}

	/** Back in front: idle too long while away logs out at once, else the checks start. */
	public void onResume()
	{
		if (isIdle())
		{
			TraderApplication.getTrader().loginOutForActionTimeout(mActivity, TraderEnums.LogoutTypes.LogoutForBackgroundTimeout);
		}
		else
		{
			mHandler.postDelayed(this, IDLE_CHECK_MS);
		}
	}

	public void onPause()
	{
		mHandler.removeCallbacks(this);
	}

	public void onDestroy()
	{
		onPause();
		mActivity.unregisterReceiver(this);
	}

	@Override
	public void run()
	{
		if (isIdle())
		{
			TraderApplication.getTrader().loginOutForActionTimeout(mActivity);
		}
		else
		{
			mHandler.postDelayed(this, IDLE_CHECK_MS);
		}
	}

	private static boolean isIdle()
	{
		Trader trader = TraderApplication.getTrader();
		return System.currentTimeMillis() - trader.getTraderData().getMessageManager().getLastUserActionTime() > IDLE_LOGOUT_MS;
	}
}
