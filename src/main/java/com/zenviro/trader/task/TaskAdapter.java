package com.zenviro.trader.task;

/**
 * A TaskListener that ignores every call it is not given an override for.
 */
public abstract class TaskAdapter implements TaskListener {

    public TaskAdapter() {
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
