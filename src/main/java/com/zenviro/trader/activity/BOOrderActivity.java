package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BaseMessageManager.MyMessagehandlerCallback;
import com.zenviro.trader.data.BOOrderManager;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.message.Instrument;

import java.util.ArrayList;
import java.util.List;

/**
 * The binary-option order screen, started by Trader.startBOOrderActivity with the order handed
 * over in TraderData.getNewBOOrder(). Without an order it closes. Quotation pushes (10002) and
 * changes of the binary-option orders (BOOrderManager.MSG_BOORDER) refresh it.
 */
public class BOOrderActivity extends BaseFragmentActivity
{
	private static final String TAG = "BOOrderActivity";

	private BOOrderController mController = null;
	private final MyMessagehandlerCallback mCallback = new MyMessagehandlerCallback(this, TAG)
	{
		@Override
		public void handleMessage(Message msg)
		{
			mController.refresh();
		}
	};

	/**
	 * The main screen's entry: lists the account's instruments that offer binary options and
	 * opens the order of the one picked.
	 */
	public static void pick(final Activity from)
	{
		final List<Instrument> offered = new ArrayList<Instrument>();
		List<String> codes = new ArrayList<String>();
		for (Instrument ins : TraderApplication.getTrader().getAccount().getInstruments())
		{
			if (!ins.BOBetTypes.isEmpty())
			{
				offered.add(ins);
				codes.add(ins.Code);
			}
		}
		new AlertDialog.Builder(from).setTitle(R.string.menu_bo_order)
				.setItems(codes.toArray(new String[0]), (dialog, which) -> TraderApplication.getTrader()
						.startBOOrderActivity(from, new MakeBOOrder(offered.get(which))))
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MakeBOOrder makeBOOrder = TraderApplication.getTrader().getTraderData().getNewBOOrder();
		if (makeBOOrder == null)
		{
			finish();
			return;
		}
		mController = new BOOrderController(this, makeBOOrder);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (mController != null)
			addMessagehandlerCallback(mCallback, MenuTraderActivity.MSG_QUOTATION, BOOrderManager.MSG_BOORDER);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		removeMessagehandlerCallback(mCallback.getKey());
	}
}
