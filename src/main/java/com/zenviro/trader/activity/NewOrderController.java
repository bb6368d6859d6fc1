/*
 * Binds one MakeOrder to the new-order screen and keeps the two in step. The constructor registers
 * itself with the MakeOrder, builds the view, routes every button through onViewClick, starts the
 * chart, settles the order type, draws once and starts a one-second price tick. Each click changes
 * the MakeOrder or its CommitOrder and then redraws. Submitting passes mHandle to Trader, so
 * replies come back as main-thread messages that may open the quote dialog or end a DQ wait before
 * redrawing. The owner must call onDestroy when the screen closes, to stop the tick and release
 * the chart data manager.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.data.ChartDataHolder;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.QuoteAnswer;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.widget.PriceChartView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Controller of the new-order screen (layout activity_new_order): it ties the MakeOrder to the
 * screen, submits through Trader.submitNewOrder and shows the CommitOrder's placing messages.
 * Messages to getmHandle(): 3 the order data changed (redraw), 4 the placing messages changed,
 * 7 the dealer quoted a price the user must take or refuse, 9 a DQ placing has waited two minutes.
 */
public class NewOrderController
{
	/** Sent to getmHandle() when the order data changed and the view must be redrawn. */
	public static final int MSG_UPDATE_VIEW = 3;
	/**
	 * The handler gives 3 and 4 no step of their own: like every message, they only cause a
	 * redraw.
	 */
	public static final int MSG_PLACING = 4, MSG_QUOTED = 7, MSG_DQ_TIMEOUT = 9;
	/** The public message ChartDataManager sends when chart data arrive. */
	public static final int MSG_CHART = 10010;

	private final Activity mActivity;
	private final MakeOrder mMakeOrder;
	private PriceChart mPriceChart = null;
	/**
	 * Each controller has its own manager; onDestroy clears TraderData's slot only while it still
	 * holds this one, so a newer order screen's manager is left in place.
	 */
	private final ChartDataManager mChartDataManager = new ChartDataManager();
	public final ViewHolder mViewHolder = new ViewHolder();

