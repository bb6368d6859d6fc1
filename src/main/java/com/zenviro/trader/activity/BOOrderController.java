/*
 * Drives the binary-option order screen. The constructor fills the bet-type spinner, keeps the
 * option spinner in step with it, and wires submit. submit copies the form into the shared
 * MakeBOOrder, disables the button and hands the order and this controller to the trader. Result
 * codes come back through the main-looper handler into onPlaceMessage, which updates mStatus and
 * mPlaced. refresh, also called by the activity on pushes, renders the price and those two fields.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.message.BOBetType;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller of the binary-option order screen (layout activity_bo_order): the user picks the bet
 * type, its frequency and odds, up or down and the amount; submit goes through
 * Trader.SubmitBOOrder, which reports through sendMessage from its worker thread; the codes reach
 * onPlaceMessage on the UI thread. refresh() shows the price and the placed option, and its
 * settlement once the server has settled it.
 */
public class BOOrderController
{
	/**
	 * Result codes for sendMessage. Any other code changes no status, only re-enables submit and
	 * refreshes.
	 */
	public static final int MSG_PLACED = 100;
	public static final int MSG_FAILED = 101;
	public static final int MSG_EXECUTED = 20;
	public static final int MSG_CANCELED = 40;

	private final Activity mActivity;
	private final MakeBOOrder mMakeBOOrder;
	private final Spinner mBetTypes;
	private final Spinner mOptions;
	/**
	 * The bet type whose options the option spinner shows, compared by identity.
	 */
	private BOBetType mShownType = null;
	private String mStatus = "";
	/**
	 * Set only by MSG_PLACED and cleared on each submit; refresh looks up the placed option only
	 * while it is true.
	 */
	private boolean mPlaced = false;

	/**
	 * Bound to the main looper, so onPlaceMessage touches views on the UI thread whoever sends.
	 * Codes arriving while the activity finishes are dropped.
	 */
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
		activity.setContentView(R.layout.activity_bo_order);
		final Instrument ins = makeBOOrder.getInstrument();
		((TextView) find(R.id.text_title)).setText(ins.Description);
		find(R.id.button_headback).setOnClickListener(v -> mActivity.finish());
		mBetTypes = (Spinner) find(R.id.spinner_bo_bettype);
		mOptions = (Spinner) find(R.id.spinner_bo_option);
		// The ArrayAdapter labels each bet type with its toString().
		mBetTypes.setAdapter(new ArrayAdapter<BOBetType>(activity, android.R.layout.simple_spinner_item, ins.BOBetTypes));
		mBetTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				showOptions(ins.BOBetTypes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		// Fills the options right away; when the spinner later reports its first selection, the
		// identity check in showOptions makes that call do nothing.
		if (!ins.BOBetTypes.isEmpty())
			showOptions(ins.BOBetTypes.get(0));
		find(R.id.button_bo_submit).setOnClickListener(v -> submit());
		refresh();
	}

	private View find(int id)
	{
		return mActivity.findViewById(id);
	}

