package com.zenviro.trader.task;

import android.os.AsyncTask;

/**
 * A task whose work (_doInBackground) runs off the UI thread; its listener hears of the start,
 * each progress report and the result on the UI thread. A cancelled task reports no result.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

    private TaskListener mListener = null;

    public GenericTask() {
    }

    public void setListener(TaskListener listener) {
        mListener = listener;
    }

    /**
     * The work itself, run on a background thread.
     */
    protected abstract TaskResult _doInBackground(TaskParams... params);

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            mListener.onPreExecute(this);
        }
    }

    @Override
    protected TaskResult doInBackground(TaskParams... params) {
        return _doInBackground(params);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (mListener != null) {
            mListener.onProgressUpdate(this, values != null && values.length > 0 ? values[0] : null);
        }
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onPostExecute(this, result);
        }
    }
}
