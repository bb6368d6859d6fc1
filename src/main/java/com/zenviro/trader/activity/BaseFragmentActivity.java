/*
 * Base FragmentActivity that ties each screen to the app's message manager and activity list.
 * onCreate applies theme and language, creates a BaseActivityHandler with its MyMessageManger and
 * registers them, installs the uncaught exception handler and adds the activity to the app's
 * activity control; onDestroy undoes the last and unregisters. Between onStart and onStop,
 * callbacks for a subclass-set IMessageReceiver and for the built-in CommonMessageReceiver are
 * added, so their message codes are handled only while the screen is started.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BaseMessageManager.IHandlerOwner;
import com.zenviro.trader.activity.BaseMessageManager.IMessageReceiver;
import com.zenviro.trader.activity.BaseMessageManager.MyBaseHandler;
import com.zenviro.trader.activity.BaseMessageManager.MyMessageManger;
import com.zenviro.trader.activity.BaseMessageManager.MyMessagehandlerCallback;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.util.TraderFunc;

public class BaseFragmentActivity extends FragmentActivity implements IHandlerOwner,IMyBroadcastReceiverRegister
{
	private final String TAG = "BaseFragmentActivity";
	/**
	 * A null BaseHandler means not registered; RegisterToMessageManager and UnRegister use it as
	 * their flag.
	 */
	protected BaseActivityHandler BaseHandler = null;
	protected MyMessageManger mMessageManger = null;
	private IMessageReceiver mMessageReceiver = null;
	private CommonMessageReceiver mCommonMessageReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");
		TraderFunc.setThemes(this);
		if(TraderFunc.checkAndResetLanguageIfNeed(this))
    	{
    		Log.d(TAG, "been Reset Language");
    	}
		// Registering here ensures the manager exists before onStart adds callbacks.
		this.RegisterToMessageManager();
		TraderUncaughtExceptionHandle.setDefault(this);
		TraderApplication.getTrader().getActCtl().addActivity(this);
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		// A receiver must be set through setMessageReceiver before onStart, for example in a
		// subclass onCreate, or it is only hooked up on the next start.
		this.setHandlerCallbackForMessageReceiver();
		Log.d(TAG, "#Class=" + this.toString()
				+" #onStart()");
		// A new receiver is made on each start, but its callback key is fixed, so onStop can
		// remove it by key.
		mCommonMessageReceiver =new CommonMessageReceiver();
		this.addMessagehandlerCallback(mCommonMessageReceiver.getMyMessageHandlerCallBack(),
				mCommonMessageReceiver.getMyMessageWhats());
		Log.d(TAG,"set CommonMessageReceiver");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppControl.checkRecoverResult(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "#Class=" + this.toString()
				+ " #onPause()");
	}
	
	@Override
	protected void onStop() {

		super.onStop();
		this.removeHandlerCallbackForMessageReceiver();
		Log.d(TAG, "#Class=" + this.toString()
				+ " #onStop()");
		if(mCommonMessageReceiver!=null)
		{
			this.removeMessagehandlerCallback(mCommonMessageReceiver.getMyMessageHandlerCallBack().getKey());
			Log.d(TAG,"remove CommonMessageReceiver");
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "#Class=" + this.toString()
				+ " #onDestroy()");
		// Removed from the activity list before super.onDestroy, and unregistered only after it.
		TraderApplication.getTrader().getActCtl().removeActivity(this);
		super.onDestroy();
		this.UnRegister();
	}

	/**
	 * Applies the app's language setting to the base context.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(TraderFunc.attachBaseContext4Language(base));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "#Class=" +this.toString()+ "# onConfigurationChanged(Configuration newConfig)");
		super.onConfigurationChanged(newConfig);
		if(TraderFunc.checkAndResetLanguageIfNeed(this))
    	{
    		Log.d(TAG, "been Reset Language");
    	}
	}
	
	@Override
	public Handler getBaseHandler() {
	      return BaseHandler;
	}
	
	public void UnRegister()
	{
		// Repeated calls do nothing; after this, handleBaseMessage does nothing and add or remove
		// of callbacks returns false.
		if (BaseHandler != null)
		{
			mMessageManger.UnRegister();
			BaseHandler = null;
			mMessageManger = null;
		}
	}
	
	public void RegisterToMessageManager()
	{
		// Idempotent: a second call keeps the existing handler and manager.
		if(BaseHandler  == null)
	    {
	    	BaseHandler = new BaseActivityHandler(this);
	    	mMessageManger = new BaseMessageManager.MyMessageManger(BaseHandler);
	    	mMessageManger.RegisterToMessageManager();
	    }
	}
	
	@Override
	public BaseMessageManager.MyMessageManger getMessageManger()
	{
		return mMessageManger;
	}
	
	/**
	 * 清除Handler
	 */
	public void removeMessageHandler(){
		// Must be called while registered, as mMessageManger is used without a null check.
		mMessageManger.clear();
	}
	
	@Override	
	public void handleBaseMessage(Message msg){
		if (mMessageManger != null)
		{
			mMessageManger.handleBaseMessage(msg);
		}
	}
	
	@Override
	public boolean addMessagehandlerCallback(MyMessagehandlerCallback callBack,Integer... messageWhats)
	{
		// Registers the message codes first, then the callback under its key; returns false when
		// the callback is null or nothing is registered.
		if ((callBack != null) && (mMessageManger != null))
		{
			mMessageManger.addMessages(messageWhats);
			return mMessageManger.addMsgCallBack(callBack.getKey(), callBack);
		}
		return false;

	}
	
	@Override
	public boolean removeMessagehandlerCallback(String CallBackKey)
	{
		// Returns true whenever a manager exists, whether or not the key was present.
		if (mMessageManger != null)
		{
			mMessageManger.removeMsgCallBack(CallBackKey);
			return true;
		}
		return false;
	}

	/**
	 * @return the mMessageReceiver
	 */
	public IMessageReceiver getMessageReceiver() {
		return mMessageReceiver;
	}

	/**
	 * @param aMessageReceiver the mMessageReceiver to set
	 */
	public void setMessageReceiver(IMessageReceiver aMessageReceiver) {
		this.mMessageReceiver = aMessageReceiver;
	}
	
	private void setHandlerCallbackForMessageReceiver() {
		try
		{
			// Exceptions from the receiver's getters are logged rather than thrown, so onStart and
			// onStop still finish.
			if (mMessageReceiver != null) 
			{
				addMessagehandlerCallback(mMessageReceiver.getMyMessageHandlerCallBack(), mMessageReceiver.getMyMessageWhats());
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseMsgFragmentActivity"," setHandlerCallbackForMessageReceiver() ", ex);
		}
	}
	
	private void removeHandlerCallbackForMessageReceiver() {
		try
		{
			if (mMessageReceiver != null) 
			{
				this.removeMessagehandlerCallback(mMessageReceiver.getMyMessageHandlerCallBack().getKey());
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseMsgFragmentActivity"," removeHandlerCallbackForMessageReceiver() ", ex);
		}
	}
	
	/**
	 * isDestroyed needs API 17, hence the lint suppression.
	 */
	@SuppressLint("NewApi") 
	public static class BaseActivityHandler extends MyBaseHandler<BaseFragmentActivity>
	{
		public BaseActivityHandler(BaseFragmentActivity activity){
			super(activity);
		}
		@Override
		public boolean isFinished() 
		{

			BaseFragmentActivity activity = mOwner.get();
			// Reports finished once the owner reference yields null or the activity is destroyed
			// or finishing.
			return activity == null 
					|| activity.isDestroyed()
					|| activity.isFinishing();
		}
	}
	
	class CommonMessageReceiver implements IMessageReceiver
	{
		private final String _handlerCallBackKey = "BaseFragmentActivityCallBackKey";
		private MyMessagehandlerCallback _handlerCallBack =null;
		CommonMessageReceiver()
		{
			_handlerCallBack = new MyMessagehandlerCallback(BaseFragmentActivity.this,_handlerCallBackKey)
			{
				@Override
				public void handleMessage(Message msg) 
				{
					try
					{
						Log.d(TAG, " handleBaseMessage what =  "+msg.what);
						// 10019 goes to onRecoverMessage, 10021 and 10022 to onRecoverResult with
						// true and false; failures are logged at debug level.
						switch (msg.what) 
						{	
						case 10019:
							AppControl.onRecoverMessage(BaseFragmentActivity.this);
							break;
						case 10021:
							AppControl.onRecoverResult(BaseFragmentActivity.this,true);
							break;
						case 10022:
							AppControl.onRecoverResult(BaseFragmentActivity.this,false);
							break;
						default:
							break;
						}
					}
					catch(Exception ex)
					{
						Log.d(TAG, "handleBaseMessage  ",ex);	
					}
				}
				
			};
		}
		@Override
		public MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}
		
		@Override
		public Integer[] getMyMessageWhats() {
			// These codes must match the switch cases above, since only codes listed here are
			// routed to this callback.
			return new Integer[]{10019,
								10021,
								10022};
		}
		
	}

}
