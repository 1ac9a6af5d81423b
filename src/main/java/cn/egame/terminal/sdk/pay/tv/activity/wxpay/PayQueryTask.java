/*
 * Polls the order state for one correlator on AsyncTask's background thread. The URL is built
 * once, and each turn fetches type 73 through PayCheckTask, stopping early on "1" or "-1".
 * onPostExecute maps the last state read to exactly one PayResultCallback method. Any other state
 * counts as a timeout.
 */
package cn.egame.terminal.sdk.pay.tv.activity.wxpay;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.task.PayCheckTask;

/**
 * Polls one order's state (type 73, is_payed) once a second until it is paid, it failed or ten
 * minutes pass, and tells the callback on the main thread. A cancelled task stops at its next
 * turn and tells nobody; a failed request just waits for the next turn.
 */
public final class PayQueryTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final PayResultCallback callback;
    private final String correlator;

    public PayQueryTask(Context context, PayResultCallback callback, String correlator) {
        // The requests use the application context; the callback is still held as given, which is
        // the activity itself on the Alipay screen.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.correlator = correlator;
    }

    /** Returns the last is_payed read, or null when none was read. */
    @Override
    protected String doInBackground(Void... params) {
        String url = OrderParamsBuilder.buildOrderStateParams(context, correlator);
        // elapsedRealtime is monotonic, so changing the wall clock during the wait neither
        // shortens nor stretches the deadline.
        long deadline = SystemClock.elapsedRealtime() + PayCheckTask.TIMEOUT_MS;
        String state = null;
        while (!isCancelled()) {
            String[] values = PayCheckTask.fetchValues(context, url, 73);
            // A null array leaves state null, so a fetch that fails on the last turn ends as a
            // timeout, even if an earlier turn read some other value.
            state = values == null ? null : values[0];
            if ("1".equals(state) || "-1".equals(state)) {
                return state;
            }
            // The deadline is checked only after a fetch, so at least one request is always made.
            // A false from pause also ends the loop.
            if (SystemClock.elapsedRealtime() >= deadline
                    || !PayCheckTask.pause(PayCheckTask.POLL_INTERVAL_MS)) {
                break;
            }
        }
        return state;
    }

    @Override
    protected void onPostExecute(String state) {
        if ("1".equals(state)) {
            callback.onPaySuccess();
        } else if ("-1".equals(state)) {
            callback.onPayFailed();
        } else {
            callback.onPayTimeout();
        }
    }
}
