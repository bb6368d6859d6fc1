package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities, so that all of them can be closed at once, and one control object
 * that a screen hands to the next one.
 */
public class ActivityControl {

    private final List<Activity> mActivities = new ArrayList<Activity>();
    private Object mControlObject = null;

    public ActivityControl() {
    }

    public void addActivity(Activity activity) {
        synchronized (mActivities) {
            if (!mActivities.contains(activity)) {
                mActivities.add(activity);
            }
        }
    }

    public void removeActivity(Activity activity) {
        synchronized (mActivities) {
            mActivities.remove(activity);
        }
    }

    /**
     * Finishes every tracked activity and forgets them.
     */
    public void finish() {
        List<Activity> activities;
        synchronized (mActivities) {
            activities = new ArrayList<Activity>(mActivities);
            mActivities.clear();
        }
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void setControlObject(Object controlObject) {
        mControlObject = controlObject;
    }

    public Object getCObject() {
        return mControlObject;
    }

    /**
     * Starts the activity class cls (resolved in packageContext) from the context from. A context
     * that is not an activity starts it in a new task.
     */
    public void startAct(Context from, Context packageContext, Class<?> cls) {
        Intent intent = new Intent(packageContext, cls);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }
}
