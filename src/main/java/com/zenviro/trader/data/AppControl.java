/*
 * Keeps app-wide run state and connection-recovery state in static fields guarded by one lock, and
 * drives a recovery progress prompt through TaskFeedback as that state changes. A recovery message
 * moves the state to processing and shows the prompt. A result either clears the prompt or marks
 * failure and sends a disconnect intent. checkRecoverResult brings the prompt back in line with
 * the stored state when a non-login activity calls it, and sends a disconnect intent if TCP is
 * down while no recovery is running.
 */
package com.zenviro.trader.data;

import android.app.Activity;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.task.TaskFeedback;

public class AppControl
{
	public static final int APP_NORMAL = 0;
	public static final int APP_EXIT = 1;
	/**
	 * Each pending state is the previous one plus one, giving 2, 3 and 4, so the five app states
	 * stay distinct.
	 */
	public static final int APP_PENDING_EXIT = APP_EXIT +1;
	public static final int APP_PENDING_RELOGIN = APP_PENDING_EXIT +1;// 网络中断后再次登入
	public static final int APP_PENDING_CHANGE_USER = APP_PENDING_RELOGIN +1;// 切换用户

	private static int AppState = APP_NORMAL;
	
	public static int getAppState() {
		synchronized (stateLock) {
			return AppState;
		}
	}

	public static void setAppState(int newState){
		synchronized (stateLock) {
			AppState = newState;
		}
	}
	
	
	public final static int Recover_BeforeLogin = -1;
	public final static int Recover_None = 0;
	public final static int Recover_Begin = 1;
	public final static int Recover_Processing = 2;
	public final static int Recover_Failed = 3;
	public final static int Recover_Success = 4;
	
	/**
	 * Zero-length array used only as a monitor; all writes lock on it, while getRecoverState and
	 * the log lines read without it.
	 */
	private static byte[] stateLock = new byte[0];
	
	private static int RecoverState = Recover_None;
	/**
	 * Only incremented and logged, in onRecoverMessage.
	 */
	private static int RecoverTimecount = 0;

	public static int getRecoverState() {
		return RecoverState;
	}

	public static void setRecoverState(int newState) {
		synchronized (stateLock) {
			RecoverState = newState;
		}
	}

	public static void onRecoverMessage(Activity activity){
		TraderLog.i("TCP_Recover", "onRecoverMessage RecoverState = "+RecoverState+" RecoverTimecount = "+RecoverTimecount);
		synchronized (stateLock) {
			RecoverTimecount++;
			// Only None, Success or Begin start recovery, so a repeated message during Processing
			// or after Failed is logged and does not restart the prompt.
			if(RecoverState == Recover_None || RecoverState == Recover_Success|| RecoverState == Recover_Begin)
			{
				RecoverState = Recover_Processing;
				//观察者发送信号
				SignalContainer.Default.NotifyAllSignalObject();
				// Cancel comes first so any prompt already showing is replaced by a fresh recover
				// prompt.
				TaskFeedback.getInstance(1,activity).cancel();
				TaskFeedback.getInstance(1,activity).start(activity.getString(R.string.recover_prompt));
				TraderLog.i("TCP_Recover", "onRecoverMessage Recover Processing...");
			}
			else
				TraderLog.e("TCP_Recover", "onRecoverMessage state Error!");
		}
	}
	
	public static void onRecoverResult(Activity activity,boolean isSuccess){
		TraderLog.i("TCP_Recover", "onRecoverResult isSuccess = "+isSuccess+" RecoverState = "+RecoverState);
		synchronized (stateLock) {
			// Results arriving in None or Failed are ignored; a success returns to None rather
			// than Success, so a later checkRecoverResult does nothing.
			if(RecoverState == Recover_Processing || RecoverState == Recover_Success || RecoverState == Recover_Begin){
				if(isSuccess){
					TaskFeedback.getInstance(1,activity).cancel();
					RecoverState = Recover_None;
				}else{
					TaskFeedback.getInstance(1,activity).failed("");
					TraderApplication.getTrader().sendDisconnectIntent("RecoverFailed");
					RecoverState = Recover_Failed;
				}
			}
		}
	}
	
	public static void checkRecoverResult(Activity activity){
		if(!(activity instanceof LoginActivity))
		{
			boolean isTcpConnected = TraderApplication.getTrader().isTcpConnected();
			TraderLog.i("TCP_Recover", "checkRecoverResult RecoverState = "+RecoverState+",isTcpConnected = "+isTcpConnected);
			// The state is read outside the lock here, so an in-progress recovery suppresses the
			// disconnect intent.
			if(!isTcpConnected && RecoverState != Recover_Processing){
				TraderApplication.getTrader().sendDisconnectIntent("TcpDisConnected");//网络中断
				TraderLog.i("TCP_Recover", "sendDisconnectIntent TcpDisConnected ");
			}
			synchronized (stateLock) {
				if(RecoverState == Recover_Success){//如果恢复成功，则取消过渡窗口
					TaskFeedback.getInstance(1,activity).cancel();
					RecoverState = Recover_None;
				}else if(RecoverState == Recover_Failed){//恢复失败，取消过渡窗口，弹出dialog提示
					TaskFeedback.getInstance(1,activity).failed("");
					TraderApplication.getTrader().sendDisconnectIntent("RecoverFailed");
				}else if(RecoverState == Recover_Processing){
					TaskFeedback.getInstance(1,activity).start(activity.getString(R.string.recover_prompt));
				}else if(RecoverState == Recover_Begin){				
					RecoverState = Recover_Processing;
					TaskFeedback.getInstance(1,activity).start(activity.getString(R.string.recover_prompt));
				}
			}
		}
	}
}