	private void showOptions(BOBetType type)
	{
		// Reselecting the same type keeps the option spinner and its selection as they are.
		if (type == mShownType)
			return;
		mShownType = type;
		List<String> items = new ArrayList<String>();
		for (BOBetType.Option o : type.Options)
			items.add(mActivity.getString(R.string.bo_option, o.Frequency, o.Odds.toPlainString()));
		mOptions.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, items));
	}

	private void submit()
	{
		EditText amountEdit = (EditText) find(R.id.edit_bo_amount);
		BigDecimal amount;
		try
		{
			// Empty or unparsable text, e.g. "abc", falls back to zero, which the check below
			// rejects.
			amount = new BigDecimal(amountEdit.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			amount = BigDecimal.ZERO;
		}
		BOBetType type = (BOBetType) mBetTypes.getSelectedItem();
		// Needs an amount above zero and a selected type with at least one option. Any of these
		// failures puts the error on the amount field.
		if (amount.signum() <= 0 || type == null || type.Options.isEmpty())
		{
			amountEdit.setError(mActivity.getString(R.string.bo_amount_invalid));
			return;
		}
		// The max guards the -1 the spinner returns when nothing is selected, falling back to the
		// first option.
		BOBetType.Option option = type.Options.get(Math.max(mOptions.getSelectedItemPosition(), 0));
		mMakeBOOrder.setBetTypeId(type.Id);
		mMakeBOOrder.setFrequency(option.Frequency);
		mMakeBOOrder.setOdds(option.Odds);
		// The up radio checked means buy; otherwise the order is a sell.
		mMakeBOOrder.setIsBuy(((RadioButton) find(R.id.radio_bo_up)).isChecked());
		mMakeBOOrder.setLot(amount);
		// Cleared so the option from an earlier submit is not shown while this one is placing.
		mPlaced = false;
		mStatus = mActivity.getString(R.string.PlacingPhaseTitle);
		// Stays disabled until a code other than MSG_PLACED arrives.
		find(R.id.button_bo_submit).setEnabled(false);
		// Refreshes before the call, so the placing status shows at once.
		refresh();
		TraderApplication.getTrader().SubmitBOOrder(mMakeBOOrder, this);
	}

	/**
	 * Safe from any thread.
	 */
	public void sendMessage(int what)
	{
		// The message carries only the code in what.
		mHandler.sendEmptyMessage(what);
	}

	/**
	 * Shows the placing result: MSG_PLACED, MSG_FAILED, then MSG_EXECUTED or MSG_CANCELED.
	 */
	protected void onPlaceMessage(int what)
	{
		if (what == MSG_PLACED)
		{
			// After MSG_PLACED the button stays disabled, waiting for MSG_EXECUTED, MSG_CANCELED
			// or a failure.
			mPlaced = true;
			mStatus = mActivity.getString(R.string.OrderPlaced);
		}
		else if (what == MSG_EXECUTED)
			mStatus = mActivity.getString(R.string.ExecutedPhaseTitle);
		else if (what == MSG_CANCELED)
			mStatus = mActivity.getString(R.string.CanceledPhaseTitle);
		else if (what == MSG_FAILED)
			mStatus = failure();
		if (what != MSG_PLACED)
			find(R.id.button_bo_submit).setEnabled(true);
		refresh();
	}

	/** The server's reason when it gave one, else the plain failure. */
	private String failure()
	{
		// Follows instruction, then error code, then the first placed order's Id. Any null or
		// empty link, or a null resource text, gives the generic bo_failed string.
		PlacingInstruction pi = mMakeBOOrder.getPlacingInstruction();
		ErrorCode code = pi == null ? null : pi.getResultErrorCode();
		String text = code == null || pi.PlaceOrders.isEmpty() ? null : code.getResString(pi.PlaceOrders.get(0).Id);
		return text == null ? mActivity.getString(R.string.bo_failed) : text;
	}

	/**
	 * Shows the price, the status and, once placed, the option and its settlement.
	 */
	public void refresh()
	{
		Quotation q = mMakeBOOrder.getInstrument().getQuotation();
		((TextView) find(R.id.text_bo_price)).setText(q == null ? "" : q.Bid + " / " + q.Ask);
		StringBuilder sb = new StringBuilder(mStatus);
		// The placed option is looked up from the current placing instruction, and only after
		// MSG_PLACED.
		BOOrder bo = mPlaced ? mMakeBOOrder.getPlacedBOOrder(mMakeBOOrder.getPlacingInstruction()) : null;
		if (bo != null)
		{
			// A canceled option appends its remark on the status line; any other phase adds a line
			// with direction, lot, price and end time.
			if (bo.getPhase() == TraderEnums.Phase.Canceled)
				sb.append(' ').append(bo.getRemarkString());
			else
				sb.append('\n').append(mActivity.getString(R.string.bo_booked, mActivity.getString(bo.IsBuy ? R.string.bo_up : R.string.bo_down),
						bo.getLotString(), bo.getPriceString(), bo.getEndTime()));
			// Settlement shows only once Completed with a TradePL. For example, "-12.50" shows
			// lost with "12.50", and "0" also counts as lost because only a positive sign wins.
			if (bo.getPhase() == TraderEnums.Phase.Completed && bo.TradePL != null)
			{
				BigDecimal pl = new BigDecimal(bo.TradePL);
				sb.append('\n').append(mActivity.getString(pl.signum() > 0 ? R.string.bo_won : R.string.bo_lost,
						bo.BOSettlePrice, pl.abs().toPlainString()));
			}
		}
		((TextView) find(R.id.text_bo_result)).setText(sb.toString());
	}
}
