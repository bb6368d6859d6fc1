/*
 * Edits the follow-up ("if done") limit and stop prices attached to a new order and writes them
 * back into that order's CommitOrder. InitWidget must be called first: it binds the header
 * buttons, the two price sections and four price buttons, each tagged with a ButtonTag that holds
 * its pending value, and then calls UpdateView to fill them from the CommitOrder. Tapping a price
 * button opens a number picker whose callback stores the chosen value in that button's tag.
 * Confirm copies all four tag values into the CommitOrder, recomputes the check flags, sets the
 * if-done state, closes the screen and asks the order controller to refresh. DQ orders use only
 * the first two buttons, as point offsets.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;

public class IfDoneHolder
{
	
	/**
	 * Links one price button to its slot index and the value picked for it; valueSet stays null
	 * until a value is restored or picked, and null means the slot is written as null on confirm.
	 */
	public class ButtonTag
	{
		/**
		 * Slot index 0 to 3: 0 and 1 are the limit and stop prices of the limit section (or the DQ
		 * limit and stop), 2 and 3 those of the stop section; it is also added to the editing code
		 * passed to setVolumeOrPrice.
		 */
		int tag;
		public Button btn;
		/**
		 * Placeholder text shown again when the picker returns a null value.
		 */
		final int strId;
		public BigDecimal valueSet = null;
		public ButtonTag(int _tag,int _resid)
		{
			tag = _tag;
			strId = _resid;
		}
	}
	private Activity _Activity;
	public View _view;
	
	private boolean isBuy;
	
	private TextView title;
	private View layoutLimit;
	private View layoutStop;
	private TextView mLimitTextView;
	private TextView mStopTextView;
	
	/**
	 * Shared by the limit section and the DQ case; onFinishSetPrice ORs it with mStopChecked to
	 * decide whether the order keeps an if-done part.
	 */
	private boolean mLimitOrDQChecked = false;
	private boolean mStopChecked = false;
	
	
	private MakeOrder mNewOrder;
	
	private ButtonTag[] mButtonTags = new ButtonTag[4];
	private Button[] btnPriceSet = new Button[4];
	
	/**
	 * Only stores references; no view is looked up until InitWidget runs.
	 */
	public IfDoneHolder(View view,MakeOrder mNewOrder,Activity activity)
	{
		_view = view;
		this._Activity = activity;
		this.mNewOrder = mNewOrder;
	}
	
	
	public void InitWidget(View mMainView)
	{	
		ViewHelper.setViewBgDrawable(mMainView, MyTheme.getLightBgDrawable());
		
		int itemId[] = new int[]{R.id.layout_order_priceSet1,
				R.id.layout_order_priceSet3,R.id.layout_order_priceSet4, 
				R.id.layout_order_priceSet2,R.id.layout_order_priceSet5, R.id.layout_order_priceSet6
			};
		// Under Style2 the first three bars (priceSet1, 3 and 4) get one bar colour and the last
		// three the other, since the flag passed is i<3; every other style gives all six the plain
		// content-bar background.
		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
			for(int i=0;i<itemId.length;i++)
			{
				View v = mMainView.findViewById(itemId[i]);
				ViewHelper.setViewBgDrawable(v, MyTheme.getIfDoneLimitStopBarBgColor(i<3));
			}
		} else {
			for(int i=0;i<itemId.length;i++)
			{
				View v = mMainView.findViewById(itemId[i]);
				ViewHelper.setViewBgDrawable(v, MyTheme.getContentBarDrawable());
			}
		}
		
		title = (TextView)mMainView.findViewById(R.id.text_title);
		title.setText(R.string.PlacingOrder_IfDone);
		
		Button btnBack = (Button)mMainView.findViewById(R.id.button_headback);
		// Back discards the picked values (isCancel true), so nothing is written to the
		// CommitOrder.
		btnBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onFinishSetPrice(true);
			}
			
		}
		);
		Button btnRight = (Button)mMainView.findViewById(R.id.button_right);
		btnRight.setText(R.string.Confirm);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onFinishSetPrice(false);
			}
			
		}
		);
 
		mLimitTextView = (TextView)mMainView.findViewById(R.id.text_IfDoneLimit);
		mStopTextView = (TextView)mMainView.findViewById(R.id.text_IfDoneStop);
		 
		layoutLimit = mMainView.findViewById(R.id.layout_order_IfLimitDoneSBPrice);
		layoutStop = mMainView.findViewById(R.id.layout_order_IfStopDoneSBPrice);
		
		
		btnPriceSet[0] = (Button)mMainView.findViewById(R.id.button_order_priceSet3);
		btnPriceSet[1] = (Button)mMainView.findViewById(R.id.button_order_priceSet4);
		btnPriceSet[2] = (Button)mMainView.findViewById(R.id.button_order_priceSet5);
		btnPriceSet[3] = (Button)mMainView.findViewById(R.id.button_order_priceSet6);
		
		android.view.View.OnClickListener btnsOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPrice((Button) v);
				
			}
		};
		// Buttons and tags share an index, so slot i always maps to the same CommitOrder field in
		// onFinishSetPrice and UpdateView.
		for(int i=0;i<btnPriceSet.length;i++)
		{
			mButtonTags[i] = new ButtonTag(i,R.string.Instruction_SetPirce);
			mButtonTags[i].btn = btnPriceSet[i];
			btnPriceSet[i].setTag(mButtonTags[i]);
			btnPriceSet[i].setOnClickListener(btnsOnClickListener);
		}
				
		UpdateView();
	}


	/**
	 * Restores the screen from the CommitOrder; values are only restored when bIfDoneOpen is set,
	 * and each stored string must parse as a BigDecimal or the constructor throws
	 * NumberFormatException.
	 */
	public void UpdateView()
	{
		// DQ orders show only the limit section, and its two buttons carry point offsets instead
		// of prices.
		if(mNewOrder.isDQ())
		{
			mLimitTextView.setText(R.string.placeOrder_setPricePonits);
			 
			{
				layoutLimit.setVisibility(View.VISIBLE);	
				layoutStop.setVisibility(View.GONE);
				btnPriceSet[0].setText(R.string.placeOrder_pricePonits);
				btnPriceSet[1].setText(R.string.placeOrder_pricePonits);
			}
			CommitOrder comOrder = mNewOrder.getCommitOrder();
			if(comOrder.bIfDoneOpen)
			{
				if(!MyStringHelper.isNullOrEmpty(comOrder.LimitForIfDQ))
				{
					mButtonTags[0].valueSet = new BigDecimal(comOrder.LimitForIfDQ);
					btnPriceSet[0].setText(comOrder.LimitForIfDQ);
					setIfDQCheck(true);
				}
				if(!MyStringHelper.isNullOrEmpty(comOrder.StopForIfDQ))
				{
					mButtonTags[1].valueSet = new BigDecimal(comOrder.StopForIfDQ);
					btnPriceSet[1].setText(comOrder.StopForIfDQ);
					setIfDQCheck(true);
				}
			}
		}
		else
		{			
			isBuy = mNewOrder.getIsBuy();	
			// A buy order gets the IfDoneSell title and a sell order the IfDoneBuy title.
			title.setText(isBuy? R.string.PlacingOrder_IfDoneSell : R.string.PlacingOrder_IfDoneBuy);	
			CommitOrder comOrder = mNewOrder.getCommitOrder();
			
			// A section is shown only when the parent order has that price type; for example, with
			// setPriceLimit "1.2345" and an empty setPriceStop, only the limit section appears.
			if (comOrder.setPriceLimit != null && comOrder.setPriceLimit.length() > 0)
			{
				mLimitTextView.setText(getLabelString(true, comOrder.setPriceLimit));
				layoutLimit.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutLimit.setVisibility(View.GONE);
			}
			if (comOrder.setPriceStop != null && comOrder.setPriceStop.length() > 0)
			{
				mStopTextView.setText(getLabelString(false, comOrder.setPriceStop));
				layoutStop.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutStop.setVisibility(View.GONE);
			}
			
			if(comOrder.bIfDoneOpen)
			{

				// Each non-null stored price refills its button and re-runs the check for its
				// section, which stays false if both prices of that section are null.
				if(comOrder.LimitPriceForIfLimit != null)
				{
					mButtonTags[0].valueSet = new BigDecimal(comOrder.LimitPriceForIfLimit);
					btnPriceSet[0].setText(comOrder.LimitPriceForIfLimit);
					setLimitCheck(true);
				}
				if(comOrder.StopPriceForIfLimit != null)
				{
					mButtonTags[1].valueSet = new BigDecimal(comOrder.StopPriceForIfLimit);
					btnPriceSet[1].setText(comOrder.StopPriceForIfLimit);
					setLimitCheck(true);
				}
				if(comOrder.LimitPriceForIfStop != null)
				{
					mButtonTags[2].valueSet =  new BigDecimal(comOrder.LimitPriceForIfStop);
					btnPriceSet[2].setText(comOrder.LimitPriceForIfStop);
					setStopCheck(true);
				}
				if(comOrder.StopPriceForIfStop != null)
				{
					mButtonTags[3].valueSet =  new BigDecimal(comOrder.StopPriceForIfStop);
					btnPriceSet[3].setText(comOrder.StopPriceForIfStop);
					setStopCheck(true);
				}
			}
			
		}
	}

	/**
	 * Both branches work the same way and differ only in the picker title and the base editing
	 * code; for example, tapping slot 2 on a non-DQ order passes EDIT_LIMIT_IFDOWN + 2.
	 */
	private void setPrice(final Button btn)
	{
		if(mNewOrder.isDQ())
		{
			// Clickability is turned off while the picker is started and restored to its earlier
			// state as soon as startNumberPicker returns.
			boolean boolback = btn.isClickable();
			btn.setClickable(false);
			final ButtonTag btnTag = (ButtonTag)btn.getTag();		
			
			NumberInputData limitNumData = new NumberInputData();				
			limitNumData.setTitle(String.format(TraderFunc.getResString(R.string.place_pleaseInput),  TraderFunc.getResString(R.string.placeOrder_pricePonits)  ));			 					
			mNewOrder.setVolumeOrPrice(limitNumData, btnTag.tag + MakeOrder.EDIT_DQ_IFDOWN);
			
			if(btnTag.valueSet != null)
			{
				// Pre-fills the picker with the value chosen earlier, so reopening a slot starts
				// from it.
				limitNumData.getValueLimit().setValue = btnTag.valueSet;
			}
			
			limitNumData.setOnListener(new NumberInputData.OnBtnClickListener()
			{
				@Override
				public void onBtnOkClick(BigDecimal value)
				{
					// Only the tag and the button text change here; the CommitOrder is not touched
					// until Confirm.
					btnTag.valueSet = value;
					if(value != null)
					{
						btn.setText(value.toString());	
					}
					else
					{
						btn.setText(btnTag.strId);	
					}
				}														
			});
			
			TraderApplication.getTrader().mTraderData.startNumberPicker(_Activity, limitNumData);	
			btn.setClickable(boolback);
		}
		else
		{
			boolean boolback = btn.isClickable();
			btn.setClickable(false);
			final ButtonTag btnTag = (ButtonTag)btn.getTag();		
			
			NumberInputData limitNumData = new NumberInputData();				
			limitNumData.setTitle(R.string.place_pleaseInputPrice);			 					
			mNewOrder.setVolumeOrPrice(limitNumData, btnTag.tag + MakeOrder.EDIT_LIMIT_IFDOWN);
			
			if(btnTag.valueSet != null)
			{
				limitNumData.getValueLimit().setValue = btnTag.valueSet;
			}
			
			limitNumData.setOnListener(new NumberInputData.OnBtnClickListener()
			{
				@Override
				public void onBtnOkClick(BigDecimal value)
				{
					btnTag.valueSet = value;
					if(value != null)
					{
						btn.setText(value.toString());	
					}
					else
					{
						btn.setText(btnTag.strId);	
					}
				}														
			});
			
			TraderApplication.getTrader().mTraderData.startNumberPicker(_Activity, limitNumData);	
			btn.setClickable(boolback);
		}
	}
	
	/**
	 * Builds the section label from the resource title and the parent price, giving "<title> (
	 * 1.2345 ) " for price "1.2345".
	 */
	private String getLabelString(boolean isLimit, String price)
	{
		String checkName = _Activity.getString(isLimit ? R.string._ifDonePriceInputPanel__limitPriceTitle : R.string._ifDonePriceInputPanel__stopPriceTitle);
		String ret = checkName + " ( " + price + " ) ";
		return ret;
	}
	
	
	/**
	 * The flag is true only when check is true and at least one DQ value is non-null; it writes
	 * the shared mLimitOrDQChecked and mirrors it into bIfDQChecked.
	 */
	private void setIfDQCheck(boolean check)
	{
		mLimitOrDQChecked = check && (mNewOrder.getCommitOrder().LimitForIfDQ != null || mNewOrder.getCommitOrder().StopForIfDQ != null);
		mNewOrder.getCommitOrder().bIfDQChecked = mLimitOrDQChecked;
	}
	
	/**
	 * Turns a requested check back off when neither limit-section price is set, so an empty
	 * section never counts as checked.
	 */
	private void setLimitCheck(boolean check)
	{
		mLimitOrDQChecked = check;
		mNewOrder.getCommitOrder().bIfLimitChecked = check;
		if(check)
		{
			if(mNewOrder.getCommitOrder().LimitPriceForIfLimit == null 
					&& mNewOrder.getCommitOrder().StopPriceForIfLimit == null)
			{
				mLimitOrDQChecked = false;
				mNewOrder.getCommitOrder().bIfLimitChecked = false;
			}
		}
	}
	private void setStopCheck(boolean check)
	{
		mStopChecked = check;
		mNewOrder.getCommitOrder().bIfStopChecked = check;
		if(check)
		{
			if(mNewOrder.getCommitOrder().LimitPriceForIfStop == null 
					&& mNewOrder.getCommitOrder().StopPriceForIfStop == null)
			{
				mStopChecked = false;
				mNewOrder.getCommitOrder().bIfStopChecked = false;
			}
		}
	}
	

	
	/**
	 * Confirm writes every slot, including unset ones as null, so clearing a value in the picker
	 * also clears the stored price.
	 */
	private void onFinishSetPrice(boolean isCancel)
	{
		if(!isCancel)
		{	
			// 写数据
			for(int i=0;i<mButtonTags.length;i++)
			{
				String value = null;			
				if(mButtonTags[i].valueSet != null)
				{
					value =  mButtonTags[i].valueSet.toString();
				}			
				// Slots 0 and 1 go to the DQ fields or the if-limit fields depending on the order
				// type; slots 2 and 3 always go to the if-stop fields, whatever the order type.
				switch(i)
				{
				case 0:
				{
					if(mNewOrder.isDQ())
					{
						mNewOrder.getCommitOrder().LimitForIfDQ = value;
						setIfDQCheck(true);
					}
					else
					{
						mNewOrder.getCommitOrder().LimitPriceForIfLimit = value;
						setLimitCheck(true);
					}
				}
				break;
				case 1:
				{
					if(mNewOrder.isDQ())
					{
						mNewOrder.getCommitOrder().StopForIfDQ = value;
						setIfDQCheck(true);
					}
					else
					{
						mNewOrder.getCommitOrder().StopPriceForIfLimit = value;
						setLimitCheck(true);
					}
				}
				break;
				case 2:
				{
					mNewOrder.getCommitOrder().LimitPriceForIfStop = value;
					setStopCheck(true);
				}
				break;
				case 3:
				{
					mNewOrder.getCommitOrder().StopPriceForIfStop = value;
					setStopCheck(true);
				}
				break;
				default:
					break;					
				}				
			}
			// Runs after all four slots are written, so the check flags reflect the final values;
			// if-done is on when either section has a price.
			mNewOrder.getCommitOrder().setIfDone(mLimitOrDQChecked || mStopChecked);
			onFinish(true);
			
			// notify ui data is changed
		mNewOrder.getController().getmHandle().sendMessage(mNewOrder.getController().getmHandle().obtainMessage(NewOrderController.MSG_UPDATE_VIEW));
		}
		else		
		{
			onFinish(false);
		}
		
	}

	/**
	 * On the pad layout the controller's flipper returns to view 0 instead of closing an activity;
	 * on phones a cancel also plays the left-in/right-out transition.
	 */
	private void onFinish(boolean isOK)
	{
		if (TraderSetting.isPadUI()) {
			mNewOrder.getController().setShowFlipper(0);
		} else {
			if(isOK)
			{			
				_Activity.finish();
			}
			else
			{
				_Activity.finish();
				_Activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}
	}	
}
