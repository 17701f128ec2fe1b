/*
 * Sleeps on an AsyncTask background thread for params[0] milliseconds, then hands the outcome to a
 * DelayListener on the UI thread.
 */
package com.beltabex.bookplayer.task;

import android.os.AsyncTask;

public class DelayTask extends AsyncTask<Integer, Void, Boolean> {

    private DelayListener listener;

    public DelayTask(DelayListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Integer... params) {
        return sleep(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * Returns false if interrupted and true otherwise. It needs at least one argument and can also
     * be called directly to block the caller.
     */
    public Boolean sleep(Integer... time) {
        try {
            Thread.sleep(time[0]);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    protected void deliverResult(Boolean result) {
        listener.onDelayFinished(result);
    }
}
