/*
 * Holds the trading state that exists only while logged in: customer, account, quotes, positions,
 * working orders and the message queue, plus account-bank, physical-order and BO-order managers
 * that are created on first use. Init builds fresh objects, prepareForAccountChange empties the
 * account-specific parts and pauses the message queue, and onAccountChangeFinish resumes it.
 * clearDataForLogout nulls most fields, so getters such as getAccount return null until Init runs
 * again. The number-picker dialog is guarded by a flag read and written under this object's lock,
 * so only one picker is launched at a time.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.BaseMessageManager;
import com.zenviro.trader.activity.NumberPickDlgActivity;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.activity.WorkmodifyController;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Customer;
import com.zenviro.trader.message.SelectableItem;

import java.util.ArrayList;

//登录交易后，有业务存储的数据
public class TraderData{
	private Customer mCustomer;//登录
	private Account mAccount;//登录交易账号的各种属性
	private Quotes mQuotes;//即时报价
	private PositionsGroups mPositionsGroup;//有持仓的合约
	private WorkingOrderManager mWorkings;// 工作单
	private MsgQueue mMsgQueue;
	
	private MakeOrder mNewOrder;
	private MakeBOOrder mNewBOOrder;
	private NumberInputData mNumberInputData;
	
	private SettingData mSettingData = null;
	private ChartDataManager mChartDataManager = null;//图表内存管理
	private ChartDataManager mPlaceChartDataManager = null;//下单图表
	private AccountBanks mAccountBanks = null;
	private PhysicalOrderManager mPhysicalOrderManager = null;
	private BOOrderManager mBOOrderManager = null;
	private InstrumentSelectableItem[][] mInstrumentGroupItems = null;
	private BaseMessageManager mBaseMessageManager = null;
	private AgentSystemData mAgentSystemData = null;
	/**
	 * True from a successful startNumberPicker until finishNumberPicker; start, stop and finish
	 * access it only under synchronized(this).
	 */
	private Boolean bNumberPickerRunning = false;
	
	//WorkingOrder 编辑时保存的数据
	private WorkmodifyController.WorkModifiy mOldWork = null;
	
	/**
	 * Core objects get new instances, while the managers created on demand are set to null so
	 * their getters build new ones on next access. The chart quotation cache and the
	 * PriceAlertController instance are reset at the same time.
	 */
	public void Init()
	{
		mCustomer = new Customer();
		mAccount = new Account();
		mQuotes = new Quotes();
		mPositionsGroup = new PositionsGroups();
		mWorkings = new WorkingOrderManager();
		mMsgQueue = new MsgQueue();
		
		mSettingData = null;
		mAccountBanks = null;
		mPhysicalOrderManager = null;
		mBOOrderManager = null;
		mInstrumentGroupItems = null;
		
		mChartDataManager = new ChartDataManager();
		ChartQuotationCacheManager._default.clearCache();
		PriceAlertController.setInstanceToNull();
		
		mBaseMessageManager = BaseMessageManager.newInstance();
		
		bNumberPickerRunning = false;
		
		mAgentSystemData = new AgentSystemData();
	}
	
	/**
	 * Customer, quotes and chart data survive an account switch; the account is cleared in place.
	 * Any exception is only logged, so a failure partway through leaves the later steps undone.
	 * For example, if Init never ran, the null mAccount throws at once and nothing is reset.
	 */
	public void prepareForAccountChange()
	{
		try
		{
			mAccount.clear(false);
			mPositionsGroup.InitData();
			mWorkings.clear();
			// Stays disabled until onAccountChangeFinish turns it back on.
			mMsgQueue.setIsEnable(false);
			
			if(mAccountBanks!=null){
				mAccountBanks = null;
			}
			PriceAlertController.setInstanceToNull();
			mPhysicalOrderManager = null;
			mBOOrderManager = null;
			mInstrumentGroupItems = null;
			
			// The customer's selectable instruments are cleared only in the new login mode.
			if(TraderSetting.IS_NewLoginMode()){
				mCustomer.setting.SelectableInstruments.clear();
			}
		}
		catch(Exception ex)
		{
			Log.e("MY_DEBUG", "TraderData.prepareForAccountChange()", ex);
		}
	}
	
	/**
	 * Quotes get an empty new instance rather than null, so getQuotes stays non-null after logout.
	 * The message manager is cleared before it is dropped, and getMessageManager builds a new one
	 * on demand.
	 */
	public void clearDataForLogout(){
		mCustomer = null;
		mAccount = null;
		mQuotes = new Quotes();
		
		mPositionsGroup = null;
		mWorkings = null;
		
		mMsgQueue = null;
		
		mAccountBanks = null;
		mPhysicalOrderManager = null;
		mBOOrderManager = null;
		mNewBOOrder = null;
		
		mChartDataManager = null;
		
		if(mBaseMessageManager!=null){
			mBaseMessageManager.Clear();
			mBaseMessageManager = null;
		}
		mBaseMessageManager = null;
		
		bNumberPickerRunning = false;
	}
	
	/**
	 * Second half of prepareForAccountChange: work messages queued during the switch are discarded
	 * before the queue is enabled again.
	 */
	public void onAccountChangeFinish()
	{
		mMsgQueue.clearWorkMsg();
		mMsgQueue.setIsEnable(true);
	}
	

	public Customer getCustomer() {
		return mCustomer;
	}

	public Quotes getQuotes() {
		return mQuotes;
	}

	public Account getAccount() {
		return mAccount;
	}

	
	//TODO tradersetting 这个方法要可以支持多个账号
	public Account getAccount(int accountId) {
		return mAccount;
	}

	public WorkingOrderManager getWorkings() {
		return mWorkings;
	}

	public void setNewOrder(MakeOrder mNewOrder) {
		this.mNewOrder = mNewOrder;
	}
	
	public void setNewBOOrder(MakeBOOrder mNewBOOrder) {
		this.mNewBOOrder = mNewBOOrder;
	}

	public PositionsGroups getmPositionsGroup() {
		return mPositionsGroup;
	}

	public void setmPositionsGroup(PositionsGroups mPositionsGroup) {
		this.mPositionsGroup = mPositionsGroup;
	}

	public MakeOrder getNewOrder() {
		return mNewOrder;
	}

	public MakeBOOrder getNewBOOrder() {
		return mNewBOOrder;
	}

	public NumberInputData getNumberInputData() {
		synchronized (mNumberInputData) {
			return mNumberInputData;
		}
	}

	public MsgQueue getMsgQueue() {
		return mMsgQueue;
	}

	public void setMsgQueue(MsgQueue queue) {
		synchronized (this) {
			mMsgQueue = queue;
		}
	}
	
	/**
	 * Created on demand, because clearDataForLogout sets this field to null.
	 */
	public BaseMessageManager getMessageManager(){
		if(mBaseMessageManager == null)
		{
			mBaseMessageManager = BaseMessageManager.newInstance();
		}
		return mBaseMessageManager;
	}
	
	/**
	 * Finishes the activity that startNumberPicker launched with request code 257. root must be an
	 * Activity; a failed cast or finish is printed and swallowed. The running flag is left as it
	 * is; only finishNumberPicker resets it.
	 */
	public void stopNumberPicker(Context root){
		synchronized (this) {
			if(bNumberPickerRunning){
				try{
					((Activity)root).finishActivity(257);
				} catch (Exception  e) {
					e.printStackTrace();
				}				
			}
		}
	}
	
	/**
	 * While a picker is already running, the call does nothing and its numberInputData is dropped.
	 * ctx must be an Activity, because startActivityForResult is called on it.
	 */
	public void startNumberPicker(Context ctx, NumberInputData numberInputData){		
		synchronized (this) {
			if (!bNumberPickerRunning) {
				bNumberPickerRunning = true;
				mNumberInputData = numberInputData;
				Intent npRoot = new Intent(ctx, NumberPickDlgActivity.class);
				((Activity)ctx).startActivityForResult(npRoot,257);
			}
		}
	}
	
	/**
	 * Must run when the picker closes; until it does, every later startNumberPicker call is
	 * ignored.
	 */
	public void finishNumberPicker(){
		synchronized (this) {
			
			bNumberPickerRunning = false;
		}
	}

	public SettingData getmSettingData() {
		return mSettingData;
	}

	public void setmSettingData(SettingData mSettingData) {
		this.mSettingData = mSettingData;
	}
	
	public WorkmodifyController.WorkModifiy getOldWork() {
		return mOldWork;
	}

	public void setOldWork(WorkmodifyController.WorkModifiy mOldWork) {
		this.mOldWork = mOldWork;
	}

	public ChartDataManager getChartDataManager() {
		return mChartDataManager;
	}

	public ChartDataManager getPlaceChartDataManager() {
		return mPlaceChartDataManager;
	}

	public void setPlaceChartDataManager(ChartDataManager placeChartDataManager) {
		this.mPlaceChartDataManager = placeChartDataManager;
	}

	/**
	 * Created on first use; account changes and logout set it to null, so the next call returns a
	 * new instance.
	 */
	public AccountBanks getAccountBanks() {
		if(mAccountBanks==null){
			mAccountBanks = new AccountBanks();
		}
		return mAccountBanks;
	}

	public PhysicalOrderManager getPhysicalOrderManager() {
		if(mPhysicalOrderManager==null){
			mPhysicalOrderManager = new PhysicalOrderManager();
		}
		return mPhysicalOrderManager;
	}

	public BOOrderManager getBOOrderManager() {
		if(mBOOrderManager==null){
			mBOOrderManager = new BOOrderManager();
		}
		return mBOOrderManager;
	}
	
	/**
	 * Copies the account's instrument groups into a jagged array with the same shape. For example,
	 * groups [[A,B],[C]] give rows of length 2 and 1. The account is read through the
	 * application's trader rather than this object's field.
	 */
	public InstrumentSelectableItem[][] getGroupInstruments(boolean bNeedRefresh){
		// the groups are rebuilt on every call
		if (mInstrumentGroupItems == null || true) {
			Account account = TraderApplication.getTrader().getTraderData().getAccount();
			ArrayList<ArrayList<SelectableItem>> groups = account.Settings.getInstrumentGroup();
			mInstrumentGroupItems = new InstrumentSelectableItem[groups.size()][];
			for (int i = 0; i < groups.size(); i++) {
				ArrayList<SelectableItem> group = groups.get(i);
				mInstrumentGroupItems[i] = new InstrumentSelectableItem[group.size()];
				for (int j = 0; j < group.size(); j++) {
					SelectableItem orgItem = group.get(j);
					InstrumentSelectableItem newItem = new InstrumentSelectableItem(orgItem);
					// An item counts as selected if the account holds an instrument with its Id or
					// the source item was already selected.
					newItem.SetIsSelect(account.getInstrumentById(newItem.Id) != null || newItem.IsSelected);
					mInstrumentGroupItems[i][j] = newItem;
				}
			}
		}
		return mInstrumentGroupItems;
	}
	
	public AgentSystemData getAgentSystemData() {
		return mAgentSystemData;
	}
}
