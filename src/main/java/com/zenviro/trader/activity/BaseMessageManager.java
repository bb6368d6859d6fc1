package com.zenviro.trader.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenviro.trader.TraderApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The session's in-app message hub (one per TraderData). Screens register a MyMessageManger
 * around their handler, say which message whats they want and add keyed callbacks; a public
 * message is then posted to every registered handler that asked for its what, and the handler
 * passes it on to the callbacks on the UI thread.
 * It also keeps the time of the last user action and the state of the idle-timeout logout
 * (0 = none running, 1 = logout started, 2 = logged out).
 */
public class BaseMessageManager
{
	private static final String TAG = "BaseMessageManager";

	private final List<MyMessageManger> mManagers = new ArrayList<MyMessageManger>();
	private long mLastUserActionTime = System.currentTimeMillis();
	private int mProcessStateForLastUserActionTime = 0;

	public static BaseMessageManager newInstance()
	{
		return new BaseMessageManager();
	}

	/**
	 * Drops every registered manager; their handlers get no more messages.
	 */
	public void Clear()
	{
		synchronized (mManagers) {
			mManagers.clear();
		}
	}

	private void register(MyMessageManger manager)
	{
		synchronized (mManagers) {
			if (!mManagers.contains(manager)) {
				mManagers.add(manager);
			}
		}
	}

	private void unRegister(MyMessageManger manager)
	{
		synchronized (mManagers) {
			mManagers.remove(manager);
		}
	}

	/**
	 * Posts a message with this what (and obj) to every registered handler that asked for it.
	 * Safe from any thread.
	 */
	public void sendPublicMessage(int what, Object obj)
	{
		List<MyMessageManger> managers;
		synchronized (mManagers) {
			managers = new ArrayList<MyMessageManger>(mManagers);
		}
		for (MyMessageManger manager : managers) {
			manager.post(what, obj);
		}
	}

	public synchronized long getLastUserActionTime()
	{
		return mLastUserActionTime;
	}

	public synchronized void setLastUserActionTime(long time)
	{
		mLastUserActionTime = time;
	}

	public synchronized int getProcessStateForLastUserActionTime()
	{
		return mProcessStateForLastUserActionTime;
	}

	public synchronized void setProcessStateForLastUserActionTime(int state)
	{
		mProcessStateForLastUserActionTime = state;
	}

	private static BaseMessageManager getSessionManager()
	{
		return TraderApplication.getTrader().getTraderData().getMessageManager();
	}

	/**
	 * What a screen that owns a message handler offers.
	 */
	public interface IHandlerOwner
	{
		Handler getBaseHandler();

		MyMessageManger getMessageManger();

		void handleBaseMessage(Message msg);

		boolean addMessagehandlerCallback(MyMessagehandlerCallback callBack, Integer... messageWhats);

		boolean removeMessagehandlerCallback(String CallBackKey);
	}

	/**
	 * A part of a screen that wants some message whats handled by its callback.
	 */
	public interface IMessageReceiver
	{
		MyMessagehandlerCallback getMyMessageHandlerCallBack();

		Integer[] getMyMessageWhats();
	}

	/**
	 * A UI-thread handler that holds its owner weakly and passes each message to the owner's
	 * handleBaseMessage while the owner is not finished.
	 */
	public static abstract class MyBaseHandler<T extends IHandlerOwner> extends Handler
	{
		protected final WeakReference<T> mOwner;

		public MyBaseHandler(T owner)
		{
			super(Looper.getMainLooper());
			mOwner = new WeakReference<T>(owner);
		}

		public abstract boolean isFinished();

		@Override
		public void handleMessage(Message msg)
		{
			T owner = mOwner.get();
			if (owner != null && !isFinished()) {
				owner.handleBaseMessage(msg);
			}
		}
	}

	/**
	 * A keyed callback for the messages a screen asked for.
	 */
	public static abstract class MyMessagehandlerCallback
	{
		private final String mKey;
		protected final IHandlerOwner mOwner;

		public MyMessagehandlerCallback(IHandlerOwner owner, String key)
		{
			mOwner = owner;
			mKey = key;
		}

		public String getKey()
		{
			return mKey;
		}

		public abstract void handleMessage(Message msg);
	}

	/**
	 * One screen's registration: its handler, the whats it asked for and its callbacks by key.
	 */
	public static class MyMessageManger
	{
		private final MyBaseHandler<?> mHandler;
		private final Set<Integer> mMessages = new HashSet<Integer>();
		private final Map<String, MyMessagehandlerCallback> mCallBacks = new LinkedHashMap<String, MyMessagehandlerCallback>();

		public MyMessageManger(MyBaseHandler<?> handler)
		{
			mHandler = handler;
		}

		public void RegisterToMessageManager()
		{
			getSessionManager().register(this);
		}

		public void UnRegister()
		{
			getSessionManager().unRegister(this);
			clear();
		}

		/**
		 * Removes the messages still waiting in the handler.
		 */
		public void clear()
		{
			mHandler.removeCallbacksAndMessages(null);
		}

		public void addMessages(Integer... messageWhats)
		{
			if (messageWhats == null) {
				return;
			}
			synchronized (mMessages) {
				for (Integer what : messageWhats) {
					if (what != null) {
						mMessages.add(what);
					}
				}
			}
		}

		public boolean addMsgCallBack(String key, MyMessagehandlerCallback callBack)
		{
			synchronized (mCallBacks) {
				mCallBacks.put(key, callBack);
			}
			return true;
		}

		public void removeMsgCallBack(String key)
		{
			synchronized (mCallBacks) {
				mCallBacks.remove(key);
			}
		}

		/**
		 * Hands the message to every callback (on the handler's thread).
		 */
		public void handleBaseMessage(Message msg)
		{
			List<MyMessagehandlerCallback> callBacks;
			synchronized (mCallBacks) {
				callBacks = new ArrayList<MyMessagehandlerCallback>(mCallBacks.values());
			}
			for (MyMessagehandlerCallback callBack : callBacks) {
				try {
					callBack.handleMessage(msg);
				} catch (Exception ex) {
					Log.e(TAG, "handleBaseMessage what = " + msg.what, ex);
				}
			}
		}

		private void post(int what, Object obj)
		{
			synchronized (mMessages) {
				if (!mMessages.contains(what)) {
					return;
				}
			}
			if (!mHandler.isFinished()) {
				mHandler.sendMessage(mHandler.obtainMessage(what, obj));
			}
		}
	}
}
