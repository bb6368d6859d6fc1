/*
 * Holds the state of one order being composed for a single instrument and account, and turns that
 * state into a submit-ready CommitOrder, confirmation text and a run-log entry. The constructor
 * binds the instrument and loads saved defaults. Setters such as setOrderType, setIsBuy and
 * onOpenCloseChanged then reset the dependent pieces: prices, open or close direction, default
 * lot, payment mode and close selections. checkUserInput snapshots the live quote, checks the
 * order and shows a toast or dialog on failure. The getSubmitConfirmMsg variants and getLogInfo
 * build text from the same CommitOrder. setContext must run before any method that reads strings
 * or shows messages, and setViewController before the close-order or payment-mode paths that
 * refresh views.
 */
package com.zenviro.trader.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.NewOrderController;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.AdministrativeChargeSetting;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.message.LotSetting;
import com.zenviro.trader.message.OpenCloseRelation;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.PriceSettingHelper;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyToast;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MakeOrder
{
	/**
	 * When the user confirms a close-order selection, the summed close lot becomes the order lot
	 * and the controller redraws, so mCtrller must already be set.
	 */
	public final CloseOrders closeOrders = new CloseOrders()
	{
		@Override
		public void onOkClick()
		{
			setLot(mCommitOrder.getCloseLot());
			mCtrller.updateView();
		}
	};
	/**
	 * Only newMaxLot is written in this class, by getIsCloseEnable, which stores the latest
	 * maximum closable lot there.
	 */
	private final LotLimitChange mLotLimitChange = new LotLimitChange();
	public int flipperViewID = 0;
	public boolean isMainView = true;
	private Context mContext;
	private NewOrderController mCtrller = null;
	private InstalmentInfo instalmentInfo = null;
	/**
	 * Last ordinal passed to setOrderType. It starts at 0, so a first call with 0 changes nothing
	 * and the CommitOrder keeps its initial type.
	 */
	private int mOrderStartType = 0;
	private int orderState = 0;
	private PlacingInstruction mPlacingInstruction = null;
	private Instrument mInstrument;
	private Account mAccount;
	private CommitOrder mCommitOrder;
	/**
	 * The account comes from the global trader data. mContext is still null at this point, so
	 * nothing run during construction may read resources through it.
	 */
	public MakeOrder(Instrument instrument)
	{
		mAccount = TraderApplication.getTrader().mTraderData.getAccount();
		mCommitOrder = new CommitOrder();
		initInstrument(instrument);
	}

	public PlacingInstruction getPlacingInstruction()
	{
		return mPlacingInstruction;
	}

	public PlacingInstruction createPlacingInstruction()
	{
		return createPlacingInstruction(false);
	}

	/**
	 * Each call replaces the previously held instruction, and the flag marks the new one as a
	 * counterparty instruction.
	 */
	public PlacingInstruction createPlacingInstruction(boolean isForBVI)
	{
		mPlacingInstruction = new PlacingInstruction();
		mPlacingInstruction.setForCounterParty(isForBVI);
		return mPlacingInstruction;
	}

	public boolean isDQShortCutEnable()
	{
		return mAccount.getSettings().getIsSpotTradeShortCut();
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public void setViewController(final NewOrderController c)
	{
		mCtrller = c;
	}

	public NewOrderController getController()
	{
		return mCtrller;
	}

	public Quotation getShowQuotation()
	{
		// Looked up on the current account on every call, so the result always reflects the latest
		// quote for this instrument.
		return TraderApplication.getTrader().mTraderData.getAccount().getQuotationById(
				mInstrument.Id);
	}

	public Instrument getInstrument()
	{
		return mInstrument;
	}

	/**
	 * Ties the fresh CommitOrder to the instrument, prepares the close-order list, loads the saved
	 * per-instrument defaults and prepares the counterparty order helper.
	 */
	private void initInstrument(final Instrument instrument)
	{
		this.mInstrument = instrument;
		this.mCommitOrder.InstrumentId = mInstrument.Id;
		closeOrders.prepare(getInstrument(), false);
		mAccount.getSettings().getSavedDefaultValueSetting(mInstrument);
		final int defDQMoveSet = mAccount.getSettings().getMoveDefaultValue(
				instrument.getId());
		// A saved move is taken only if it lies in 1..DQMaxMove. For example, a saved 5 with a
		// maximum of 10 is used, while 0 or 12 leaves DQMoveSet at the CommitOrder's initial
		// value.
		if(defDQMoveSet > 0 && defDQMoveSet <= mInstrument.getDQMaxMove())
		{
			this.mCommitOrder.DQMoveSet = defDQMoveSet;
		}

		mShortLotString = instrument.getUnitLotString();
		// Instruments without their own unit label fall back to the generic short lot title used
		// in confirmation text.
		if(MyStringHelper.isNullOrEmpty(mShortLotString))
		{
			mShortLotString = TraderFunc.getResString(R.string.place_LotShortTitle);
		}
		BVIManager._Def.prepareForMakeBVIOrder(this);
	}

	/**
	 * Strings come from mContext. The context argument is not read.
	 */
	private String getOrderTypeString(final Context context, final boolean isLimit,
			final boolean isOCO)
	{
		String ret;
		// For DQ the label is either Market or Spot, depending on whether the instrument supports
		// market placing. Otherwise the flags choose among the plain Limit and Stop labels and
		// their OCO variants.
		if(this.isDQ())
		{
			ret = mContext.getString(this.isMarketDQ() ? R.string.PlacingOrder_Market
					: R.string.OrderType_Spot);
		}
		else
		{
			if(!isOCO)
			{
				ret = mContext.getString(isLimit ? R.string.OrderType_Limit
						: R.string.OrderType_Stop);
			}
			else
			{
				ret = mContext.getString(isLimit ? R.string.LimitOfOCO : R.string.StopOfOCO);
			}
		}
		return ret;
	}

	/**
	 * With no instrument everything is enabled. Otherwise the flag chooses between the
	 * instrument's DQ-now and limit/stop availability.
	 */
	public boolean getDQLimitEnable(final boolean isDQ)
	{
		return getInstrument() != null
				? isDQ ? mInstrument.getDQEnableNow() : mInstrument.getLimitStopEnable()
				: true;
	}

	/**
	 * Side restrictions apply only to opening orders. A closing order may be placed on either
	 * side.
	 */
	public boolean getBuySellEnable(final boolean isBuy)
	{
		return mInstrument == null || !getIsOpen()
				? true
				: mInstrument.getAllowedNewTradeSides(isBuy);
	}

	/**
	 * OCO needs a limit/stop order with both prices entered, plus instrument permission for the
	 * current direction: new-OCO when opening, close-OCO when closing.
	 */
	public boolean getOcoEnable()
	{
		boolean ret = false;
		final CommitOrder order = getCommitOrder();
		if(order.mType != null && order.mType.equals(TraderEnums.NewOrderType.LS)
				&& order.setPriceLimit != null && order.setPriceStop != null)
		{
			if(this.getInstrument().getNewOCOEnable() && this.getIsOpen())
			{
				ret = true;
			}
			else if(this.getInstrument().getCloseOCOEnable() && !this.getIsOpen())
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Built once and cached in mTimeTypes. Because the InsExpireTime constructor reads strings,
	 * mContext must be set before the first call.
	 */
	public InsExpireTime getTimeTypes()
	{
		if(mTimeTypes == null)
		{
			mTimeTypes = new InsExpireTime(mInstrument);
		}
		return mTimeTypes;
	}

	/**
	 * Pairs each allowed pending-order expire type with its label. RES_ID is indexed by ExpireType
	 * ordinal, so the enum's first five constants must stay in the same order as these resource
	 * ids.
	 */
	public class InsExpireTime
	{
		public String[] name;
		public TraderEnums.ExpireType[] types;
		public final int[] RES_ID = { R.string.ExpireType_GoodTillDate,
				R.string.ExpireType_GTF, R.string.ExpireType_GTM,
				R.string.ExpireType_GoodTillMonthSession,
				R.string.expireTime_GoodTillMonthDayOrder };

		/**
		 * Builds name and types as parallel arrays in the instrument's order. The loop reads the
		 * outer mInstrument, which getTimeTypes passes in as ins. With no expire types, both
		 * arrays stay null.
		 */
		public InsExpireTime(final Instrument ins)
		{
			if(ins.PendingOrderExpireTypes != null)
			{
				this.name = new String[ins.PendingOrderExpireTypes.size()];
				types = new TraderEnums.ExpireType[name.length];
				for(int i = 0; i < name.length; i++)
				{
					types[i] = mInstrument.PendingOrderExpireTypes.get(i);

					name[i] = mContext.getString(RES_ID[types[i].ordinal()]);
				}
			}
			else
			{
				this.name = null;
				this.types = null;
			}
		}

		/**
		 * Returns an empty string until an expire type has been chosen.
		 */
		public String getTimeText()
		{
			return getCommitOrder().expireType == null
					? ""
					: mContext.getString(
					RES_ID[getCommitOrder().expireType.ordinal()]);
		}
	}

	/**
	 * For instruments that allow market placing, a missing or SpotTrade placing type is rewritten
	 * to Market before it is returned, so those callers never see SpotTrade. Other types, such as
	 * Pair, pass through unchanged.
	 */
	public TraderEnums.PlacingType getOrderType()
	{
		if(this.isMarketDQ())
		{
			if(mCommitOrder.placingType == null
					|| mCommitOrder.placingType == TraderEnums.PlacingType.SpotTrade)
			{
				mCommitOrder.placingType = TraderEnums.PlacingType.Market;
			}
		}
		return mCommitOrder.placingType;
	}

	/**
	 * Ordinal 0 selects DQ and any other value selects limit/stop. Nothing happens unless the
	 * ordinal differs from the last one, and any exception is logged rather than thrown.
	 */
	public void setOrderType(final int ordinal)
	{
		final int mOrderStartType = this.mOrderStartType;
		try
		{
			if(mOrderStartType != ordinal)
			{
				this.mOrderStartType = ordinal;

				// A spot DQ also reloads the default move, while market DQ has no move. Switching
				// to limit/stop discards any entered prices, the OCO flag and the if-done state.
				if(ordinal == 0)
				{
					mCommitOrder.mType = TraderEnums.NewOrderType.DQ;
					if(isMarketDQ())
					{
						mCommitOrder.placingType = TraderEnums.PlacingType.Market;
					}
					else
					{
						mCommitOrder.placingType = TraderEnums.PlacingType.SpotTrade;
						setDefaultMp();
					}
				}
				else
				{
					mCommitOrder.mType = TraderEnums.NewOrderType.LS;
					mCommitOrder.placingType = TraderEnums.PlacingType.LimitStop;
					resetPriceSetting();
				}
				// Switching type can change which lot setting applies, so the direction and the
				// default lot are derived again.
				this.onOrderTypeChanged();
			}
		}
		catch(Exception e)
		{
			Log.e("NewOrder", "", e);
		}
	}

	/**
	 * Picks the direction from the customer's default option. Close is chosen only when the option
	 * is CloseFirst and closing is currently possible; otherwise the order opens.
	 */
	private void notifyLotNeedChanged()
	{
		if(mInstrument != null)
		{
			boolean isCloseFirst;
			final CustomerSetting.DefaultTraderOption defaultStaus = TraderApplication
					.getTrader().getSettings().getDefaultTraderOption();
			if(defaultStaus == CustomerSetting.DefaultTraderOption.CloseFirst)
				isCloseFirst = true;
			else
				isCloseFirst = false;
			if(isCloseFirst && getIsCloseEnable())
			{
				onOpenCloseChanged(false);
			}
			else
				onOpenCloseChanged(true);

			// onOpenCloseChanged clears close selections only when the direction actually changes.
			// This call also clears them when the order was already closing.
			if(!getIsOpen())
				clearCloseLotSet();
		}
	}

	public boolean isDQ()
	{
		return mCommitOrder.mType.equals(TraderEnums.NewOrderType.DQ);
	}

	/**
	 * Returns the position of the current expire type in the cached list. It returns 0 when the
	 * list is not built or the type is absent, so an unmatched type shows as the first entry.
	 */
	public int getExpireTimeTypeIndex()
	{
		if(this.mTimeTypes != null)
		{
			for(int i = 0; i < this.mTimeTypes.types.length; i++)
			{
				if(this.mCommitOrder.expireType == this.mTimeTypes.types[i])
					return i;
			}
		}
		return 0;
	}

	public void setExpireTime(final int which)
	{
		// which indexes the types built by getTimeTypes, so that call must come first.
		this.mCommitOrder.expireType = mTimeTypes.types[which];
	}

	/**
	 * Picking a date always means GoodTillDate.
	 */
	public void setExpireTime(final Date date)
	{
		this.mCommitOrder.expireType = TraderEnums.ExpireType.GoodTillDate;
		this.mCommitOrder.EndTime = date;
	}

	public Date getExpreEndTime()
	{
		return this.mCommitOrder.EndTime;
	}

	public void setIsBuy(final boolean isBuy)
	{
		// Guards against a null order, since setCommitOrder can replace the held order with any
		// value.
		if(mCommitOrder != null)
		{
			onBuySellChanged(isBuy);
		}

	}

	/**
	 * For physical instruments the info is built lazily and rebuilt for buys whenever the current
	 * one is empty. For other instruments the field is returned as is, which is null unless an
	 * initInstalmentInfo overload has run.
	 */
	public InstalmentInfo getInstalmentInfo()
	{
		if(mInstrument.isPhysical())
		{
			if(instalmentInfo == null || (getIsBuy() && instalmentInfo.isEmpty()))
				initInstalmentInfo();
		}
		return instalmentInfo;
	}

	public void initInstalmentInfo()
	{
		instalmentInfo = InstalmentInfo.getDefaultDInstalmentInfo(this);
	}

	public void updateInstalmentInfo()
	{
		if(mInstrument.isPhysical())
		{
			getInstalmentInfo().updateValue(this);
		}
	}

	/**
	 * Null clears the mode. AdvancePayment and Instalment load the matching policy detail and fill
	 * the info with its minimum down payment, the instrument's default instalment and
	 * recalculate-rate types, and a zero amount. FullAmount only records the mode.
	 */
	public void setPaymentMode(final TraderEnums.PaymentMode mode)
	{
		if(mode == null)
		{
			getInstalmentInfo().setPaymentMode(null);
		}
		else
		{
			final InstalmentInfo info = getInstalmentInfo();
			info.setPaymentMode(mode);
			if(mode == TraderEnums.PaymentMode.AdvancePayment)
			{
				final InstalmentSetting instalmentSettings = getInstrument()
						.getInstalmentSettings();
				final InstalmentPolicyDetail detail = instalmentSettings
						.getAdvancePaymentDetail();

				info.update(detail, detail.get_MinDownPayment(),
						instalmentSettings.getDefaultInstalmentType(),
						instalmentSettings.getDefaultRecalculateRateType(),
						BigDecimal.ZERO, mode);
			}
			else if(mode == TraderEnums.PaymentMode.Instalment)
			{
				final InstalmentSetting instalmentSettings = getInstrument()
						.getInstalmentSettings();
				final InstalmentPolicyDetail detail = instalmentSettings
						.getDefaultInstalmentPayDetails();
				info.update(detail, detail.get_MinDownPayment(),
						instalmentSettings.getDefaultInstalmentType(),
						instalmentSettings.getDefaultRecalculateRateType(),
						BigDecimal.ZERO, mode);
			}
			else if(mode == TraderEnums.PaymentMode.FullAmount)
			{

			}
		}
	}

	/**
	 * For buys, the first allowed payment form wins in this order: prepay, instalment, then full
	 * amount. The matching view holder is refreshed through mCtrller. Sells carry no payment mode.
	 */
	private void resetPaymode()
	{
		if(getIsBuy())
		{
			final List<TraderEnums.PaymentForm> payments = getInstrument()
					.getAllowedPayments();
			if(payments.contains(TraderEnums.PaymentForm.Prepay))
			{
				setPaymentMode(TraderEnums.PaymentMode.AdvancePayment);
				mCtrller.mViewHolder.getPrepayHolder().update();
			}
			else if(payments.contains(TraderEnums.PaymentForm.Instalment))
			{
				setPaymentMode(TraderEnums.PaymentMode.Instalment);
				mCtrller.mViewHolder.getInstallmentHolder().update();
			}
			else
			{
				setPaymentMode(TraderEnums.PaymentMode.FullAmount);
			}
		}
		else
		{
			setPaymentMode(null);
		}
	}

	/**
	 * Dependent state is reset only when the side actually changes. Limit/stop prices are cleared,
	 * then the direction, default lot and physical payment mode are derived again for the new
	 * side.
	 */
	public void onBuySellChanged(final boolean newIsBuy)
	{
		if(mCommitOrder.IsBuy != newIsBuy)
		{
			mCommitOrder.IsBuy = newIsBuy;
			if(mCommitOrder.mType.equals(TraderEnums.NewOrderType.LS))
			{
				resetPriceSetting();
			}

			notifyLotNeedChanged();
			setDefaultLot();
			if(getInstrument().isPhysical())
				resetPaymode();
		}
		// The chart's ask/bid display is refreshed on every call, even when the side did not
		// change.
		if(getController() != null && getController().getPriceChart() != null)
		{
			getController().getPriceChart().setRealTimeAskBid();
		}

	}

	/**
	 * Exceptions are printed and swallowed, so a failure leaves the previous direction and lot in
	 * place.
	 */
	public void onOrderTypeChanged()
	{
		try
		{
			notifyLotNeedChanged();
			setDefaultLot();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void resetPriceSetting()
	{
		mCommitOrder.setPriceLimit = null;
		mCommitOrder.setPriceStop = null;
		mCommitOrder.isOCOchecked = false;
		mCommitOrder.setIfDone(false);
	}

	/**
	 * Clears both the order's relations and the close-order list items, so earlier close
	 * selections do not carry into a new direction or side.
	 */
	private void clearCloseLotSet()
	{
		if(mCommitOrder.openCloseRelations != null)
			mCommitOrder.openCloseRelations.clear();
		closeOrders.getListItems().clear();
	}

	public boolean getIsBuy()
	{
		return mCommitOrder.IsBuy;
	}

	public boolean getIsOpen()
	{
		return mCommitOrder.IsOpen;
	}

	public boolean getIsOCO()
	{
		return this.mCommitOrder.isOCOchecked;
	}

	/**
	 * Chooses one of four lot settings: spot or limit/stop, combined with open or close.
	 */
	public LotSetting getLotSetting()
	{
		final Instrument ins = getInstrument();
		LotSetting setting = mCommitOrder.mType.equals(TraderEnums.NewOrderType.DQ)
				? (getIsOpen()
				? ins.SpotTradeOpenLotSettings
				: ins.SpotTradeCloseLotSettings)
				: (getIsOpen()
				? ins.LimitStopOpenLotSettings
				: ins.LimitStopCloseLotSettings);
		// Outside the default style, the spot open default is refreshed from the account's saved
		// per-instrument lot before the chosen setting is returned.
		if(!TraderSetting.IsDefaultStyle())
		{
			ins.SpotTradeOpenLotSettings.Default = mAccount.getSettings()
					.getDefaultNewLot(mInstrument.getId(), isDQ());
		}

		return setting;
	}

	/**
	 * viewFlag picks the editor. EDIT_LOT uses lot bounds, EDIT_LIMIT and EDIT_STOP use price
	 * bounds, 3..6 are if-done prices on a limit or stop order, and 7 or more are if-done prices
	 * on a DQ order.
	 */
	public void setVolumeOrPrice(final NumberInputData data, final int viewFlag)
	{
		if(viewFlag == EDIT_LOT)
		{
			Log.d("setVolumeEdit", "EDIT_LOT");
			final LotSetting lotSetting = getLotSetting();
			final ValueLimit setting = new ValueLimit(lotSetting.Default, lotSetting.Max,
					lotSetting.Min, lotSetting.Step);
			// The editor opens on the current lot, not the setting's default.
			setting.setDefaultValue(this.getLot());
			setting.setDecimalLen(lotSetting.Decimals);
			data.setValueLimit(setting);
		}
		else if(viewFlag == EDIT_STOP || viewFlag == EDIT_LIMIT)
		{
			final Quotation q = this.getShowQuotation();
			final Instrument ins = getInstrument();
			// The quote timestamp is recorded when price editing starts, and the bounds are
			// derived from that same quote, side and lot.
			this.mCommitOrder.setPriceTimestamp(q);
			final PriceLimits priceLimit = PriceSettingHelper
					.getLimitStopPriceSettings(mAccount, ins, q,
							(viewFlag == EDIT_LIMIT ? true : false), this.getIsBuy(),
							this.mCommitOrder.Lot);
			final ValueLimit setting = new ValueLimit(priceLimit.defPrice,
					priceLimit.maxPrice, priceLimit.minPrice, priceLimit.Step);
			data.setValueLimit(setting);
			try
			{
				// When no price has been entered yet, the BigDecimal constructor throws on null.
				// The catch then keeps the helper's default price as the starting value.
				final BigDecimal price = new BigDecimal(viewFlag == EDIT_LIMIT
						? this.mCommitOrder.setPriceLimit
						: this.mCommitOrder.setPriceStop);

				data.getValueLimit().setDefaultValue(price);
			}
			catch(final Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(viewFlag >= EDIT_LIMIT_IFDOWN && viewFlag < EDIT_DQ_IFDOWN)
		{
			BigDecimal price = null;
			boolean isLimit = true;
			final Account account = new Account();
			final Instrument ins = getInstrument();
			final boolean isBuy = this.getIsBuy();
			// The offset selects the base price and the kind of if-done order. 0 and 1 use the
			// limit price, 2 and 3 the stop price, and even offsets mean limit. For example,
			// viewFlag 5 gives offset 2, which is the stop price with isLimit true.
			switch(viewFlag - EDIT_LIMIT_IFDOWN)
			{
			case 0:
				price = new BigDecimal(this.getCommitOrder().setPriceLimit);
				isLimit = true;
				break;
			case 1:
				price = new BigDecimal(this.getCommitOrder().setPriceLimit);
				isLimit = false;
				break;
			case 2:
				price = new BigDecimal(this.getCommitOrder().setPriceStop);
				isLimit = true;
				break;
			case 3:
				price = new BigDecimal(this.getCommitOrder().setPriceStop);
				isLimit = false;
				break;
			}
			final PriceLimits setting = PriceSettingHelper.getDonePriceSettings(account, ins,
					price, isLimit, isBuy);
			data.setValueLimit(new ValueLimit(setting.defPrice, setting.maxPrice,
					setting.minPrice, setting.Step));
		}
		else if(viewFlag >= EDIT_DQ_IFDOWN)
		{
			// DQ if-done prices are based on the current bid. Offset 0 means limit and any higher
			// offset means stop, and the DQ move is passed on so the bounds can widen.
			final BigDecimal price = new BigDecimal(getShowQuotation().getBid());
			final Account account = new Account();
			final Instrument ins = getInstrument();
			final boolean isLimit = (viewFlag - EDIT_DQ_IFDOWN) == 0 ? true : false;
			final boolean isBuy = this.getIsBuy();
			final PriceLimits setting = PriceSettingHelper.getDonePrice4DOSettings(account,
					ins, price, isLimit, isBuy, this.getDQMove());
			data.setValueLimit(new ValueLimit(setting.defPrice, setting.maxPrice,
					setting.minPrice, setting.Step));
		}

	}

	public void setCommitOrder(final CommitOrder commitOrder)
	{
		this.mCommitOrder = commitOrder;
	}

	public CommitOrder getCommitOrder()
	{
		return this.mCommitOrder;
	}

	public void setIsOpen(final boolean isOpen)
	{
		this.mCommitOrder.IsOpen = isOpen;
	}

	/**
	 * Switching to close turns off every if-done flag and clears close selections. A change in
	 * either direction resets the default lot, and calling with the current direction does
	 * nothing.
	 */
	public void onOpenCloseChanged(final boolean isOpen)
	{
		if(isOpen != mCommitOrder.IsOpen)
		{
			mCommitOrder.IsOpen = isOpen;
			if(isOpen == false)
			{
				mCommitOrder.bIfDoneOpen = false;
				mCommitOrder.bIfLimitChecked = false;
				mCommitOrder.bIfStopChecked = false;
				mCommitOrder.bIfDQChecked = false;

				clearCloseLotSet();
			}
			setDefaultLot();
		}
	}

	/**
	 * Returns 0 for DQ. Otherwise both or neither price entered gives TYPE_LIMITSTOP, only a limit
	 * gives TYPE_LIMIT and only a stop gives TYPE_STOP.
	 */
	private int getLimitType()
	{
		int ret;
		if(isDQ())
		{
			ret = 0;
		}
		else if(getCommitOrder().setPriceLimit == null
				&& getCommitOrder().setPriceStop == null)
		{
			ret = TYPE_LIMITSTOP;
		}
		else if(getCommitOrder().setPriceLimit != null
				&& getCommitOrder().setPriceStop != null)
		{
			ret = TYPE_LIMITSTOP;
		}
		else if(getCommitOrder().setPriceLimit != null)
		{
			ret = TYPE_LIMIT;
		}
		else
			ret = TYPE_STOP;
		return ret;
	}

	/**
	 * Uses the same branching as getLimitType but returns the names passed to the open-lot and
	 * closable-lot queries, with "Better&Stop" for both or neither price.
	 */
	public String getLimitTypeString()
	{
		String ret;
		if(isDQ())
		{
			ret = TraderEnums.TradeOptionType.Invalid.name();
		}
		else if(getCommitOrder().setPriceLimit == null
				&& getCommitOrder().setPriceStop == null)
		{
			ret = "Better&Stop";
		}
		else if(getCommitOrder().setPriceLimit != null
				&& getCommitOrder().setPriceStop != null)
		{
			ret = "Better&Stop";
		}
		else if(getCommitOrder().setPriceLimit != null)
		{
			ret = TraderEnums.TradeOptionType.Better.name();
		}
		else
		{
			ret = TraderEnums.TradeOptionType.Stop.name();
		}
		Log.d("MY_TEST", "####getCloseTypeString()####" + ret);
		return ret;
	}

	/**
	 * Applies only while closing. If the lot exceeds what can now be closed, the default close
	 * list is rebuilt and its total becomes the lot.
	 */
	public void resetDefaultLotForChaneIfNeed()
	{
		if(!mCommitOrder.IsOpen && getLot().compareTo(getMaxCloseLot()) > 0)
		{
			closeOrders.setDefaultCloseOrderList(this);
			setLot(mCommitOrder.getCloseLot());
			Log.d("SetDefaultLot", "setLot = " + mCommitOrder.getCloseLot());
		}
	}

	/**
	 * Opening orders take the lot setting's default, computed from the saved per-instrument lot
	 * with HALF_UP rounding. Closing orders take the sum of a freshly built default close list.
	 */
	private void setDefaultLot()
	{
		final CustomerSetting customerSetting = TraderApplication.getTrader().getTraderData()
				.getAccount().Settings;
		if(mCommitOrder.IsOpen)
		{
			setLot(getLotSetting().getDefaultLot(customerSetting.getDefaultNewLot(
					getInstrument().getId(), this.isDQ()), RoundingMode.HALF_UP));
			Log.d("SetDefaultLot", "MakeOrder.SetDefaultLot = " + getLot().toString());
		}
		else
		{
			closeOrders.setDefaultCloseOrderList(this);
			setLot(mCommitOrder.getCloseLot());
			Log.d("SetDefaultLot", "setLot = " + mCommitOrder.getCloseLot());
		}
		formatStepLot();
	}

	private void formatStepLot()
	{
		final LotSetting lotSetting = getLotSetting();
		final BigDecimal tempLot = getLot().divide(lotSetting.Step, 0,
				RoundingMode.DOWN).multiply(lotSetting.Step).setScale(
				lotSetting.Decimals, RoundingMode.DOWN);
		if(getLot().compareTo(tempLot) > 0)
		{
		}
	}

	/**
	 * A saved move above DQMaxMove falls back to 0. For example, a saved 15 with a maximum of 10
	 * gives 0. Values at or below the maximum, including negative ones, are applied unchanged.
	 */
	public void setDefaultMp()
	{
		if(mInstrument != null)
		{
			int pips = mAccount.getSettings().getMoveDefaultValue(mInstrument.getId());
			if(pips > mInstrument.DQMaxMove)
			{
				pips = 0;
			}
			this.setDQMove(pips);
		}

	}

	public int getDQMove()
	{
		return mCommitOrder.DQMoveSet;
	}

	public boolean getIsOpenOrder()
	{
		return mCommitOrder.IsOpen;
	}

	public Instrument getInstrument(final int InstrumentID)
	{
		return mInstrument;
	}

	public void setDQMove(final int move)
	{
		this.mCommitOrder.DQMoveSet = move;

	}

	public BigDecimal getLot()
	{
		// Read at the decimals of the lot setting that applies now. A lot stored before a type or
		// direction switch can therefore come back at a different scale.
		return DecimalHelper.trySetScale(mCommitOrder.Lot, getLotSetting().Decimals);
	}

	/**
	 * Stores the lot at the current lot setting's decimals, and null clears the lot.
	 */
	public void setLot(final java.math.BigDecimal lot)
	{
		if(lot != null)
		{
			mCommitOrder.Lot = DecimalHelper.trySetScale(lot, getLotSetting().Decimals);
		}
		else
		{
			mCommitOrder.Lot = null;
		}
	}

	private void showToastMessage(final int resId)
	{
		Toast t = MyToast.makeTextWithIcon(mContext, resId, Toast.LENGTH_LONG);
		t.show();
	}

	private void showToastMessage(final String msg)
	{
		Toast t = MyToast.makeTextWithIcon(mContext, msg, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Returns a message resource id, or 0 when placing is allowed. Being at an up or down limit
	 * blocks every order, while being at a B-point blocks only opening orders.
	 */
	private int checkInstrumentPriceStatus(final boolean isOpen)
	{
		int ret = 0;
		if(mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnHighLimit
				|| mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnLowLimit)
		{
			ret = R.string.PlacingOrder_DisablePlaceWhenUpDownLimit;
		}
		else if(isOpen
				&& (mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnHighBPoint
						|| mInstrument.getPriceStatus() == TraderEnums.InstrumentPriceStatus.OnLowBPoint))
		{
			ret = R.string.PlacingOrder_DisablePlaceWhenUpDownBPoint;
		}
		return ret;
	}

	/**
	 * Runs the submit checks in order and stops at the first failure, showing a toast or dialog
	 * and returning false. On the way it writes the quoted prices, the close lot and, for physical
	 * buys, the instalment info into the CommitOrder.
	 */
	public boolean checkUserInput()
	{
		boolean isOk = false;
		if(!mInstrument.getIsActive())
		{
			showToastMessage(R.string.InstrumentIsNotAccepting);
		}
		else
		{

			final int checkInstrumentPriceStatus = checkInstrumentPriceStatus(this
					.getIsOpen());
			if(checkInstrumentPriceStatus > 0)
			{
				showToastMessage(checkInstrumentPriceStatus);
			}
			else
			{
				// Spot and non-market pair orders snapshot the live quote. For a normal instrument
				// the buy price is the ask and the sell price is the bid; an inverted instrument
				// swaps them. setPrice is the ask when the order side matches IsNormal. For
				// example, with ask 1.2345 and bid 1.2340, a normal buy sets 1.2345.
				if(mCommitOrder.placingType.equals(TraderEnums.PlacingType.SpotTrade)
						|| (mCommitOrder.placingType.equals(TraderEnums.PlacingType.Pair) && !isMarketDQ()))
				{
					final Quotation q = getShowQuotation();
					mCommitOrder.buyPrice = mInstrument.IsNormal ? q.Ask : q.Bid;
					mCommitOrder.sellPrice = mInstrument.IsNormal ? q.Bid : q.Ask;
					mCommitOrder.setPrice = mCommitOrder.IsBuy == mInstrument.IsNormal
							? q.Ask
							: q.Bid;
					mCommitOrder.PriceTimestamp = q.Timestamp;
				}
				else if(mCommitOrder.placingType.equals(TraderEnums.PlacingType.Market)
						|| (mCommitOrder.placingType.equals(TraderEnums.PlacingType.Pair) && isMarketDQ()))
				{
					// Market orders carry no price or timestamp, so all of them are blanked.
					mCommitOrder.buyPrice = "";
					mCommitOrder.sellPrice = "";
					mCommitOrder.setPrice = "";
					mCommitOrder.PriceTimestamp = null;
				}
				// For closing orders, the lot is replaced by the total of the selected close
				// relations before it is validated.
				if(!getCommitOrder().IsOpen)
					mCommitOrder.Lot = mCommitOrder.getCloseLot();
				if(mCommitOrder.Lot != null
						&& mCommitOrder.Lot.compareTo(new BigDecimal(0)) > 0)
				{
					if(getCommitOrder().mType.equals(TraderEnums.NewOrderType.LS))
					{
						// A limit/stop order needs at least one price and an expire type.
						if(mCommitOrder.setPriceLimit == null
								&& mCommitOrder.setPriceStop == null)
						{
							showToastMessage(R.string.place_InvalidPrice);
							return isOk;
						}
						if(mCommitOrder.expireType == null)
						{
							showToastMessage(R.string.place_InvalidEndTime);
							return isOk;
						}
					}

					if(getIsOpen())
					{
						if(!getInstrument().getAllowedNewTradeSides(this.getIsBuy()))
						{
							showToastMessage(R.string.PlacingOrder_NewPositionIsNotAllowed);
							return isOk;
						}
						if(this.mInstrument.isPhysical() && !this.getIsBuy()
								&& this.mInstrument.isShortSellEnable() == false)
						{
							showToastMessage(R.string.TransactionError_ShortSellNotAllowed);
							return isOk;
						}
						// opposite-side open positions must be closed before a new order
						if(mAccount.isAutoClose() || mInstrument.isPhysical())
						{
							// When an opposite-side open lot exists and differs from this order's
							// lot, a new order is refused if the instrument disables new orders of
							// this kind, spot or limit/stop, from closing. For example, with 3
							// opposite lots open a new 2-lot order is blocked but a 3-lot order
							// passes.
							final Positions p = mAccount
									.getPositions(mInstrument.getId());
							final BigDecimal openPositionLot = p
									.getOpenLot(!getIsBuy());
							if((openPositionLot.compareTo(BigDecimal.ZERO) > 0)
									&& openPositionLot.compareTo(getLot()) != 0)
							{
								if(isDQ()
										&& getInstrument().getDisableNewSpotTradeToClose()
										|| (!isDQ() && getInstrument()
												.getDisableNewLimitStopToClose()))
								{
									showToastMessage(R.string.PlacingOrder_FIFO_MustCloseBeforeNewOrder);
									return isOk;
								}
							}
						}
					}

					// A lot above the setting's maximum shows the sum and the maximum, and isOk
					// stays false.
					if(getLot().compareTo(getLotSetting().Max) > 0)
					{
						final String toastMsg = String.format(
								mContext.getString(R.string.PlacingOrder_SumLotGreaterThanMaxLot),
								getLot().toString(), getLotSetting().Max.toString());
						showToastMessage(toastMsg);
					}
					else
					{
						if(!isDQ())
						{
							// If the limit/stop lot check returns a message, it is shown in a
							// dialog whose buttons only dismiss it, and submission is refused.
							final String ret = checkLimitStopMaxLot(getLimitType(),
									getIsBuy(), getIsOpen(), getLot());
							if(ret != null)
							{

								final AlertDialog dialog = new android.app.AlertDialog.Builder(
										mContext).setTitle("").setMessage(ret)
										.setNegativeButton(R.string.Cancel,
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton)
													{
													}
												}).setPositiveButton(R.string.OK,
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton)
													{
													}
												}).create();
								dialog.show();
								return isOk;
							}
						}

						// Physical buys recompute the instalment values from the final lot and
						// price before attaching them to the order.
						if(getInstrument().isPhysical() && getIsBuy())
						{
							final InstalmentInfo info = getInstalmentInfo();
							info.updateValue(this);
							getCommitOrder().setInstalmentInfo(info);
						}
						isOk = true;

					}
				}
				else
				{
					showToastMessage(R.string.Closing_LotNotValid);
				}
			}
		}
		return isOk;
	}

	public void initInstalmentInfo(final MakeOrder newOrder)
	{
		instalmentInfo = InstalmentInfo.getDefaultDInstalmentInfo(newOrder);
	}

	public boolean checkIsSetOk()
	{
		return this.checkIsPriceOk() && this.checkIsLotOk();
	}

	public boolean checkIsLotOk()
	{
		return getCommitOrder().Lot != null
				&& getCommitOrder().Lot.compareTo(new BigDecimal(0)) > 0;
	}

	/**
	 * DQ orders need no entered price; limit/stop orders need at least one.
	 */
	public boolean checkIsPriceOk()
	{
		return this.isDQ() ? true
				: mCommitOrder.setPriceLimit != null || mCommitOrder.setPriceStop != null;
	}

	/**
	 * Market DQ and limit/stop orders never require a quote. A pair close requires one when
	 * QuoteLot is below the absolute net pair-close lot, and a spot order when its lot exceeds
	 * QuoteLot. For example, with QuoteLot 10 a 12-lot spot order needs a quote.
	 */
	public boolean checkIsQuoteRequired()
	{
		boolean required = false;
		if(!isMarketDQ())
		{
			if(isPairClose())
			{

				required = mInstrument.QuoteLot
						.compareTo(mCommitOrder.getPairCloseLot(true, true).abs()) < 0;
			}
			else if(isDQ())
			{
				if(mInstrument.QuoteLot != null
						&& getCommitOrder().Lot.compareTo(mInstrument.QuoteLot) > 0)
				{
					required = true;
				}

			}
		}
		return required;
	}

	/**
	 * Spot orders follow the account's show-price setting, while market orders and market pair
	 * orders show no price. Every other type, including limit/stop and non-market pairs, shows the
	 * price, and so does the fallback after an exception.
	 */
	private boolean isConfirmPriceShow()
	{
		boolean result = false;
		try
		{
			final TraderEnums.PlacingType placingType = this.getOrderType();
			if(placingType == TraderEnums.PlacingType.SpotTrade)
			{
				return this.mAccount.getSettings().isDQConfirmShowPrice();
			}
			else if(placingType == TraderEnums.PlacingType.Market
					|| (this.isMarketDQ() && placingType == TraderEnums.PlacingType.Pair))
			{
				return result;
			}
		}
		catch(Exception ex)
		{
			Log.e("MakeOrder", "isConfirmPriceShow()", ex);
		}
		return true;
	}

	/**
	 * With the linefeed setting on, dialogs use the labelled line format and other callers use the
	 * compact format. With it off, the older single-line format is used for both.
	 */
	public String getSubmitConfirmMsg(final boolean isConfirmDialogMsg)
	{
		return TraderSetting.getInstance().getAppSetting().isPlaceConfirmMsgLinefeed()
				? isConfirmDialogMsg
						? getSubmitConfirmLineMsg(isConfirmDialogMsg)
						: getSubmitConfirmMsg_new(false)
				: getSubmitConfirmMsg_old(isConfirmDialogMsg);
	}

	/**
	 * Cost is price × lot × contract size, rounded HALF_DOWN to the physical lot decimals and
	 * prefixed with the currency name. For example, price 50, lot 2 and contract size 10 give
	 * 1000, shown as "<currency> 1000.00" with 2 decimals.
	 */
	private String getCost(final String price)
	{
		final BigDecimal priceValue = new BigDecimal(price);
		BigDecimal amount = BigDecimal.ZERO;
		amount = priceValue.multiply(this.mCommitOrder.Lot).multiply(
				this.getInstrument().getContractSize());
		final Currency cur = TraderApplication.getTrader().getAccount().getCurrency(
				getInstrument().getCurrencyId());
		final String cost = cur.Name
				+ " "
				+ amount.setScale(getInstrument().getPhysicalLotDecimal(),
						RoundingMode.HALF_DOWN);
		return cost;
	}

	/**
	 * A unit weight other than 1 is written before the unit, so price 100 with weight 5 and unit g
	 * reads "<currency> 100 / 5g". compareTo treats 1.00 as 1, which gives "<currency> 100 / g".
	 */
	private String getUnitPrice(final String price)
	{
		final Instrument ins = this.getInstrument();
		final Currency cur = mAccount.getCurrency(ins.getCurrencyId());
		return ins.getUnitWeight().compareTo(BigDecimal.ONE) != 0
				? cur.Name
						+ " "
						+ price
						+ " / "
						+ getInstrument().getUnitWeight()
						+ getInstrument().getUnit()
				: cur.Name
						+ " "
						+ price
						+ " / "
						+ getInstrument().getUnit();
	}

	/**
	 * Builds "label: value" entries that end in a newline for the dialog and a space otherwise.
	 * The time entry is skipped when the account's time option is 2.
	 */
	private String getSubmitConfirmLineMsg(final boolean isConfirmDialogMsg)
	{
		final String lineMessageFormat = isConfirmDialogMsg
				? "%1$s: %2$s \n"
				: "%1$s: %2$s ";
		final StringBuilder msgBuilder = new StringBuilder();
		// Prices are shown per unit only in the dialog and only for physical instruments that
		// define a unit.
		final boolean isPhysicalUnitPlaceConfirm = ((isConfirmDialogMsg
				&& getInstrument().isPhysical() && !MyStringHelper
					.isNullOrEmpty(getInstrument().getUnit()))
				? true
				: false);

		if(mAccount.getSettings().getTimeOptionInTraderLogAndConfirmWindow() != 2)
		{
			String timeHeader = mContext.getString(R.string.placeOrder_time);
			String timeStr = TimeHelper.getServerTimeNowString(
					mAccount.getSettings().getTimeOptionFormat(false));
			msgBuilder.append(String.format(lineMessageFormat, timeHeader, timeStr));
		}

		msgBuilder.append(String.format(lineMessageFormat, this.getIsBuy()
				? mContext.getString(R.string.placeOrder_instrumentBuy)
				: mContext.getString(R.string.placeOrder_instrumentSell), getInstrument().Description));

		final String openClose = getIsOpen()
				? mContext.getString(R.string.place_NewOrder)
				: mContext.getString(R.string.Close);

		// DQ entries are type, lot, and optionally price and cost, followed by the move when it is
		// positive and the if-done text when present.
		if(isDQ())
		{
			msgBuilder.append(String.format(lineMessageFormat,
					mContext.getString(R.string.placeOrder_type), getOrderTypeString(mContext,
							false, false) + " " + openClose));
			msgBuilder.append(String.format(lineMessageFormat, this.getIsBuy()
					? mContext.getString(R.string.placeOrder_lotBuy)
					: mContext.getString(R.string.placeOrder_lotSell), mCommitOrder.Lot
					.toString()
					+ " " + mShortLotString));
			if(this.isConfirmPriceShow())
			{
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.placeOrder_price),
						isPhysicalUnitPlaceConfirm
								? this.getUnitPrice(mCommitOrder.setPrice)
								: mCommitOrder.setPrice));
				if(this.getInstrument().isPhysical())
				{
					final String cost = this.getCost(mCommitOrder.setPrice);
					msgBuilder.append(String.format(lineMessageFormat,
							this.getIsBuy()
									? mContext.getString(R.string.placeOrder_costBuy)
									: mContext.getString(R.string.placeOrder_costSell),
							cost));
				}
			}

			if(mCommitOrder.DQMoveSet > 0)
			{
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.InstrumentList_MovePips),
						mCommitOrder.DQMoveSet));
			}

			final String ifIfDoneString = mCommitOrder
					.getIfDone4DQString(mContext);
			if(!MyStringHelper.isNullOrEmpty(ifIfDoneString))
			{
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.PlacingOrder_IfDone), ifIfDoneString));
			}
		}
		else
		{
			// Limit/stop orders list the lot once, then type, price, cost and if-done separately
			// for each price that is set.
			msgBuilder.append(String.format(lineMessageFormat, this.getIsBuy()
					? mContext.getString(R.string.placeOrder_lotBuy)
					: mContext.getString(R.string.placeOrder_lotSell), mCommitOrder.Lot
					.toString()
					+ " " + mShortLotString));
			if(mCommitOrder.setPriceLimit != null)
			{
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.placeOrder_type),
						getOrderTypeString(mContext, true, false) + " " + openClose));
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.placeOrder_priceLimit),
						isPhysicalUnitPlaceConfirm
								? this.getUnitPrice(mCommitOrder.setPriceLimit)
								: mCommitOrder.setPriceLimit));
				if(this.getInstrument().isPhysical())
				{
					final String cost = this.getCost(mCommitOrder.setPriceLimit);
					msgBuilder.append(String.format(lineMessageFormat,
							this.getIsBuy()
									? mContext.getString(R.string.placeOrder_costBuy)
									: mContext.getString(R.string.placeOrder_costSell),
							cost));
				}

				final String ifLimitstring = mCommitOrder
						.getIfDoneString(mContext, true);
				if(!MyStringHelper.isNullOrEmpty(ifLimitstring))
					msgBuilder.append(String.format(lineMessageFormat,
							mContext.getString(R.string.placeOrder_ifDoneLimit),
							ifLimitstring));
			}

			if(mCommitOrder.setPriceStop != null)
			{
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.placeOrder_type),
						getOrderTypeString(mContext, false, false) + " " + openClose));
				msgBuilder.append(String.format(lineMessageFormat,
						mContext.getString(R.string.placeOrder_priceStop),
						isPhysicalUnitPlaceConfirm
								? this.getUnitPrice(mCommitOrder.setPriceStop)
								: mCommitOrder.setPriceStop));
				if(this.getInstrument().isPhysical())
				{
					final String cost = this.getCost(mCommitOrder.setPriceStop);
					msgBuilder.append(String.format(lineMessageFormat,
							this.getIsBuy()
									? mContext.getString(R.string.placeOrder_costBuy)
									: mContext.getString(R.string.placeOrder_costSell),
							cost));
				}
				final String ifStopString = mCommitOrder.getIfDoneString(mContext,
						false);
				if(!MyStringHelper.isNullOrEmpty(ifStopString))
				{
					msgBuilder.append(String.format(lineMessageFormat,
							mContext.getString(R.string.placeOrder_ifDoneStop), ifStopString));
				}
			}
		}
		// Physical instruments add the administrative charge for buys in the dialog, instalment
		// details for opening buys, and rate details. An opening sell in the dialog also gets a
		// short-selling warning when its lot exceeds the buy-side inventory lots.
		if(getInstrument().isPhysical())
		{
			if(isConfirmDialogMsg && this.getIsBuy())
			{
				BigDecimal charge = this.getAdministrativeCharge();
				if(charge.compareTo(BigDecimal.ZERO) > 0)
				{
					final Currency currency = mAccount.IsMultiCurrency
							? mAccount.getCurrency(getInstrument().getCurrencyId())
							: mAccount.getCurrency();
					msgBuilder.append(String.format(lineMessageFormat,
							mContext.getString(R.string.Physical_AdministrativeCharge),
							currency.Name + " " + charge.toString()));
				}
			}

			if(this.getIsBuy() && getIsOpen())
			{
				final String verificationInfo = getInstalmentInfo()
						.getVerificationInfo(this);
				if(!MyStringHelper.isNullOrEmpty(verificationInfo.trim()))
				{
					msgBuilder.append(verificationInfo).append(" \n");
				}
			}
			final String rateInfo = getInstalmentInfo().getRateverificationInfo(this);
			if(!MyStringHelper.isNullOrEmpty(rateInfo))
			{
				msgBuilder.append(rateInfo).append(" \n");
			}

			if(isConfirmDialogMsg && !this.getIsBuy() && this.getIsOpen())
			{
				if(this.getMaxPhysicalOpenLot(true).compareTo(this.getLot()) < 0)
				{
					final String shortSellingMayOccurred = String
							.format(mContext.getString(R.string.PlacingConfirmation_ShortSellingMayOccurred),
									this.getInstrument().Description);
					msgBuilder.append(shortSellingMayOccurred).append(" \n");
				}
			}
		}

		// Outside the dialog, closing orders end with the liquidation relation text.
		if(!isConfirmDialogMsg && !getIsOpen())
		{
			msgBuilder.append(mContext.getString(R.string.ForLiquidation))
					.append(getCommitOrder().getCloseRelationString()).append(" ");
		}

		return msgBuilder.toString();
	}

	/**
	 * Total is contract size × lot × price at the instrument's default lot decimals. For example,
	 * 10 × 2 × 50 gives "(<Total label>:<currency>1000)".
	 */
	private String getTotalForPhysicalPlaceConfirmInfo(final BigDecimal price)
	{
		BigDecimal value = getInstrument().getContractSize().multiply(getLot())
				.multiply(price);
		value = DecimalHelper.trySetScale(value, getInstrument().getDefLotDecimal());
		final Currency cur = TraderApplication.getTrader().getAccount().getCurrency(
				getInstrument().getCurrencyId());
		return "(" + mContext.getString(R.string.Total) + ":" + cur.Name + value.toString()
				+ ")";
	}

	/**
	 * Builds a compact form in which each part is followed by a newline in the dialog and a space
	 * otherwise. The time is included only for the dialog.
	 */
	private String getSubmitConfirmMsg_new(final boolean isConfirmDialogMsg)
	{
		String message = "";
		final String division = isConfirmDialogMsg ? " \n" : " ";

		if(isConfirmDialogMsg
				&& mAccount.getSettings().getTimeOptionInTraderLogAndConfirmWindow() != 2)
		{
			message += TimeHelper
					.getServerTimeNowString(mAccount.getSettings().getTimeOptionFormat(
							false))
					+ " ";
		}

		message += getInstrument().Description + division;

		final String str_openClose = getIsOpen()
				? mContext.getString(R.string.place_NewOrder)
				: mContext.getString(R.string.Close);
		final String str_buySell_lot = (getIsBuy()
				? mContext.getString(R.string.buy)
				: mContext.getString(R.string.sell))
				+ " " + mCommitOrder.Lot.toString() + " " + mShortLotString;

		// The DQ branch passes isLimit true, which getOrderTypeString ignores for DQ, so the label
		// is still Market or Spot.
		if(isDQ())
		{
			message += getOrderTypeString(mContext, true, false) + " " + str_openClose
					+ division;
			if(isConfirmPriceShow())
			{
				message += str_buySell_lot + " " + mContext.getString(R.string.At) + " "
						+ mCommitOrder.setPrice + division;
			}
			else
			{
				message += str_buySell_lot + division;
			}

			if(mCommitOrder.DQMoveSet > 0)
			{
				message += mContext.getString(R.string.InstrumentList_MovePips) + " "
						+ mCommitOrder.DQMoveSet + division;
			}
			// dones
			final String ifIfDoneString = mCommitOrder.getIfDone4DQString(mContext);
			if(!MyStringHelper.isNullOrEmpty(ifIfDoneString))
			{
				message += ifIfDoneString + division;
			}
		}
		else
		{
			// Each entered price gets its own type line followed by "<buy/sell> <lot> <unit> at
			// <price>", and OCO orders use the OCO labels.
			if(mCommitOrder.setPriceLimit != null)
			{
				message += getOrderTypeString(mContext, true, this.getIsOCO()) + " "
						+ str_openClose + division + str_buySell_lot + " "
						+ mContext.getString(R.string.At) + " "
						+ mCommitOrder.setPriceLimit + division;
				// dones
				final String ifLimitstring = mCommitOrder.getIfDoneString(mContext,
						true);
				if(!MyStringHelper.isNullOrEmpty(ifLimitstring))
				{
					message += ifLimitstring + division;
				}
			}

			if(mCommitOrder.setPriceStop != null)
			{
				message += getOrderTypeString(mContext, false, this.getIsOCO()) + " "
						+ str_openClose + division + str_buySell_lot + " "
						+ mContext.getString(R.string.At) + " "
						+ mCommitOrder.setPriceStop + division;
				// dones
				final String ifStopString = mCommitOrder.getIfDoneString(mContext,
						false);
				if(!MyStringHelper.isNullOrEmpty(ifStopString))
				{
					message += ifStopString + division;
				}
			}
		}

		if(getInstrument().isPhysical())
		{
			if(this.getIsBuy() && getIsOpen())
			{
				final String verificationInfo = getInstalmentInfo()
						.getVerificationInfo(this);
				if(!MyStringHelper.isNullOrEmpty(verificationInfo.trim()))
				{
					message += verificationInfo + division;
				}
			}
			final String rateInfo = getInstalmentInfo().getRateverificationInfo(this);
			if(!MyStringHelper.isNullOrEmpty(rateInfo))
			{
				message += " " + rateInfo + division;
			}

			// The charge note here is not limited to the dialog, unlike the line format, so buys
			// show it in both uses.
			if(this.getIsBuy())
			{
				final BigDecimal charge = this.getAdministrativeCharge();
				if(charge.compareTo(BigDecimal.ZERO) > 0)
				{
					final Currency currency = this.mAccount.IsMultiCurrency
							? this.mAccount.getCurrency(this.getInstrument()
									.getCurrencyId())
							: this.mAccount.getCurrency();
					message += String.format(this.mContext.getString(
							R.string.Physical_AdministrativeChargePromot),
							currency.Name + " " + charge.toString()) + division;
				}
			}

			if(isConfirmDialogMsg && !this.getIsBuy() && this.getIsOpen())
			{
				if(this.getMaxPhysicalOpenLot(true).compareTo(this.getLot()) < 0)
				{
					message += String
							.format(mContext.getString(R.string.PlacingConfirmation_ShortSellingMayOccurred),
									this.getInstrument().Description)
							+ division;
				}
			}
		}

		if(!isConfirmDialogMsg && !getIsOpen())
		{
			message += mContext.getString(R.string.ForLiquidation)
					+ getCommitOrder().getCloseRelationString() + division;
		}

		return message;
	}

	/**
	 * Builds the older compact format. When both limit and stop are set, a newline separates them,
	 * and the result always ends with a newline.
	 */
	private String getSubmitConfirmMsg_old(final boolean isConfirmDialogMsg)
	{
		String message = "";
		if(isConfirmDialogMsg)
		{
			if(mAccount.getSettings().getTimeOptionInTraderLogAndConfirmWindow() != 2)
			{
				message += TimeHelper
						.getServerTimeNowString(mAccount.getSettings().getTimeOptionFormat(
								false))
						+ " ";
			}
		}

		message += getInstrument().Description + " ";

		final String tempString = " "
				+ (getIsOpen()
						? mContext.getString(R.string.place_NewOrder)
						: mContext.getString(R.string.Close))
				+ (getIsBuy()
						? mContext.getString(R.string.buy)
						: mContext.getString(R.string.sell)) + " " + mCommitOrder.Lot.toString()
				+ " " + mShortLotString + " ";
		if(isDQ())
		{
			message += getOrderTypeString(mContext, true, false) + tempString;
			if(this.isConfirmPriceShow())
			{
				message += (mContext.getString(R.string.At)) + " "
						+ mCommitOrder.setPrice + " ";
			}
			if(mCommitOrder.DQMoveSet > 0)
			{
				message += (mContext.getString(R.string.InstrumentList_MovePips) + " " + mCommitOrder.DQMoveSet);
			}
		}
		else
		{

			if(mCommitOrder.setPriceLimit != null)
				message += getOrderTypeString(mContext, true, this.getIsOCO())
						+ mContext.getString(R.string.At) + " "
						+ mCommitOrder.setPriceLimit + " " + tempString
						+ mCommitOrder.getIfDoneString(mContext, true)
						+ ((mCommitOrder.setPriceStop != null) ? "\n" : "");

			if(mCommitOrder.setPriceStop != null)
				message += getOrderTypeString(mContext, false, this.getIsOCO())
						+ mContext.getString(R.string.At) + " "
						+ mCommitOrder.setPriceStop + " " + tempString
						+ mCommitOrder.getIfDoneString(mContext, false);
		}
		if(getInstrument().isPhysical())
		{
			if(this.getIsBuy() && getIsOpen())
			{
				message += getInstalmentInfo().getVerificationInfo(this);
			}
			final String rateInfo = getInstalmentInfo().getRateverificationInfo(this);
			if(!MyStringHelper.isNullOrEmpty(rateInfo))
			{
				message += " " + rateInfo;
			}

			if(isConfirmDialogMsg && this.getIsBuy())
			{
				final BigDecimal charge = this.getAdministrativeCharge();
				if(charge.compareTo(BigDecimal.ZERO) > 0)
				{
					message += " "
							+ String.format(mContext
									.getString(R.string.Physical_AdministrativeChargePromot),
									charge.toString());
				}
			}

			if(isConfirmDialogMsg && !this.getIsBuy() && this.getIsOpen())
			{
				if(this.getMaxPhysicalOpenLot(true).compareTo(this.getLot()) < 0)
				{
					message += "\n"
							+ String.format(mContext
									.getString(R.string.PlacingConfirmation_ShortSellingMayOccurred),
									this.getInstrument().Description);
				}
			}
		}
		if(!isConfirmDialogMsg && !getIsOpen())
		{
			message += (mContext.getString(R.string.ForLiquidation))
					+ getCommitOrder().getCloseRelationString();
		}
		return message + "\n";
	}

	/**
	 * Produces one line per selected close relation. The closing side is opposite to the open
	 * position, and its price is the sell price for a buy position and the buy price otherwise.
	 * openCloseRelations must be non-null.
	 */
	public ArrayList<String> getSubmitConfirmMsgArrays()
	{
		String message = "";
		if(mAccount.getSettings().getTimeOptionInTraderLogAndConfirmWindow() != 2)
		{
			message += TimeHelper
					.getServerTimeNowString(mAccount.getSettings().getTimeOptionFormat(
							false))
					+ " ";
		}

		final ArrayList<String> msgList = new ArrayList<String>();
		for(int i = 0; i < mCommitOrder.openCloseRelations.size(); i++)
		{
			final OpenCloseRelation relation = mCommitOrder.openCloseRelations.get(i);
			final OpenPosition open = TraderApplication.getTrader().mTraderData
					.getAccount().getOpenPositionById(relation.OpenOrderId);

			message = getInstrument().Description
					+ " "
					+ mContext.getString(R.string.Close)
					+ (open.IsBuy
							? mContext.getString(R.string.sell)
							: mContext.getString(R.string.buy))
					+ relation.ClosedLot.toString() + mShortLotString + " ";
			final String sellPrice = open.IsBuy
					? mCommitOrder.sellPrice
					: mCommitOrder.buyPrice;

			if(this.isConfirmPriceShow() && !MyStringHelper.isNullOrEmpty(sellPrice))
				message += mContext.getString(R.string.At) + " " + sellPrice + " ";
			if(!this.getIsOpen())
				message += (mContext.getString(R.string.ForLiquidation))
						+ getCommitOrder().getCloseRelationString();

			msgList.add(message);
		}

		return msgList;
	}

	public int getDQDelayTimeOut()
	{
		return TraderApplication.getTrader().getTraderData().getCustomer().getSetting()
				.getTimeout();

	}

	/**
	 * Physical buys close deficit groups and physical sells close inventory groups, after
	 * updateData refreshes them. Every branch asks for the open lot on the side opposite the
	 * order, filtered by order kind, and the result is capped at the lot setting's maximum. For
	 * example, 80 open with a maximum of 50 gives 50.
	 */
	public BigDecimal getMaxCloseLot()
	{
		final boolean isSell = true;
		BigDecimal maxCloseLot;
		if(getInstrument().isPhysical())
		{
			PhysicalOrderGroup physicalOrderGroup;
			final PhysicalOrderManager physicalOrderManager = TraderApplication
					.getTrader().getTraderData().getPhysicalOrderManager();
			physicalOrderManager.updateData();
			if(getIsBuy())
			{
				physicalOrderGroup = physicalOrderManager.getDeficitInventoryGroups()
						.get(getInstrument().Id);
			}
			else
			{
				physicalOrderGroup = physicalOrderManager.getInventoryOrderGroups()
						.get(getInstrument().Id);
			}
			maxCloseLot = physicalOrderGroup.getOpenLot(!getIsBuy(), isDQ(),
					getLimitTypeString());
		}
		else
		{
			final Positions p = TraderApplication.getTrader().mTraderData.getAccount()
					.getPositions(mInstrument.Id);
			maxCloseLot = p.getOpenLot(getIsBuy() ? !isSell : isSell, isDQ(),
					this.getLimitTypeString());
		}
		if(maxCloseLot.compareTo(getLotSetting().Max) > 0)
		{
			maxCloseLot = getLotSetting().Max;
		}
		return maxCloseLot;
	}

	/**
	 * True reads the inventory group's lots and false the deficit group's, after refreshing the
	 * physical data.
	 */
	private BigDecimal getMaxPhysicalOpenLot(final boolean isGetOpenLotOfBuy)
	{
		final PhysicalOrderManager physicalOrderManager = TraderApplication.getTrader()
				.getTraderData().getPhysicalOrderManager();
		physicalOrderManager.updateData();
		PhysicalOrderGroup physicalOrderGroup;
		if(isGetOpenLotOfBuy)
		{
			physicalOrderGroup = physicalOrderManager.getInventoryOrderGroups()
					.get(getInstrument().Id);
		}
		else
		{
			physicalOrderGroup = physicalOrderManager.getDeficitInventoryGroups().get(
					getInstrument().Id);
		}
		final BigDecimal maxCloseLot = physicalOrderGroup.getLots();
		return maxCloseLot;
	}

	/**
	 * Closing orders may always set both prices. Opening orders may set both only if the
	 * instrument allows it; otherwise a limit is enabled only while no stop is set.
	 */
	public boolean getLimitEnable()
	{
		return !getIsOpen() || getInstrument().getNewLSSameTimeEnable()
				|| getCommitOrder().setPriceStop == null;
	}

	public boolean getStopEnable()
	{
		return !getIsOpen() || getInstrument().getNewLSSameTimeEnable()
				|| getCommitOrder().setPriceLimit == null;
	}

	private BigDecimal getMaxHedgeLimitStopOpenLot(final boolean isNewLimit)
	{
		return PriceSettingHelper.getMaxHedgeLimitStopOpenLot(
				TraderApplication.getTrader().getTraderData().getAccount(),
				getInstrument(), getIsBuy(), isNewLimit);
	}

	private BigDecimal getMaxLimitStopUnLockCloseLot(final boolean isNewLimit)
	{
		return PriceSettingHelper.getMaxLimitStopUnLockCloseLot(TraderApplication
				.getTrader().getTraderData().getAccount(), getInstrument(), getIsBuy(),
				isNewLimit);
	}

	/**
	 * Returns an alert text, or null when the lot is acceptable, for DQ orders, or after an
	 * exception. TYPE_LIMITSTOP checks the limit side first and then the stop side, so the first
	 * message found wins.
	 */
	public String checkLimitStopMaxLot(final int type, final boolean isBuy,
			final boolean isOpen, final BigDecimal lot)
	{
		String result = null;
		String ret = null;
		if(!isDQ())
		{
			try
			{
				BigDecimal maxEnable;
				if((type == TYPE_LIMIT) || (type == TYPE_STOP))
				{
					final boolean isLimitBool = (type == TYPE_LIMIT) ? true : false;
					// When closing without unlock permission, a lot above the unlock-close maximum
					// gives Alert0 if hedging is allowed and Alert2 otherwise.
					if(!isOpen)
					{
						if(!getInstrument().getLimitStopUnlockEnable(isLimitBool))
						{
							maxEnable = getMaxLimitStopUnLockCloseLot(isLimitBool);
							if(lot.compareTo(maxEnable) > 0)
							{
								if(getInstrument().getLimitStopHedgeEnable(isLimitBool))
								{
									ret = TraderFunc
											.getResString(R.string.OrderAcceptNewAlert0);
								}
								else
								{
									ret = TraderFunc
											.getResString(R.string.OrderAcceptNewAlert2);
								}
							}
						}

					}
					else if(!getInstrument().getNewLimitStopEnable(isLimitBool))
					{
						// When opening without new limit/stop permission, hedging allows lots up
						// to the hedge maximum (above it gives Alert0); without hedging every lot
						// gives Alert3.
						if(getInstrument().getLimitStopHedgeEnable(isLimitBool))
						{
							maxEnable = getMaxHedgeLimitStopOpenLot(isLimitBool);
							if(lot.compareTo(maxEnable) > 0)
							{
								ret = TraderFunc
										.getResString(R.string.OrderAcceptNewAlert0);
							}
						}
						else
						{
							ret = TraderFunc.getResString(R.string.OrderAcceptNewAlert3);
						}
					}
				}
				else if(type == TYPE_LIMITSTOP)
				{
					ret = checkLimitStopMaxLot(TYPE_LIMIT, isBuy, isOpen, lot);
					if(ret == null)
					{
						ret = checkLimitStopMaxLot(TYPE_STOP, isBuy, isOpen, lot);
					}
				}
				result = ret;
			}
			catch(final Exception e)
			{
				Log.e("NewOrder", "checkLimitStopMaxLot", e);
			}
		}
		return result;
	}

	public boolean getIsOpenEnable()
	{
		return true;
	}

	/**
	 * Closing is enabled when the maximum closable lot reaches the minimum lot, or when the
	 * selected relations fully close their positions. For example, with minimum 0.1 and 0.05
	 * closable, only the full-close path enables it.
	 */
	public boolean getIsCloseEnable()
	{
		boolean ret = false;
		mLotLimitChange.newMaxLot = getMaxCloseLot();
		if(mLotLimitChange.newMaxLot.compareTo(getLotSetting().Min) >= 0
				|| isFullCloseOfSelectedOpenOrders())
			ret = true;
		return ret;
	}

	public void setOCO(final boolean isChecked)
	{
		this.mCommitOrder.isOCOchecked = isChecked;
	}

	public boolean isPairClose()
	{
		return closeOrders.isPairClose();
	}

	public void onOCOCheckedChange(final boolean isChecked)
	{
		this.setOCO(isChecked);

	}

	/**
	 * Cancels only when the market has moved against the order: for a buy the set price is at or
	 * below the market, for a sell at or above it. The gap in pips is gap × Denominator /
	 * NumeratorUnit, rounded HALF_UP. For example, a 0.0003 gap with 10000 and 1 is 3 pips, which
	 * cancels when DQMaxMove is 2. Arithmetic and null errors are logged and return false.
	 */
	public boolean isDQCancelByPriceChange()
	{
		boolean isCancel = false;
		try
		{
			final int maxMove = this.getInstrument().DQMaxMove;
			final Quotation q = this.getShowQuotation();
			final BigDecimal setPrice = new BigDecimal(this.getCommitOrder().getSetPrice());
			BigDecimal mktPrice;
			if(this.getIsBuy() == mInstrument.IsNormal)
				mktPrice = new BigDecimal(q.Ask);
			else
				mktPrice = new BigDecimal(q.Bid);

			if((this.getIsBuy() && setPrice.compareTo(mktPrice) <= 0)
					|| (!this.getIsBuy() && setPrice.compareTo(mktPrice) >= 0))
			{
				BigDecimal sub = setPrice.subtract(mktPrice);
				sub = sub.abs();
				if(sub.compareTo(BigDecimal.ZERO) > 0)
				{
					final int move = sub
							.multiply(
									new BigDecimal(this.mInstrument.PriceSettings.Denominator))
							.divide(
									new BigDecimal(
											this.mInstrument.PriceSettings.NumeratorUnit),
									RoundingMode.HALF_UP).intValue();
					if(move > maxMove)
					{
						return true;
					}
				}
			}
		}
		catch(final ArithmeticException e)
		{
			TraderLog.w("MakeOrder", "MakeOrder.isDQCancelByPriceChange", e);
		}
		catch(final NullPointerException e)
		{
			TraderLog.e("MakeOrder", "MakeOrder.isDQCancelByPriceChange", e);
		}
		return isCancel;
	}

	public ChartDataManager getChartDataManager()
	{
		return TraderApplication.getTrader().getTraderData().getChartDataManager();
	}

	public ChartDataHolder getChartDataHolder()
	{
		return this.getChartDataManager().getChartDataHolder();
	}

	/**
	 * Fills the RunLog_Placing format with login id, account code and up to four order parts. DQ
	 * puts its price and text in the third slot. Limit/stop uses slots 3 and 4 for the limit and 5
	 * and 6 for the stop.
	 */
	public LogInfo getLogInfo()
	{
		String message = mContext.getString(R.string.RunLog_Placing);
		String description = "";

		final String message1 = TraderApplication.getTrader().mTraderData.getCustomer().loginInfo.loginId;
		final String message2 = mAccount.Code;
		String message3 = "";
		String message4 = "";
		String message5 = "";
		String message6 = "";
		try
		{
			final String tempString = " "
					+ (getIsOpen()
							? mContext.getString(R.string.place_NewOrder)
							: mContext.getString(R.string.Close))
					+ (getIsBuy()
							? mContext.getString(R.string.buy)
							: mContext.getString(R.string.sell)) + " "
					+ mCommitOrder.Lot.toString() + " "
					+ mContext.getString(R.string.place_LotShortTitle) + " ";
			if(isDQ())
			{
				message3 += mCommitOrder.setPrice + " ";
				message3 += tempString;
				description = String.format(message, message1, message2, message3,
						message4, message5, message6);
			}
			else
			{
				if(mCommitOrder.setPriceLimit != null)
				{
					message3 += mCommitOrder.setPriceLimit + " "
							+ getOrderTypeString(mContext, true, this.getIsOCO())
							+ tempString;
					message4 += mCommitOrder.getIfDoneString(mContext, true);
				}
				if(mCommitOrder.setPriceStop != null)
				{
					message5 += mCommitOrder.setPriceStop + " "
							+ getOrderTypeString(mContext, false, this.getIsOCO())
							+ tempString;
					message6 += mCommitOrder.getIfDoneString(mContext, false);
				}
				// A non-OCO order with both prices is logged as two formatted entries, one per
				// price; otherwise a single entry holds every slot.
				if(this.getIsOCO() || mCommitOrder.setPriceLimit == null
						|| mCommitOrder.setPriceStop == null)
				{
					description += String.format(message, message1, message2, message3,
							message4, message5, message6);
				}
				else
				{
					description += String.format(message, message1, message2, message3,
							message4, "", "");
					description += String.format(message, message1, message2, message5,
							message6, "", "");
				}
			}

			// Empty slots leave runs of spaces, which are collapsed to single spaces.
			while(description.contains("  "))
			{
				description = description.replace("  ", " ");
			}
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		final LogInfo info = new LogInfo(LogInfo.LogCode.Placing, description);
		info.addDetailDescription(this.mAccount.Id, "");
		return info;

	}

	public int getFlipperViewID()
	{
		return flipperViewID;
	}

	public void setFlipperViewID(final int flipperViewID)
	{
		this.flipperViewID = flipperViewID;
	}

	/**
	 * For DQ this first writes the live ask or bid into the order's set price and then returns it.
	 * Limit/stop returns the limit price, falling back to the stop price and then to "0".
	 */
	public String getLivePriceForPhysical()
	{
		String price;
		if(isDQ())
		{
			final Quotation q = this.mInstrument.getQuotation();
			this.getCommitOrder().setSetPrice(
					this.getInstrument().IsNormal ? q.getAsk() : q.getBid());
			price = this.getCommitOrder().getSetPrice();
		}
		else
		{
			final String limitPrice = this.getCommitOrder().getLimitPrice();
			final String stopPrice = this.getCommitOrder().getStopPrice();

			if(MyStringHelper.isNullOrEmpty(limitPrice))
				price = stopPrice;
			else
				price = limitPrice;
			if(MyStringHelper.isNullOrEmpty(price))
				price = "0";
		}
		return price;
	}

	/**
	 * Multi-currency accounts use the account currency's decimals; other accounts use the
	 * instrument's currency decimals.
	 */
	public int getCurrencyDecimal()
	{
		final Account account = TraderApplication.getTrader().getAccount();
		if(account.IsMultiCurrency)
			return account.getCurrency().Decimals;
		else
			return this.getInstrument().getCurrencyDecimal();
	}

	public MakeBOOrder getMakeBOOrder()
	{
		return mMakeBOOrder;
	}

	public void setMakeBOOrder(final MakeBOOrder makeBOOrder)
	{
		mMakeBOOrder = makeBOOrder;
	}

	private MakeBOOrder mMakeBOOrder;

	/**
	 * True only if at least one relation closes a positive lot and every relation closes either
	 * nothing or its position's whole lot. For limit/stop, each position's closable lot must also
	 * equal its whole lot. For example, positions of 2 and 3 closed as 2 and 0 give true, while
	 * closing 1 of 2 gives false. Exceptions give false.
	 */
	private boolean isFullCloseOfSelectedOpenOrders()
	{
		boolean ret = false;
		try
		{
			final List<OpenCloseRelation> openCloseRelations = this.mCommitOrder.openCloseRelations;
			if(openCloseRelations != null)
			{
				for(int i = 0; i < openCloseRelations.size(); i++)
				{
					final OpenCloseRelation o = openCloseRelations.get(i);
					final OpenPosition openPosition = this.mAccount
							.getOpenPositionById(o.OpenOrderId);
					final BigDecimal openOrderlot = openPosition.Lot;
					if(o.ClosedLot.compareTo(BigDecimal.ZERO) != 0
							&& o.ClosedLot.compareTo(openOrderlot) != 0)
					{
						return false;
					}
					if(o.ClosedLot.compareTo(BigDecimal.ZERO) > 0)
					{
						if(openOrderlot.compareTo(o.ClosedLot) != 0)
							return false;
					}
					if(!isDQ())
					{
						if(openPosition.getCloseAbleLot(isDQ(), getLimitTypeString())
								.compareTo(openOrderlot) != 0)
							return false;
					}

					if(ret == false)
					{
						if(o.ClosedLot.compareTo(BigDecimal.ZERO) > 0)
							ret = true;
					}
				}
			}
		}
		catch(final Exception e)
		{
			TraderLog.e("MakeOrder", e);
		}
		return ret;
	}

	public int getOrderState()
	{
		return orderState;
	}

	public void setOrderState(final int orderState)
	{
		this.orderState = orderState;
	}

	public final class OrderStartType
	{
		public final static int NORMAL_NEW = 1;
		public final static int NORMAL_CLOSE = 2;
		public final static int OPENLIST_CLOSE = 3;
		public final static int OPENORDER_CLOSE = 4;
	}

	/**
	 * Edit flags for setVolumeOrPrice: 3 to 6 are the four limit/stop if-done editors and 7 or
	 * more the DQ if-done editors.
	 */
	public final static int EDIT_LOT = 0, EDIT_LIMIT = 1, EDIT_STOP = 2,
			EDIT_LIMIT_IFDOWN = 3, EDIT_DQ_IFDOWN = 7;
	public final static int ADAPTER_ACCOUNT = 0, ADAPTER_INSTRUMENT = 1,
			ADAPTER_TYPE = 2;
	public final static int START_TYPE_QUOTESNEW = 1;
	public final static int START_TYPE_OPENPOSITION_LIMIT = 2;
	public final static int START_TYPE_WORKORDER_MODIFY = 3;
	/**
	 * These values must match the results of getLimitType, which checkLimitStopMaxLot compares
	 * against them.
	 */
	private final int TYPE_LIMIT = 1, TYPE_STOP = 2, TYPE_LIMITSTOP = 3;
	private InsExpireTime mTimeTypes;
	private String mShortLotString;

	/**
	 * A saved move of zero or more counts as recording switched on, and a saved open lot above
	 * zero does the same for lots.
	 */
	public boolean isRecordDQMovePipsChecked()
	{
		return mAccount.getSettings().getMoveDefaultValue(mInstrument.getId()) >= 0;
	}
	
	public boolean isRecordDQDefOpenLotChecked()
	{
		return mAccount.getSettings().getNewOrderLotDefaultValue(mInstrument.getId())
				.compareTo(BigDecimal.ZERO) > 0;
	}

	/**
	 * Applies only to DQ orders. The lot is saved when opening with lot recording on, and the move
	 * is saved when it is zero or more and move recording is on.
	 */
	public void reSaveDQRecord()
	{

		if(this.isDQ())
		{
			if(this.getIsOpen() && isRecordDQDefOpenLotChecked())
			{
				mAccount.getSettings().saveLotDefaultValue(this.getInstrument().getId(),
						this.getLot());
				Log.d("SetDefaultLot", "DefOpenLotChecked");
			}
			if(this.getCommitOrder().getDQMoveSet() >= 0 && isRecordDQMovePipsChecked())
			{
				mAccount.getSettings().saveMoveDefaultValue(this.getInstrument().getId(),
						this.getCommitOrder().DQMoveSet);
				Log.d("SetDefaultLot", "MovePipsChecked");
			}
		}
		Log.d("SetDefaultLot", "OK");
	}

	public boolean isMarketDQ()
	{
		return mInstrument != null
				&& mInstrument.PlacingTypes.contains(TraderEnums.PlacingType.Market);
	}

	/**
	 * Style2 always uses the generic lot title. Other styles use the instrument's unit label,
	 * falling back to the open or close lot title for the current direction.
	 */
	public String getLotTitleString()
	{
		String lotTitleString;
		if(TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2)
			lotTitleString = TraderFunc.getResString(R.string.Lot);
		else
		{
			lotTitleString = getInstrument().getUnitLotString();
			if(MyStringHelper.isNullOrEmpty(lotTitleString))
			{
				lotTitleString = TraderFunc
						.getResString(getIsOpen() ? R.string.Lot : R.string.CloseLot);
			}

		}
		return lotTitleString;
	}

	public boolean isCounterPartyForBVI()
	{
		return getInstrument().getCounterParty() != null;
	}

	public class LotLimitChange
	{
		public boolean changed;
		public BigDecimal curMaxLot = null;
		public BigDecimal newMaxLot = null;
	}

	/**
	 * Returns zero unless the charge is enabled, the lot is positive and the order is a buy.
	 * Exceptions also return zero.
	 */
	public BigDecimal getAdministrativeCharge()
	{
		BigDecimal retChargeFee = BigDecimal.ZERO;
		try
		{
			if(this.mInstrument.isAdministrativeChargeEnable()
					&& this.getLot().compareTo(BigDecimal.ZERO) > 0 && this.getIsBuy())
			{
				BigDecimal price = BigDecimal.ZERO;
				// DQ uses the entered set price, or the live ask or bid when none is entered.
				// Limit/stop uses the higher of the entered prices, starting from zero; for
				// example, limit 100 and stop 105 give 105.
				if(this.isDQ())
				{
					if(!MyStringHelper.isNullOrEmpty(this.getCommitOrder().setPrice))
					{
						price = new BigDecimal(this.getCommitOrder().setPrice);
					}
					else
					{
						final Quotation q = this.mInstrument.getQuotation();
						price = new BigDecimal((this.mInstrument.IsNormal
								? q.getAsk()
								: q.getBid()));
					}
				}
				else
				{
					if(!MyStringHelper.isNullOrEmpty(this.getCommitOrder().getLimitPrice()))
					{
						final BigDecimal limitPrice = new BigDecimal(this
								.getCommitOrder().getLimitPrice());
						if(limitPrice.compareTo(price) > 0)
							price = limitPrice;
					}
					if(!MyStringHelper.isNullOrEmpty(this.getCommitOrder().getStopPrice()))
					{
						final BigDecimal stopPrice = new BigDecimal(this.getCommitOrder()
								.getStopPrice());
						if(stopPrice.compareTo(price) > 0)
							price = stopPrice;
					}

				}
				// Opening orders are charged on the current lot and closing orders on the summed
				// close lot.
				final BigDecimal lot = getIsOpen()
						? this.getLot()
						: getCommitOrder().getCloseLot();
				retChargeFee = AdministrativeChargeSetting.calcChargeFee(mAccount,
						this.mInstrument, this.getIsOpen(), this.getIsBuy(), lot,
						price);
			}
		}
		catch(final Exception ex)
		{
			Log.e("MakeOrder", "getAdministrativeCharge() ERROR", ex);
		}
		return retChargeFee;
	}

}
