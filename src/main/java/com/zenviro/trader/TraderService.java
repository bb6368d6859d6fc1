/*
 * Runs as an Android service that hands the application a binder, keeps a background heartbeat
 * loop going, and opens the re-login screen when asked. onCreate registers the binder with the
 * application and starts the loop; onDestroy only raises the stop flag the loop checks. The binder
 * forwards each call to the service, whose bound activity decides how the re-login screen is
 * launched.
 */
package com.zenviro.trader;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenviro.trader.activity.AlertReLoginActivity;
import com.zenviro.trader.data.AppControl;

public class TraderService extends Service implements ITraderService {
    private String TAG = "TraderService";
    /**
     * Volatile so the heartbeat thread sees the value that onDestroy sets on another thread.
     */
    private volatile boolean mThreadDisable = false;
    private ServiceBinder serviceBinder = new ServiceBinder();
    private Activity mActivity = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance, the one already passed to the application
        // in onCreate.
        return serviceBinder;
    }

    public class ServiceBinder extends Binder implements ITraderService {

        public void onReLogin() {
            TraderService.this.onReLogin();

        }

        @Override
        public Handler getHandler() {
            return TraderService.this.getHandler();
        }

        @Override
        public void setBindActivity(Activity activity) {
            TraderService.this.setBindActivity(activity);
        }

    }

    /**
     * Every message falls to the empty default branch, so messages sent to this handler are
     * consumed with no effect.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        TraderApplication.getTrader().onServer(serviceBinder);
        mThreadDisable = false;
        Thread mThread = new Thread(mRunnable);
        mThread.start();
        Log.v(TAG, " TraderService onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop checks this only at the top of its next pass, so the thread can outlive the
        // service by up to one heartbeat interval of 10 seconds.
        mThreadDisable = true;
        Log.v(TAG, " TraderService on destroy ");
    }

    public synchronized void onReLogin() {
        // Only the APP_NORMAL to APP_PENDING_RELOGIN transition opens the screen, so later calls
        // while the state is pending do nothing. Because the method is synchronized, two threads
        // cannot both pass this check.
        if (AppControl.getAppState() == AppControl.APP_NORMAL) {
            AppControl.setAppState(AppControl.APP_PENDING_RELOGIN);
            if (mActivity != null) {
                Intent it = new Intent(mActivity, AlertReLoginActivity.class);
                mActivity.startActivity(it);
                // Finish other window,finish by self.
                mActivity.finish();
            } else {
                Log.d(TAG, " mActivity != null onReLogin.....");
                Intent it = new Intent(this, AlertReLoginActivity.class);
                // Starting an activity from a service context needs NEW_TASK; CLEAR_TASK, which
                // works only together with it, first removes the task's other activities.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                Log.d(TAG, "NEW_TASK onReLogin.....");
            }
        }
    }

    protected Runnable mRunnable = new Runnable() {
        public void run() {
            while (!mThreadDisable) {
                try {
                    // This will be send after 10 sec.
                    Thread.sleep(TraderPreferences.NORMAL_HEARTBEAT_TIMEOUT);
                    TraderApplication.getTrader().onHeartbeat();
                    Log.i("TraderService", "onHeartbeat() finish");
                } catch (Exception e) {
                    TraderLog.e("TraderService", " HeartBeatTime Exception ", e);
                    // A failed sleep or heartbeat leads to a recovery attempt. If recovery is not
                    // under way, the loop breaks and the thread ends, and no heartbeat runs again
                    // until onCreate starts a new thread.
                    boolean isRecovering = TraderApplication.getTrader()
                            .recoverConnection();
                    if (isRecovering) {
                        TraderLog.w("HeartbeatRequest",
                                "threadQuotationSeverDataReceived Recovering ! getAppState = "
                                        + AppControl.getAppState());
                    } else {
                        TraderLog.w("HeartbeatRequest", "Not Recover, break! getAppState = "
                                + AppControl.getAppState());
                        break;
                    }
                }
            }
        }
    };

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void setBindActivity(Activity activity) {
        mActivity = activity;
    }
}
