package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PriceAlertRequestInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * The session's price-alert controller (one at a time; TraderData drops it for a new session or
 * account). It keeps the account's price alerts, as the Account's &lt;PriceAlerts&gt; sends them,
 * and the request info that Trader.UpdatePriceAlertState sends. The main screen's Price alerts
 * entry shows them (show): choosing one cancels it, or makes a cancelled one pending again.
 */
public class PriceAlertController
{
	/** The states a user sets (stubs/README.md). */
	public static final int STATE_PENDING = 0, STATE_CANCELLED = 1;

	private static PriceAlertController mInstance = null;

	private final PriceAlertRequestInfo mRequestInfo = new PriceAlertRequestInfo();
	private final List<PriceAlert> mPriceAlerts = new ArrayList<PriceAlert>();

	/**
	 * {@code <PriceAlert Id InstrumentId Price State/>}
	 */
	public static class PriceAlert extends BMessage
	{
		public UUID Id;
		public UUID InstrumentId;
		public String Price = "";
		public int State;

		@Override
		public boolean setValue(Node item)
		{
			String n = item.getNodeName();
			if (n.equalsIgnoreCase("Id")) Id = MyDom.parseUUID(item);
			else if (n.equalsIgnoreCase("InstrumentId")) InstrumentId = MyDom.parseUUID(item);
			else if (n.equalsIgnoreCase("Price")) Price = MyDom.getString(item);
			else if (n.equalsIgnoreCase("State")) State = MyDom.parseInteger(item);
			else return false;
			return true;
		}
	}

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

	/**
	 * Takes the account's alerts from &lt;PriceAlerts&gt;, in place of those known before.
	 */
	public void update(Node priceAlerts)
	{
		List<PriceAlert> list = new ArrayList<PriceAlert>();
		BMessage.parseValuesToList(priceAlerts, list, new PriceAlert(), "PriceAlert");
		synchronized (mPriceAlerts)
		{
			mPriceAlerts.clear();
			mPriceAlerts.addAll(list);
		}
	}

	public List<PriceAlert> getPriceAlerts()
	{
		synchronized (mPriceAlerts)
		{
			return new ArrayList<PriceAlert>(mPriceAlerts);
		}
	}

	/**
	 * Sets these alerts to the state on the server (a network call, not for the UI thread); the
	 * alerts here take the state once the server accepts it. Returns whether it did.
	 */
	public boolean updateState(int state, UUID... ids) throws ConnectionException
	{
		mRequestInfo.PriceAlertIds.clear();
		mRequestInfo.State = state;
		mRequestInfo.Succeeded = false;
		for (UUID id : ids)
		{
			mRequestInfo.addPriceAlert(id);
		}
		TraderApplication.getTrader().UpdatePriceAlertState(this);
		if (mRequestInfo.Succeeded)
		{
			List<UUID> changed = Arrays.asList(ids);
			for (PriceAlert alert : getPriceAlerts())
			{
				if (changed.contains(alert.Id)) alert.State = state;
			}
		}
		return mRequestInfo.Succeeded;
	}

	/** Lists the account's alerts: instrument, price and state in words; a choice offers the other state. */
	public static void show(final Activity a)
	{
		final List<PriceAlert> alerts = getInstance().getPriceAlerts();
		String[] rows = new String[alerts.size()];
		for (int i = 0; i < rows.length; i++)
		{
			PriceAlert alert = alerts.get(i);
			Instrument ins = TraderApplication.getTrader().getAccount().getInstrumentById(alert.InstrumentId);
			String state = alert.State == STATE_PENDING ? a.getString(R.string.price_alert_pending)
					: alert.State == STATE_CANCELLED ? a.getString(R.string.price_alert_cancelled) : String.valueOf(alert.State);
			rows[i] = a.getString(R.string.price_alert_row, ins == null ? "" : ins.Code, alert.Price, state);
		}
		new AlertDialog.Builder(a).setTitle(R.string.menu_price_alerts).setItems(rows, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				offerState(a, alerts.get(which));
			}
		}).setNegativeButton(R.string.Cancel, null).show();
	}

	private static void offerState(final Activity a, final PriceAlert alert)
	{
		final int state = alert.State == STATE_PENDING ? STATE_CANCELLED : STATE_PENDING;
		String[] action = { a.getString(state == STATE_CANCELLED ? R.string.price_alert_cancel : R.string.price_alert_restore) };
		new AlertDialog.Builder(a).setTitle(R.string.menu_price_alerts).setItems(action, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				AccountSecurity.send(a, new AccountSecurity.Call()
				{
					public boolean run(Trader trader) throws ConnectionException
					{
						return getInstance().updateState(state, alert.Id);
					}
				}, a.getString(R.string.Deposit_Refused, a.getString(R.string.menu_price_alerts)), new Runnable()
				{
					public void run()
					{
						show(a);
					}
				});
			}
		}).setNegativeButton(R.string.Cancel, null).show();
	}
}