	/**
	 * Bound to the main looper, so messages sent from other threads still touch views on the UI
	 * thread; mTick posts here too, so one removeCallbacksAndMessages in onDestroy stops both.
	 */
	private final Handler mHandle = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Once the activity is finishing, messages are dropped, so no dialog opens on a
			// closing window.
			if (mActivity.isFinishing())
				return;
			if (msg.what == MSG_QUOTED)
				showQuote();
			else if (msg.what == MSG_DQ_TIMEOUT && getCommitOrder().isWaitResultMsg())
				getCommitOrder().setResultState(false, true);
			updateView();
		}
	};

	/** Keeps the shown prices current. */
	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			showPrice();
			// Reposts itself every 1000 ms until onDestroy removes it.
			mHandle.postDelayed(this, 1000);
		}
	};

	public NewOrderController(Activity activity, MakeOrder makeOrder)
	{
		mActivity = activity;
		mMakeOrder = makeOrder;
		// The MakeOrder gets its context and this controller before anything else, and the content
		// view is set before any find call, which would return null without it.
		mMakeOrder.setContext(activity);
		mMakeOrder.setViewController(this);
		activity.setContentView(R.layout.activity_new_order);
		((TextView) find(R.id.text_title)).setText(makeOrder.getInstrument().Description);
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onViewClick(v.getId());
			}
		};
		// All these views share one listener and are told apart by id in onViewClick.
		for (int id : new int[] { R.id.button_headback, R.id.radio_order_buy, R.id.radio_order_sell,
				R.id.radio_order_open, R.id.radio_order_close, R.id.radio_order_dq, R.id.radio_order_ls,
				R.id.button_order_lot, R.id.button_order_limit, R.id.button_order_stop,
				R.id.check_order_oco, R.id.button_order_expire, R.id.button_order_ifdone,
				R.id.button_order_submit })
		{
			find(id).setOnClickListener(listener);
		}
		// The activity must implement IHandlerOwner, or this cast throws ClassCastException.
		showChart((BaseMessageManager.IHandlerOwner) activity);
		// A new MakeOrder is a close of lot 0 until its type settles open/close and the default lot.
		mMakeOrder.onOrderTypeChanged();
		updateView();
		mHandle.post(mTick);
	}

	/** The instrument's chart: the place chart data manager asks the server and takes its pushes. */
	private void showChart(BaseMessageManager.IHandlerOwner owner)
	{
		mChartDataManager.InitForPlaceChart(mMakeOrder.getInstrument().Id, ChartDataHolder.DEFAULT_CYCLE);
		// Published in TraderData so the chart data manager can be reached outside this screen.
		TraderApplication.getTrader().getTraderData().setPlaceChartDataManager(mChartDataManager);
		PriceChartView chart = (PriceChartView) find(R.id.view_order_chart);
		chart.setChartDataManager(mChartDataManager, mMakeOrder);
		mPriceChart = chart;
		owner.addMessagehandlerCallback(new BaseMessageManager.MyMessagehandlerCallback(owner, "NewOrderChart")
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only a chart message whose obj is the price-chart action name updates the data;
				// with the constant on the left, a null obj is simply ignored.
				if (TraderPreferences.ACTION_NAME_PRICECHART.equals(msg.obj))
					mChartDataManager.update();
			}
		}, MSG_CHART);
		// Requested after the callback is registered, so the update path is already in place when
		// data arrive.
		mChartDataManager.requestChartPriceDataAsync();
	}

	public Handler getmHandle()
	{
		return mHandle;
	}

	/**
	 * Shows page index of the order panel (0 = the main order page).
	 */
	public void setShowFlipper(int index)
	{
		mMakeOrder.flipperViewID = index;
		// Page 0 is the main view; any other index marks the order as not on its main page.
		mMakeOrder.isMainView = (index == 0);
		updateView();
	}

	/**
	 * @return the order screen's price chart, or null while it has none.
	 */
	public PriceChart getPriceChart()
	{
		return mPriceChart;
	}

	/** Back is allowed before submitting and once the placing allows it. */
	public boolean isBackEnable()
	{
		// State 0 is the unsubmitted order, since submit and the submit button act only at 0; then
		// Back is always allowed.
		return mMakeOrder.getOrderState() == 0 || getCommitOrder().isBackEnable();
	}

	/** The screen closes: the placing stops waiting for order results. */
	public void onDestroy()
	{
		// Drops the tick and any pending messages, so nothing redraws a destroyed view.
		mHandle.removeCallbacksAndMessages(null);
		if (TraderApplication.getTrader().getTraderData().getPlaceChartDataManager() == mChartDataManager)
			TraderApplication.getTrader().getTraderData().setPlaceChartDataManager(null);
		if (mMakeOrder.getPlacingInstruction() != null)
			mMakeOrder.getPlacingInstruction().updateNotifyMsg();
	}

	private CommitOrder getCommitOrder()
	{
		return mMakeOrder.getCommitOrder();
	}

	private View find(int id)
	{
		return mActivity.findViewById(id);
	}

	private void onViewClick(int id)
	{
		CommitOrder co = getCommitOrder();
		// Goes through the activity's onBackPressed, so NewOrderActivity's rule for blocking Back
		// still applies.
		if (id == R.id.button_headback)
			mActivity.onBackPressed();
		else if (id == R.id.radio_order_buy || id == R.id.radio_order_sell)
			mMakeOrder.onBuySellChanged(id == R.id.radio_order_buy);
		else if (id == R.id.radio_order_open)
			mMakeOrder.onOpenCloseChanged(true);
		else if (id == R.id.radio_order_close && mMakeOrder.getIsCloseEnable())
			mMakeOrder.onOpenCloseChanged(false);
		else if (id == R.id.radio_order_dq)
			mMakeOrder.setOrderType(0);
		else if (id == R.id.radio_order_ls)
		{
			mMakeOrder.setOrderType(1);
			// Switching to limit/stop picks the first expiry type when none is set and the list is
			// not empty; for good-till-date that means the end of today with no date dialog.
			if (co.expireType == null && mMakeOrder.getTimeTypes().types != null
					&& mMakeOrder.getTimeTypes().types.length > 0)
				setExpire(0, false);
		}
		else if (id == R.id.button_order_lot)
		{
			// A close order takes its lot from createDQCloseOrders rather than from the number
			// picker.
			if (!mMakeOrder.getIsOpen())
				TraderApplication.getTrader().createDQCloseOrders(mActivity, mMakeOrder);
			else
				pick(MakeOrder.EDIT_LOT);
		}
		else if (id == R.id.button_order_limit)
			pick(MakeOrder.EDIT_LIMIT);
		else if (id == R.id.button_order_stop)
			pick(MakeOrder.EDIT_STOP);
		else if (id == R.id.check_order_oco)
			mMakeOrder.onOCOCheckedChange(((CompoundButton) find(id)).isChecked());
		else if (id == R.id.button_order_expire)
			chooseExpire();
		else if (id == R.id.button_order_ifdone)
			mActivity.startActivity(new Intent(mActivity, IfDoneActivity.class));
		else if (id == R.id.button_order_submit)
			submit();
		// Redraws after every click, so the radios show the MakeOrder's state even when a click
		// was refused.
		updateView();
	}

	/** Opens the number picker for the lot or a limit/stop price of the order. */
	private void pick(final int flag)
	{
		NumberInputData data = new NumberInputData();
		data.setTitle(flag == MakeOrder.EDIT_LOT ? R.string.place_pleaseInputLot : R.string.place_pleaseInputPrice);
		// Only prices offer Clear, which hands the listener null; a lot cannot be cleared.
		data.setClearEnable(flag != MakeOrder.EDIT_LOT);
		// The MakeOrder fills in the picker's current value and limit for this flag.
		mMakeOrder.setVolumeOrPrice(data, flag);
		data.setOnListener(new NumberInputData.OnBtnClickListener()
		{
			@Override
			public void onBtnOkClick(BigDecimal value)
			{
				CommitOrder co = getCommitOrder();
				// A cleared value becomes a null price, which removes the limit or stop price.
				String price = value == null ? null : value.toPlainString();
				if (flag == MakeOrder.EDIT_LOT)
					mMakeOrder.setLot(value);
				else if (flag == MakeOrder.EDIT_LIMIT)
					co.setSetPriceLimit(price);
				else
					co.setSetPriceStop(price);
				// When the new values make OCO unavailable, OCO is unchecked.
				if (!mMakeOrder.getOcoEnable())
					mMakeOrder.setOCO(false);
				updateView();
			}
		});
		// The picker screen calls the listener above when OK or Clear is pressed.
		TraderApplication.getTrader().getTraderData().startNumberPicker(mActivity, data);
	}

	private void chooseExpire()
	{
		// The item index matches the types array, since setExpire reads types at the same index.
		new AlertDialog.Builder(mActivity).setItems(mMakeOrder.getTimeTypes().name,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setExpire(which, true);
					}
				}).show();
	}

	/** A good-till-date expiry ends with the chosen day (today unless askDate). */
	private void setExpire(int index, boolean askDate)
	{
		if (mMakeOrder.getTimeTypes().types[index] != TraderEnums.ExpireType.GoodTillDate)
		{
			mMakeOrder.setExpireTime(index);
			updateView();
			return;
		}
		// The default end is 23:59:59 of the server's day: server time 10:15 gives 23:59:59 of
		// that same day.
		final Calendar c = Calendar.getInstance();
		c.setTime(TimeHelper.getServerTimeInstance());
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		mMakeOrder.setExpireTime(c.getTime());
		if (askDate)
		{
			new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day)
				{
					// Only the date changes; the 23:59:59 set above stays. DatePicker and Calendar
					// both count months from zero.
					c.set(year, month, day);
					mMakeOrder.setExpireTime(c.getTime());
					updateView();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	/** MakeOrder's checks show their own message; a passed order is placed and saved in the run log. */
	private void submit()
	{
		// A second submit, or an order failing MakeOrder's checks, goes no further.
		if (mMakeOrder.getOrderState() != 0 || !mMakeOrder.checkUserInput())
			return;
		getCommitOrder().clearResult();
		// Old results are cleared and the waiting state is set before sending, so a DQ timeout
		// message finds the placing waiting.
		getCommitOrder().setResultState(true, false);
		TraderApplication.getTrader().submitNewOrder(mMakeOrder, mHandle);
		try
		{
			// The log is written after the order is sent; a failure here is only logged and does
			// not affect the order.
			TraderApplication.getTrader().SaveLog(mMakeOrder.getLogInfo());
		}
		catch (ConnectionException e)
		{
			Log.e("NewOrderController", "SaveLog", e);
		}
	}

	/** The dealer's price for a large DQ order: the user takes it (state 1) or refuses it (4). */
	private void showQuote()
	{
		final QuoteAnswer answer = TraderApplication.getTrader().getTraderData().getAccount().getQuoteAnswer();
		Instrument ins = mMakeOrder.getInstrument();
		// True for a buy on a normal instrument or a sell on a non-normal one, which then shows
		// Ask: IsBuy true with IsNormal true gives Ask, while IsBuy true with IsNormal false gives
		// Bid.
		boolean atAsk = getCommitOrder().IsBuy == ins.IsNormal;
		String msg = ins.Description + " " + mActivity.getString(getCommitOrder().IsBuy ? R.string.buy : R.string.sell)
				+ " " + answer.AnswerLot + " " + mActivity.getString(R.string.At) + " " + (atAsk ? answer.Ask : answer.Bid);
		// Not cancelable, so the user must take or refuse the price.
		new AlertDialog.Builder(mActivity).setTitle(R.string.PlacingConfirmation_PleaseConfirm).setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						answer.setQuoteState(QuoteAnswer.STATE_ACCEPTED);
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						answer.setQuoteState(QuoteAnswer.STATE_CANCELED);
					}
				}).show();
	}

	private void showPrice()
	{
		Quotation q = mMakeOrder.getShowQuotation();
		// Without a quotation the price text keeps its last value.
		if (q != null)
			((TextView) find(R.id.text_order_price)).setText(q.getBid() + " / " + q.getAsk());
		// showChart sets mPriceChart in the constructor before the first redraw or tick.
		mPriceChart.setRealTimeAskBid();
	}

	/**
	 * Redraws the order screen from the MakeOrder.
	 */
	public void updateView()
	{
		CommitOrder co = getCommitOrder();
		boolean dq = mMakeOrder.isDQ();
		boolean open = mMakeOrder.getIsOpen();
		showPrice();
		setRadio(R.id.radio_order_buy, co.IsBuy, mMakeOrder.getBuySellEnable(true), null);
		setRadio(R.id.radio_order_sell, !co.IsBuy, mMakeOrder.getBuySellEnable(false), null);
		setRadio(R.id.radio_order_open, open, mMakeOrder.getIsOpenEnable(), null);
		// The close radio stays enabled while the order already is a close, even when closing is
		// otherwise not allowed.
		setRadio(R.id.radio_order_close, !open, !open || mMakeOrder.getIsCloseEnable(), null);
		setRadio(R.id.radio_order_dq, dq, mMakeOrder.getDQLimitEnable(true),
				mActivity.getString(mMakeOrder.isMarketDQ() ? R.string.PlacingOrder_Market : R.string.OrderType_Spot));
		setRadio(R.id.radio_order_ls, !dq, mMakeOrder.getDQLimitEnable(false),
				mActivity.getString(R.string.OrderType_Limit) + "/" + mActivity.getString(R.string.OrderType_Stop));
		((Button) find(R.id.button_order_lot)).setText(mMakeOrder.getLotTitleString() + ": " + co.getLotString());
		find(R.id.layout_order_ls).setVisibility(dq ? View.GONE : View.VISIBLE);
		setPriceButton(R.id.button_order_limit, R.string.place_LimitPriceTitle, co.setPriceLimit, mMakeOrder.getLimitEnable());
		setPriceButton(R.id.button_order_stop, R.string.place_StopPriceTitle, co.setPriceStop, mMakeOrder.getStopEnable());
		CheckBox oco = (CheckBox) find(R.id.check_order_oco);
		oco.setEnabled(mMakeOrder.getOcoEnable());
		oco.setChecked(co.isOCOchecked);
		// The expiry button is only updated for limit/stop orders, whose panel is the one shown.
		if (!dq)
		{
			String expire = mMakeOrder.getTimeTypes().getTimeText();
			// The date is added only for good-till-date with an end time set, in US locale so the
			// digits do not vary.
			if (co.expireType == TraderEnums.ExpireType.GoodTillDate && co.EndTime != null)
				expire += " " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(co.EndTime);
			((Button) find(R.id.button_order_expire)).setText(expire);
		}
		Button ifDone = (Button) find(R.id.button_order_ifdone);
		// If-done is open only to opening orders; for limit/stop, only once a limit or stop price
		// is set.
		ifDone.setEnabled(open && (dq || co.setPriceLimit != null || co.setPriceStop != null));
		String ifDoneText = dq ? co.getIfDone4DQString(mActivity)
				: co.getIfDoneString(mActivity, true) + co.getIfDoneString(mActivity, false);
		// An empty if-done summary falls back to the plain label.
		ifDone.setText(ifDoneText.length() > 0 ? ifDoneText : mActivity.getString(R.string.PlacingOrder_IfDone));
		find(R.id.button_order_submit).setEnabled(mMakeOrder.getOrderState() == 0);
		StringBuilder result = new StringBuilder();
		// Each result line is its time, then its message; trim drops the last newline.
		for (int i = 0; i < co.mResultMsgList.size(); i++)
			result.append(co.getResultTime(i)).append(" ").append(co.getResultMsg(i)).append('\n');
		((TextView) find(R.id.text_order_result)).setText(result.toString().trim());
	}

	private void setRadio(int id, boolean checked, boolean enabled, String text)
	{
		CompoundButton b = (CompoundButton) find(id);
		b.setChecked(checked);
		b.setEnabled(enabled);
		// A null text leaves the current label.
		if (text != null)
			b.setText(text);
	}

	private void setPriceButton(int id, int titleId, String price, boolean enabled)
	{
		Button b = (Button) find(id);
		b.setText(mActivity.getString(titleId) + ": "
				+ (price != null ? price : mActivity.getString(R.string.Instruction_SetPirce)));
		b.setEnabled(enabled);
	}

	/**
	 * The order screen's price chart.
	 */
	public interface PriceChart
	{
		/** Shows the current ask/bid for the order's buy/sell side. */
		void setRealTimeAskBid();
	}

	/**
	 * The parts of the order view that the MakeOrder redraws itself.
	 */
	public static class ViewHolder
	{
		private final PaymentHolder mPrepayHolder = new PaymentHolder();
		private final PaymentHolder mInstallmentHolder = new PaymentHolder();

		public PaymentHolder getPrepayHolder()
		{
			return mPrepayHolder;
		}

		public PaymentHolder getInstallmentHolder()
		{
			return mInstallmentHolder;
		}
	}

	/**
	 * The prepay or instalment panel of a physical order.
	 */
	public static class PaymentHolder
	{
		/** Redraws the panel from the order's payment mode. */
		public void update()
		{
		}
	}
}
