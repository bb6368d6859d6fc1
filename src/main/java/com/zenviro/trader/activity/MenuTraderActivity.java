package com.zenviro.trader.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.zenviro.trader.TraderApplication;

/**
 * Base of the main trading screen: a BaseFragmentActivity (language, theme, in-app messages,
 * connection-recovery prompt) with a title and the ActionBarSherlock-style action bar, which hands
 * on to the platform's own action bar. Every user action is recorded for the idle-timeout
 * logout, and Back twice leaves the app.
 */
public class MenuTraderActivity extends BaseFragmentActivity
{
	private final int mTitleRes;
	private ActionBar mSupportActionBar = null;

	public MenuTraderActivity(int titleRes)
	{
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		onUserInteraction();
	}

	/**
	 * @return the action bar, or null when the theme has none.
	 */
	public ActionBar getSupportActionBar()
	{
		if (mSupportActionBar == null && getActionBar() != null)
		{
			mSupportActionBar = new ActionBar(getActionBar());
		}
		return mSupportActionBar;
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		TraderApplication.getTrader().getTraderData().getMessageManager()
				.setLastUserActionTime(System.currentTimeMillis());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (TraderApplication.getTrader().onKeyBackDown(this, keyCode, event))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
