/*
 * Polls a ConditionCheck on an AsyncTask background thread until it holds or a time limit passes.
 * The result then goes to a WaitListener on the UI thread.
 */
package com.beltabex.bookplayer.task;

import android.os.AsyncTask;

public class WaitForConditionTask extends AsyncTask<Integer, Void, Boolean> {

    private WaitListener listener;
    private ConditionCheck condition;

    public WaitForConditionTask(WaitListener listener, ConditionCheck condition) {
        super();
        this.listener = listener;
        this.condition = condition;
    }

    @Override
    public Boolean doInBackground(Integer... params) {
        return waitUntil(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * params[0] sets the limit and params[1] the poll interval, both in milliseconds. waited only
     * grows by whole intervals, so (1000, 300) checks at 0, 300, 600, 900 and 1200 ms, one
     * interval past the limit.
     */
    public Boolean waitUntil(Integer... params) {
        int maxWait = 10 * 60 * 1000; // 10 minutes
        int interval = 100;
        if (params.length > 0) {
            maxWait = params[0];
        }
        if (params.length > 1) {
            interval = params[1];
        }

        boolean satisfied = condition.isSatisfied();
        int waited = 0;
        while (!satisfied && waited < maxWait) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return false;
            }
            satisfied = condition.isSatisfied();
            waited += interval;
        }
        return satisfied;
    }

    protected void deliverResult(Boolean result) {
        listener.onWaitFinished(result);
    }
}
