/*
 * Shows the account's fund figures in a list and reloads them whenever a quotation message arrives
 * while the screen is started. onStart registers the callback and refreshes once; onStop removes
 * it by TAG. Each refresh also compares the alert level with the last level it saw, to decide
 * whether to prompt.
 */
package com.zenviro.trader.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BaseMessageManager.MyMessagehandlerCallback;
import com.zenviro.trader.data.AccountStates;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.widget.MyDialogHelper;

/**
 * The account status screen: the AccountStates list of the account's funds, refreshed on each
 * quotation push (public message 10002). While the account's alert level is not 0 its prompt is
 * shown once per level; confirming it resets the level on the server (Trader.ResetAlertLevelAsync).
 */
public class AccountStatusActivity extends BaseFragmentActivity
{
	private static final String TAG = "AccountStatusActivity";

	private AccountStates mStates;
	/**
	 * The level seen by the last refresh, 0 at start. It persists across onStop and onStart, so
	 * coming back does not re-prompt the same level.
	 */
	private int mPromptedLevel = 0;
	private final MyMessagehandlerCallback mCallback = new MyMessagehandlerCallback(this, TAG)
	{
		@Override
		public void handleMessage(Message msg)
		{
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.Account);
		mStates = new AccountStates();
		ListView list = new ListView(this);
		list.setAdapter(mStates.getAdapterInstance(this));
		setContentView(list);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registered before the first refresh, so a push arriving after this is not missed.
		addMessagehandlerCallback(mCallback, MenuTraderActivity.MSG_QUOTATION);
		refresh();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		removeMessagehandlerCallback(TAG);
	}

	private void refresh()
	{
		final Account account = TraderApplication.getTrader().getAccount();
		mStates.setListData(account);
		mStates.getAdapter().notifyDataSetChanged();
		int level = account.getAlertLevel();
		// Prompts on entering a non-zero level. For example, 0→2 prompts, 2→2 does not, and 2→3
		// prompts. 3→0→3 prompts again, because the 0 is recorded in between.
		if (level != 0 && level != mPromptedLevel)
		{
			MyDialogHelper.getAndShowAlertDialog(this, null, getString(mStates.getAlertLevelResId()), true,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Resets the level for the account captured by this refresh.
							TraderApplication.getTrader().ResetAlertLevelAsync(account.Id);
						}
					}, false);
		}
		mPromptedLevel = level;
	}
}
