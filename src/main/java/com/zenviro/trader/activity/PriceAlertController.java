package com.zenviro.trader.activity;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.message.BMessage;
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
 * and the request info that Trader.UpdatePriceAlertState sends.
 */
public class PriceAlertController
{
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
}
