package com.zenviro.trader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuPresenter;
import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderService;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.BaseMessageManager.MyMessagehandlerCallback;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.MsgQueue;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the main trading screen: a BaseFragmentActivity (language, theme, in-app messages,
 * connection-recovery prompt) with a title and the ActionBarSherlock-style action bar, which hands
 * on to the platform's own action bar. It lists the account's instruments with their prices,
 * refreshed on each quotation push (public message 10002); tapping one starts a new order. Orders
 * the server changed while no placing screen followed them show in the notice dialog. Its
 * options menu leads to the jobs. Every user action is recorded for the idle-timeout logout, and
 * Back twice leaves the app.
 */
public class MenuTraderActivity extends BaseFragmentActivity
{
	private static final String TAG = "MenuTraderActivity";
	/** Public message Trader sends after each quotation push. */
	public static final int MSG_QUOTATION = 10002;
	public static final int MENU_DEPOSIT = 1, MENU_SETTING = 2, MENU_LOGOUT = 3;
	public static final int MENU_ACCOUNT_STATUS = 10;

	private final int mTitleRes;
	private ActionBar mSupportActionBar = null;
	private ConnectionUpkeep mUpkeep;
	private QuoteAdapter mQuoteAdapter;
	private final MyMessagehandlerCallback mQuoteCallback = new MyMessagehandlerCallback(this, TAG)
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_QUOTATION)
			{
				mQuoteAdapter.refresh();
			}
			else if (msg.what == MsgQueue.MSG_NOTIFY)
			{
				showNotices();
			}
		}
	};

	public MenuTraderActivity(int titleRes)
	{
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (ActionMenuPresenter.isOverflowLight())
		{
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		}
		setTitle(mTitleRes);
		setContentView(R.layout.activity_menu_trader);
		ListView list = (ListView) findViewById(R.id.quote_list);
		mQuoteAdapter = new QuoteAdapter();
		list.setAdapter(mQuoteAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Instrument instrument = mQuoteAdapter.getItem(position);
				TraderApplication.getTrader().startNewOrderActivity(MenuTraderActivity.this, new MakeOrder(instrument));
			}
		});
		onUserInteraction();
		mUpkeep = new ConnectionUpkeep(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		addMessagehandlerCallback(mQuoteCallback, MSG_QUOTATION, MsgQueue.MSG_NOTIFY);
		mQuoteAdapter.refresh();
		showNotices();
	}

	/** Queued work messages show in the notice dialog; an emptied queue closes it. */
	private void showNotices()
	{
		Trader trader = TraderApplication.getTrader();
		MsgQueue queue = trader.getTraderData().getMsgQueue();
		if (queue != null && queue.hasMsg())
			trader.showNotifyMsg(this);
		else
			trader.checkNotifyMsg();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		removeMessagehandlerCallback(mQuoteCallback.getKey());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mUpkeep.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mUpkeep.onPause();
	}

	@Override
	protected void onDestroy()
	{
		mUpkeep.onDestroy();
		super.onDestroy();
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_DEPOSIT, Menu.NONE, R.string.menu_deposit);
		// menu entries
		menu.add(Menu.NONE, R.string.menu_bo_order, Menu.NONE, R.string.menu_bo_order);
		menu.add(Menu.NONE, R.string.menu_working_orders, Menu.NONE, R.string.menu_working_orders);
		menu.add(Menu.NONE, R.string.menu_account_security, Menu.NONE, R.string.menu_account_security);
		menu.add(Menu.NONE, R.string.menu_physical_inventory, Menu.NONE, R.string.menu_physical_inventory);
		menu.add(Menu.NONE, MENU_ACCOUNT_STATUS, Menu.NONE, R.string.menu_account_status);
		menu.add(Menu.NONE, R.string.menu_price_alerts, Menu.NONE, R.string.menu_price_alerts);
		menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.menu_setting);
		menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.menu_logout);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_DEPOSIT:
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_content, DepositFragment.newInstance(new Bundle()), DepositFragment.TAG)
					.addToBackStack(DepositFragment.TAG).commit();
			return true;
		// menu entries
		case R.string.menu_bo_order:
			BOOrderActivity.pick(this);
			return true;
		case R.string.menu_working_orders:
			startActivity(new Intent(this, WorkingOrdersActivity.class));
			return true;
		case R.string.menu_account_security:
			AccountSecurity.show(this);
			return true;
		case R.string.menu_physical_inventory:
			PhysicalInventoryDialog.show(this);
			return true;
		case MENU_ACCOUNT_STATUS:
			startActivity(new Intent(this, AccountStatusActivity.class));
			return true;
		case R.string.menu_price_alerts:
			PriceAlertController.show(this);
			return true;
		case MENU_SETTING:
			TabSettingSystemActivity.showAsDialog(this, TraderSetting.getTraderSystemSetting());
			return true;
		case MENU_LOGOUT:
			doLogout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sends the logout request off the UI thread, then drops the session and goes back to login.
	 * The app state is moved off normal first so the closing connection starts no recovery.
	 */
	private void doLogout()
	{
		final Trader trader = TraderApplication.getTrader();
		AppControl.setAppState(AppControl.APP_PENDING_CHANGE_USER);
		new Thread()
		{
			public void run()
			{
				try
				{
					trader.startLogout(MenuTraderActivity.this);
				}
				catch (Exception e)
				{
					Log.w(TAG, "startLogout", e);
				}
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						trader.endLogout();
						stopService(new Intent(MenuTraderActivity.this, TraderService.class));
						Intent intent = new Intent(MenuTraderActivity.this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
			}
		}.start();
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
		// Back first closes a screen opened from the menu.
		if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStack();
			return true;
		}
		if (TraderApplication.getTrader().onKeyBackDown(this, keyCode, event))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The account's instruments with their current quotation (TraderData's Quotes).
	 */
	private class QuoteAdapter extends BaseAdapter
	{
		private List<Instrument> mInstruments = new ArrayList<Instrument>();

		void refresh()
		{
			mInstruments = TraderApplication.getTrader().getAccount().getInstruments();
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mInstruments.size();
		}

		@Override
		public Instrument getItem(int position)
		{
			return mInstruments.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MenuTraderActivity.this).inflate(R.layout.item_list_quote, parent, false);
			}
			Instrument instrument = getItem(position);
			Quotation q = TraderApplication.getTrader().getTraderData().getQuotes().getQuotation(instrument.Id);
			((TextView) convertView.findViewById(R.id.quote_code)).setText(instrument.Code);
			((TextView) convertView.findViewById(R.id.quote_bid)).setText(q == null ? "" : q.Bid);
			((TextView) convertView.findViewById(R.id.quote_ask)).setText(q == null ? "" : q.Ask);
			return convertView;
		}
	}
}
