/*
 * Builds the list of open positions that a closing order will close against, keeps a chosen lot
 * for each, and shows them through a list adapter. prepare stores the instrument and its DQ and
 * limit/stop close lot settings. setDefaultCloseOrderList or setCloseOrderList then fills
 * mListItems from physical inventory groups or from the account's open positions, keeping
 * opposite-side positions (any side when pair-closing) whose closable lot is positive.
 * setDefaultLot fills lots greedily up to a cap and hands the result to the commit order. The
 * adapter and onItemClick let the user toggle rows and pick lots within a ValueLimit derived from
 * the room left under the maximum. checkLot validates the total, and subclasses supply onOkClick.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LotSetting;
import com.zenviro.trader.message.OpenCloseRelation;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public abstract class CloseOrders
{
	/**
	 * Set by prepare; the adapter and the lot-limit code dereference it, so prepare must run
	 * before either is used.
	 */
	public Instrument mInstrument = null;
	
	/**
	 * The same list object is handed to the adapter, so clearing or adding here changes what the
	 * list view shows; setCloseOrderList(MakeOrder) rebuilds it each time.
	 */
	private final List<CloseItem> mListItems = new ArrayList<CloseOrders.CloseItem>();

	private boolean isNormalPlace = true;
	private boolean isPairClose = false;
	
	/**
	 * Null means not yet known: isDQClose reads the trader's new order on first use, and prepare
	 * sets it directly so that lookup is skipped.
	 */
	private Boolean mIsDQClose = null;
	public boolean isDQClose()
	{
		if(mIsDQClose == null)
		{
			mIsDQClose = TraderApplication.getTrader().getTraderData().getNewOrder().isDQ();
		}
		return mIsDQClose;
	}

	public List<CloseItem> getListItems()
	{
		return mListItems;
	}

	/** 获取手数设置。 */
	public LotSetting getLotSetting(boolean isDQ)
	{
		return isDQ ? mDQCloseLotSetting : mLTCloseLotSetting;
	}
	private LotSetting mDQCloseLotSetting;
	private LotSetting mLTCloseLotSetting;

	/**
	 * One row of the list: a position, the lot that can still be closed (allLot), the lot the user
	 * chose (setLot) and whether it is selected; setLot counts toward totals only while checked.
	 */
	public class CloseItem
	{
		public boolean checked = false;
		public OpenPosition openOrder;
		public String code; 
		public BigDecimal allLot;
		public BigDecimal setLot;
		public int decimals;

		public CloseItem(OpenPosition p, boolean isDQ, String type)
		{
			this.openOrder = p;
			this.code = p.Code; 
			// Depends on the DQ flag and the limit type string; setCloseOrderList drops items
			// where this is not positive.
			this.allLot = p.getCloseAbleLot(isDQ, type);
			this.checked = false;
			setLot = new BigDecimal(0);
			
			// Decimals come from the setting for isDQClose(); with no setting, decimals keeps its
			// default of 0. The detail string is built afterwards so the lot prints with these
			// decimals.
			LotSetting lotSet = getLotSetting(isDQClose());
			if (lotSet != null)
			{
				this.setLotDecimals(isDQ,lotSet.Decimals);
			}
			detail = setDetail();
		}
		public void ResetAllLot(boolean isDQ, String type)
		{
			synchronized (this)
			{
				// Re-reads the closable lot for a new order type while holding the item's monitor.
				this.allLot = openOrder.getCloseAbleLot(isDQ, type);
			}
		}
		public void setLotDecimals(boolean isDQ, int decimals)
		{
			this.decimals = decimals;
			// Rescales both lots so values shown and compared share the setting's decimal places.
			setLot = DecimalHelper.trySetScale(setLot, decimals);
			allLot = DecimalHelper.trySetScale(allLot, decimals);
		}
		public String detail;
		public String getDetail()
		{
			return detail;
		}
		/**
		 * Text is the execute day, buy/sell word, the position's full lot (not the closable lot)
		 * scaled to decimals plus the lot suffix, then the price, separated by spaces.
		 */
		public String setDetail()
		{
			detail = new String(openOrder.getExecuteDay() +" " +openOrder.getBuySellString() 
			+" "+DecimalHelper.trySetScale(openOrder.Lot, decimals).toString()+TraderFunc.getResString(R.string.place_LotShortTitle) +" "+openOrder.Price);
			return detail;
		}
	}
	
	/**
	 * Must precede the other calls; storing the flag fixes isDQClose for the rest of this object's
	 * use.
	 */
	public void prepare(Instrument i, boolean isDQClose) 
	{
		mInstrument = i;
		mIsDQClose = isDQClose;
		/* 获取手数设置。DQ的手数设置。 */
		mDQCloseLotSetting = mInstrument.SpotTradeCloseLotSettings;

		mLTCloseLotSetting = mInstrument.LimitStopCloseLotSettings;
	}
	
	public void setCommitOrderCloseLot(MakeOrder newOrder)
	{
		// 设置终端发注文的时候的OpenCloseRelations的值。
		CommitOrder co = newOrder.getCommitOrder();
		co.setOpenCloseRelations(this);
	}
	
	/**
	 * Rebuilds the list from scratch and applies default lots, which also writes them to the
	 * commit order.
	 */
	public void setDefaultCloseOrderList(MakeOrder newOrder)
	{
		if( mListItems.size() > 0 )
		{
			mListItems.clear();
		}
		
		setCloseOrderList(newOrder);
		setDefaultLot( newOrder);
	}
	
	/**
	 * Does nothing while pair-closing. With ClearOldList the commit order's relations are emptied
	 * and the list rebuilt with nothing checked. Otherwise the list is rebuilt and the earlier
	 * relations are re-applied as checks and lots, and for non-DQ orders with ResetAllLot each
	 * allLot is re-read for the limit type.
	 */
	public void setCloseOrderList(MakeOrder newOrder, boolean ClearOldList, boolean ResetAllLot)
	{
		List<OpenCloseRelation> openCloseRelations = newOrder.getCommitOrder().openCloseRelations;
		
		if (!isPairClose)
		{
			if (ClearOldList)
			{
				if (openCloseRelations != null)
				{
					openCloseRelations.clear();
				}
				setCloseOrderList(newOrder);
			}
			else
			{
				setCloseOrderList(newOrder);
				setCloseItemList(openCloseRelations);
				if (ResetAllLot && !newOrder.isDQ())
				{
					for (int i = 0; i < mListItems.size(); i++)
					{
						CloseItem item = mListItems.get(i);
						item.ResetAllLot(false, newOrder.getLimitTypeString());
					}
				}
			}
		}
	}

	/**
	 * Physical instruments refresh the physical order manager first; a buy closes against the
	 * deficit inventory group and a sell against the inventory group, both keyed by instrument id.
	 */
	public void setCloseOrderList(MakeOrder newOrder)
	{
		mListItems.clear();

		final Instrument instrument = newOrder.getInstrument();

		if (instrument.isPhysical())
		{
			PhysicalOrderManager physicalOrderManager = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
			physicalOrderManager.updateData();
			boolean isBuy = newOrder.getIsBuy();
			PhysicalOrderGroup group;
			if (isBuy)
			{
				group = physicalOrderManager.getDeficitInventoryGroups().get(instrument.Id);
			}
			else
			{
				group = physicalOrderManager.getInventoryOrderGroups().get(instrument.Id);
			}

			// Walks the source list backwards, so rows appear in reverse of its order.
			for (int i = group.getPhysicalOrders().size()-1; i >= 0 ; i--)
			{
				OpenPosition open = group.getPhysicalOrders().get(i);
				// Only opposite-side positions qualify unless pair-closing, which accepts both
				// sides.
				if (isPairClose || (isBuy != open.IsBuy))
				{
					CloseItem item = new CloseItem(open, newOrder.isDQ(), newOrder.getLimitTypeString());
					if (item.allLot.compareTo(BigDecimal.ZERO) > 0)
					{
						mListItems.add(item);
					}
				}
			}
		}
		else
		{
			// Non-physical instruments use the account's open positions for this instrument,
			// filtered the same way.
			Positions p = TraderApplication.getTrader().mTraderData.getAccount().getPositions(instrument.Id);
			boolean isBuy = newOrder.getIsBuy();
			for (int i = p.listOpenPositions.size()-1; i >= 0; i--)
			{
				OpenPosition open = p.listOpenPositions.get(i);
				if (isPairClose || (isBuy != open.IsBuy))
				{
					CloseItem item = new CloseItem(open, newOrder.isDQ(), newOrder.getLimitTypeString());
					if (item.allLot.compareTo(BigDecimal.ZERO) > 0)
					{
						mListItems.add(item);
					}
				}
			}
		}
	}

	/**
	 * Greedy fill: the cap is the smaller of the order's max close lot and the setting Max, unless
	 * the customer option SettingOpenLot replaces it with the default new lot rounded down.
	 * Example: cap 5, items with allLot 2, 4, 3: the first takes 2 (total 2), the second would
	 * reach 6 so takes 5-2=3 (total 5), and the third stays unchecked.
	 */
	private void setDefaultLot( MakeOrder newOrder)
	{
		BigDecimal checkedNum = new BigDecimal(0);
		LotSetting setting = getLotSetting(newOrder.isDQ());

		CustomerSetting customerSetting = TraderApplication.getTrader().getTraderData().getAccount().Settings;
		BigDecimal defaultValue = newOrder.getMaxCloseLot();
		
		if( setting.Max.compareTo(defaultValue) < 0)
		{
			defaultValue = setting.Max;
		}
		
		if( customerSetting.getCloseLotOption() == CustomerSetting.DefaultCloseLotSettingOption.SettingOpenLot)
		{
			
			defaultValue = newOrder.getLotSetting().getDefaultLot(TraderApplication.getTrader().mTraderData.getAccount().Settings
					.getDefaultNewLot(newOrder.getInstrument().getId(), true), RoundingMode.DOWN );
			
			Log.d("SetDefaultLot", "defaultValue = " +defaultValue);
		}
		
		for( int i = 0 ; i < mListItems.size() ; i++ )
		{
			CloseItem item = mListItems.get(i);
			// Once the running total reaches the cap, every later item is unchecked.
			if( item == null || checkedNum.compareTo(defaultValue)>=0 )
			{
				item.checked = false;
			}
			else
			{
				item.checked = true;
				// Takes the whole position if it fits under the cap, otherwise only the remainder.
				if( checkedNum.add(item.allLot).compareTo(defaultValue)<=0)
				{
					item.setLot = item.allLot;
					item.setLot = DecimalHelper.trySetScale( item.allLot, setting.Decimals);
				}
				else
				{
					item.setLot = defaultValue.subtract(checkedNum);
					item.setLot = DecimalHelper.trySetScale( item.setLot, setting.Decimals);
				}
				// The running total adds the scaled lot, so rounding is reflected in later
				// remainders.
				checkedNum = checkedNum.add(item.setLot);
			}
		}

		setCommitOrderCloseLot(newOrder);
	}

	/**
	 * Unchecks every row, then for each relation whose open order id matches a row's position id,
	 * checks it and sets its lot to the relation's closed lot scaled to the setting's decimals.
	 * Relations with no matching row are ignored, and a null list only unchecks.
	 */
	public void setCloseItemList(List<OpenCloseRelation> openCloseRelations)
	{
		for (int i = 0; i < mListItems.size(); i++)
		{
			mListItems.get(i).checked = false;
		}
		
		for (int i = 0; openCloseRelations != null && i < openCloseRelations.size(); i++)
		{
			OpenCloseRelation relation = openCloseRelations.get(i);
			for (int o = 0; o < mListItems.size(); o++)
			{
				CloseItem item = mListItems.get(o);
				if (relation!= null && relation.OpenOrderId.equals(item.openOrder.Id))
				{
					item.checked = true;
					item.setLot = DecimalHelper.trySetScale(relation.ClosedLot, getLotSetting(isDQClose()).Decimals );
				}
			}
		}
	}

	/**
	 * Built lazily: getAdapter() returns null until getAdapter(Context) has run once, and later
	 * calls ignore their context.
	 */
	private MyListAdapter mAdapter = null;
	public BaseAdapter getAdapter()
	{
		return mAdapter;
	}
	
    public MyListAdapter getAdapter(Context _context)
	{
    	if (mAdapter == null)
		{
			mAdapter = new MyListAdapter(_context, this.mInstrument, this.mListItems);
		}
		return mAdapter;
	}


	public class MyListAdapter extends BaseAdapter
	{
		private LayoutInflater listContainer;	// 视图容器
		public final Context _context;	
		public LotSetting mLotSetting;
		public final Instrument mInstrument;
		public final List<CloseItem> mListItems;
		public BigDecimal mLotCount;
		public MyListAdapter(Context context, final Instrument _instrument, final List<CloseItem> _listItems)
		{ 
			this._context = context;
			mInstrument = _instrument;
			mListItems = _listItems;
			// 创建视图容器并设置上下文
			listContainer = LayoutInflater.from(context);
			// The lot button's enable threshold comes from the limit/stop close settings.
			mLotSetting =  mInstrument.LimitStopCloseLotSettings;
		}

		// 获取列表项的个数
		@Override
		public int getCount() 
		{
			return mListItems == null ? 0 : mListItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public final class ListItemView
		{   // 自定义控件集合  
			public TextView instrumentCode;
			public TextView detail;
			public ImageView check;
			public Button lotSet;
		}
		
		public ListItemView getListItemView()
		{
			return null;
		}


		/**
		 * Shows the max-exceeded toast when no limit exists or its minDecimalValue is not
		 * positive. Otherwise it opens a number picker prefilled with setLot if checked, else
		 * allLot; OK with a value checks the row and shows that value, and a null value unchecks
		 * it and restores the default label.
		 */
		private void setLot(int selectID , View checkView, View buttonLotSet ,int defaultStrId , boolean isDQ )
		{
			final CloseItem itemData = this.mListItems.get(selectID);
			final ValueLimit setting = CloseOrders.this.getLotSetting(selectID, itemData, isDQ);

			if(setting!=null&&(setting.minDecimalValue.compareTo(BigDecimal.ZERO)>0))
			{
				NumberInputData numberInputData = new NumberInputData();
				numberInputData.setTitle(R.string.place_pleaseInputLot);
				numberInputData.setClearEnable(false);
				numberInputData.setValueLimit(setting);

				if (itemData.checked)
				{
					setting.setValue = itemData.setLot;
				}
				else
				{
					setting.setValue = itemData.allLot;
				}

				NumberInputData.OnBtnClickListener onListener = new NumberInputData.OnBtnClickListener()
				{
					@Override
					public void onBtnOkClick(BigDecimal value)
					{
						if (value != null )
						{
							itemData.setLot = value;
							itemData.checked = true;
							checkView.setVisibility(View.VISIBLE);
							((Button)buttonLotSet).setText(itemData.setLot.toString());
						}
						else
						{
							itemData.checked = false;
							checkView.setVisibility(View.INVISIBLE);
							((Button)buttonLotSet).setText(defaultStrId);
						}
					}
				};
				numberInputData.setOnListener(onListener);
				TraderApplication.getTrader().mTraderData.startNumberPicker(_context, numberInputData);
			}
			else
			{
				CloseOrders.this.showMaxLotSetedMessage(_context);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Captured as final so the click listener acts on this row's position.
			final int selectID = position;
			
			final CloseItem itemData = mListItems.get(position);

			ListItemView listItemView;
			// View-holder pattern: a new row inflates the layout and stores its widgets in the
			// tag; a recycled row reuses them.
			if (convertView == null)
			{
				listItemView = new ListItemView();

				convertView = listContainer.inflate(R.layout.item_list_closeorder, null);
		
				listItemView.instrumentCode = (TextView) convertView.findViewById(R.id.text_closeorder_code);
				listItemView.detail = (TextView) convertView.findViewById(R.id.text_closeorder_detail);
				
				listItemView.check = (ImageView) convertView.findViewById(R.id.imageView_check);
				listItemView.lotSet = (Button) convertView.findViewById(R.id.button_closeorder_lotset);
				
				convertView.setTag(listItemView);
				convertView.setBackgroundDrawable(MyTheme.getListLikeItemBg());
			}
			else
			{
				listItemView = (ListItemView) convertView.getTag();
			}
			// 复用的视图也要绑定当前位置
			final View imageCheckView = listItemView.check;
			// The listener is replaced on each bind so a recycled view never acts on the position
			// it showed before.
			listItemView.lotSet.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setLot(selectID,imageCheckView,v,R.string.Instruction_Lot,isDQClose());
				}
			});
			//设置文字和图片
			listItemView.instrumentCode.setText(itemData.openOrder.getInstrumentName());
			listItemView.detail.setText(itemData.getDetail());

			listItemView.check.setVisibility(itemData.checked ? View.VISIBLE : View.INVISIBLE);
			// Enabled only when the closable lot is strictly above the setting Min.
			listItemView.lotSet.setEnabled((itemData.allLot != null) && (itemData.allLot.compareTo(mLotSetting.Min) > 0));
			
			//设置手数
			CloseOrders.this.setLotString(itemData, listItemView.lotSet);

			return convertView;
		}
	}
	private void setLotString(CloseItem item, Button btnLotSet)
	{
		if (item.checked)
		{
			btnLotSet.setText(item.setLot.toString());
		}
		else
		{
			btnLotSet.setText(R.string.Instruction_Lot);
		}
	}
	
	/**
	 * Sum of setLot over checked rows; zero when none are checked.
	 */
	public BigDecimal getLotSetCount()
	{
		BigDecimal lotCount = new BigDecimal(0);
		for (int i = 0; i < mListItems.size(); i++)
		{
			CloseItem itemData  =mListItems.get(i);
			if (itemData.checked)
			{
				lotCount = lotCount.add(itemData.setLot);
			}
		}
		return lotCount;
	}
    public boolean getChecked()
    {
    	boolean checked = false;
    	  for (int i = 0; i < mListItems.size(); i++)
    	  {
    		  CloseItem itemData = mListItems.get(i);
    		  if (itemData.checked)
    		  {
    		  	checked = true;
    			break;
    		  }
    	  }
    	return checked;
    }
	public boolean isNormalPlaceOrder()
	{
		return isNormalPlace;
	}

	public void setNormalPlaceOrder(boolean isNormalPlaceOrder)
	{
		this.isNormalPlace = isNormalPlaceOrder;
	}

	public void setPairClose(boolean isPairClose)
	{
		this.isPairClose = isPairClose;
	}
	
	public boolean isPairClose()
	{
		return this.isPairClose;
	}

	/**
	 * Total of every other checked row, i.e. the lot already used before this row's own share.
	 */
	private BigDecimal getLotSetCount(CloseItem butItemData)
	{
		BigDecimal lotCount = getLotSetCount();
		if (butItemData.checked)
		{
			lotCount = lotCount.subtract(butItemData.setLot);
		}
		return lotCount;
	}
	
	/**
	 * Returns null when the other checked rows already reach Max. Otherwise the upper bound is Max
	 * minus the others, capped at allLot; the default is the setting Default or that bound if
	 * smaller. Example: Max 10, others 7, allLot 5 gives bound 3, and with Default 5 the default
	 * becomes 3. The minimum is Min for a single checked row, else the smaller of Step and Min.
	 */
	private ValueLimit getLotSetting(int position, CloseItem itemData, boolean isDQ)
	{
		BigDecimal MaxCloseLotSettings;
		if (isDQ)
		{
			MaxCloseLotSettings = mInstrument.SpotTradeCloseLotSettings.Max;
		}
		else
		{
			MaxCloseLotSettings = mInstrument.LimitStopCloseLotSettings.Max;
		}
		ValueLimit valueLimit = null;
		
		if (MaxCloseLotSettings != null && (MaxCloseLotSettings.compareTo(getLotSetCount(itemData)) > 0))
		{
			LotSetting lotSetting = getLotSetting(isDQClose());
			// Rescales the row's lots first so the subtraction and comparisons use the setting's
			// decimals.
			itemData.setLotDecimals(isDQ,lotSetting.Decimals);
			BigDecimal s = lotSetting.Max.subtract(getLotSetCount(itemData));
			if (s.compareTo(itemData.allLot) > 0)
			{
				s = itemData.allLot;
			}
			BigDecimal MaxDefaultQLot = null;
			if (s.compareTo(lotSetting.Default) < 0)
			{
				MaxDefaultQLot = s;
			}
			
			BigDecimal minQ;
			// Counts this row too if already checked; onItemClick flips the flag first, so a first
			// selection sees a count of 1.
			if (getCheckedCount()  <= 1)
			{
				minQ = lotSetting.Min;
			}
			else
			{
				if (lotSetting.Step.compareTo(lotSetting.Min) < 0)
				{
					minQ = lotSetting.Step;
				}
				else
				{
					minQ = lotSetting.Min;
				}
			}

			if (MaxDefaultQLot == null)
			{
				MaxDefaultQLot = lotSetting.Default;
			}
			valueLimit = new ValueLimit(MaxDefaultQLot, s, minQ, lotSetting.Step);
    		Log.d("MY_DEBUG","CloseOrders getLotSetting  min = " +minQ +" max" +s +" Step" +lotSetting.Step);
			valueLimit.setDecimalLen(lotSetting.Decimals);
		}
		return valueLimit;
	}

	/**
	 * Negative when the checked total exceeds Max.
	 */
	private int MaxCmpSet()
	{
		return getLotSetting(isDQClose()).Max.compareTo(getLotSetCount());
	}

	/**
	 * Positive when the checked total is below Min.
	 */
	private int MinCmpSet()
	{
		return getLotSetting(isDQClose()).Min.compareTo(getLotSetCount());
	}

	//检查设定值是否在最大值最小值范围内。
	public String checkLot()
	{
		String message = "";

		if (MaxCmpSet() < 0)
		{
			message = String.format(TraderFunc.getResString(R.string.place_exceedMaxLot), getLotSetting(isDQClose()).Max);
		}
		else if (MinCmpSet() > 0)
		{
			//先检测所有的是否都满足全部平仓，如果全部平仓，那么小于最小手数也可以。
			boolean forceClose = true;
			for (int i = 0; i < mListItems.size(); i++)
			{
				CloseItem itemData  =mListItems.get(i);
				if (!itemData.checked  || ( itemData.setLot.compareTo(itemData.allLot) < 0))
				{
					forceClose = false;
					break;
				}
			}

			if (!forceClose)
			{
				message = String.format(TraderFunc.getResString(R.string.place_lessThanLot), getLotSetting(isDQClose()).Min);
			}
		}
		return message;
	}

	private int getCheckedCount()
	{
		int count = 0;
		for (int i = 0; i < mListItems.size(); i++)
		{
			CloseItem itemData  =mListItems.get(i);
			if (itemData.checked)
			{
				count++;
			}
		}
		return count;
	}

	private void showMaxLotSetedMessage(Context context)
	{
		Toast.makeText(context, R.string.TransactionError_OrderLotExceedMaxLot, Toast.LENGTH_SHORT).show();
	}

	public abstract void onOkClick();
	
    /**
     * Unchecking is always allowed; checking needs the total to be below Max, else a toast is
     * shown. A newly checked row takes the limit's maxDecimalValue, or its whole allLot scaled to
     * the limit's decimals when that value is zero and allLot is positive; with no limit it takes
     * zero.
     */
    public void onItemClick(Context context, AdapterView<?> parent, View view, int position, long id, boolean isDQ) 
    {
    	CloseItem item = mListItems.get(position);

		// Only logs; the row can still be toggled below.
		if (item.allLot == null || item.allLot.compareTo(getLotSetting(isDQClose()).Min) < 0)
		{
			Log.w("CloseOrders", "(item.allLot == null || item.allLot.compareTo(this.getLotSetting(this.isDQClose()).Min) < 0)");
		}

		// 若超过了最大的可成交量，则不可选择了。
		if( MaxCmpSet() > 0 || item.checked )
		{
			// Flipped before computing the limit so the checked count includes this row.
			item.checked = !item.checked;
			view.findViewById(R.id.imageView_check).setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
			Button lotSet = (Button) view.findViewById(R.id.button_closeorder_lotset);
			if (item.checked)
			{
				ValueLimit limit = this.getLotSetting(position, item, isDQ);
				if (limit != null)
				{
					item.setLot = limit.maxDecimalValue;
					if ((item.allLot.compareTo(BigDecimal.ZERO) > 0) && (item.setLot.compareTo(BigDecimal.ZERO) == 0))
					{
						item.setLot = DecimalHelper.trySetScale(item.allLot, limit.getShowDecimalLen());
					}
				}
				else
				{
					item.setLot = new BigDecimal(0);
				}
			}
			setLotString(item, lotSet);
		}
		else
		{
			showMaxLotSetedMessage(context);
		}
    }
}
