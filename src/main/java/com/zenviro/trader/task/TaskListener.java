package com.zenviro.trader.task;

/**
 * Told of a GenericTask's progress; every call comes on the UI thread.
 */
public interface TaskListener {

    String getName();

    void onPreExecute(GenericTask task);

    void onProgressUpdate(GenericTask task, Object param);

    void onPostExecute(GenericTask task, TaskResult result);
}
