package com.zenviro.trader.task;

/**
 * Base of the listeners that act before and after a task; progress reports are ignored unless
 * overridden.
 */
public abstract class BaseTaskListener implements TaskListener {

    public BaseTaskListener() {
    }

    @Override
    public abstract String getName();

    @Override
    public void onPreExecute(GenericTask task) {
    }

    @Override
    public void onProgressUpdate(GenericTask task, Object param) {
    }

    @Override
    public void onPostExecute(GenericTask task, TaskResult result) {
    }
}
