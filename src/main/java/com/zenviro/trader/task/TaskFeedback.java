package com.zenviro.trader.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;


/**
 * The wait indicator shown while a task runs: one per id, shown in the screen last given for
 * that id. start shows it with a message, cancel hides it, failed hides it and shows the failure
 * text (if any) briefly. Used on the UI thread.
 */
public class TaskFeedback {

    private static final SparseArray<TaskFeedback> mInstances = new SparseArray<TaskFeedback>();

    private final int mId;
    private final Context mContext;
    private ProgressDialog mDialog = null;

    private TaskFeedback(int id, Context context) {
        mId = id;
        mContext = context;
    }

    /**
     * The indicator with this id for the given screen. Asked for another screen, the indicator
     * shown in the former screen is hidden and a new one belongs to the new screen.
     */
    public static TaskFeedback getInstance(int id, Context context) {
        synchronized (mInstances) {
            TaskFeedback feedback = mInstances.get(id);
            if (feedback == null || feedback.mContext != context) {
                if (feedback != null) {
                    feedback.cancel();
                }
                feedback = new TaskFeedback(id, context);
                mInstances.put(id, feedback);
            }
            return feedback;
        }
    }

    public int getId() {
        return mId;
    }

    public void start(String message) {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage(message);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void cancel() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the window was already gone with its screen
                }
            }
            mDialog = null;
        }
    }

    public void failed(String message) {
        cancel();
        if (message != null && message.length() > 0) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
