/*
 * Runs the polling loop on an AsyncTask worker. The URL is built once, each turn calls
 * fetchValues, and the loop stops on a final state, at the deadline or when a sleep is
 * interrupted. onPostExecute then maps the last values to exactly one listener call. fetchValues
 * and pause are public static and need no task instance.
 */
package cn.egame.terminal.sdk.pay.tv.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

/**
 * Polls the Alipay authorisation state of a user on this box (type 54) once a second until an
 * account is authorised, the authorisation is refused or ten minutes pass, and tells the listener
 * on the main thread. A cancelled task stops at its next turn and tells nobody; a failed request
 * just waits for the next turn.
 */
public final class PayCheckTask extends AsyncTask<Void, Void, String[]> {

  public static final long POLL_INTERVAL_MS = 1000L;
  public static final long TIMEOUT_MS = 10 * 60 * 1000L;

  private final Context context;
  private final PayEventListener listener;
  private final String userId;

  public PayCheckTask(Activity activity, PayEventListener listener, String userId) {
    this.context = activity.getApplicationContext();
    this.listener = listener;
    this.userId = userId;
  }

  /** Returns the last state read: values[0] the account, values[1] the auth state. */
  @Override
  protected String[] doInBackground(Void... params) {
    // Built once before the loop, so every poll sends the same user and machine code.
    String url = OrderParamsBuilder.buildAuthStateParams(context, userId,
        SignUtil.getMachineCode(context));
    // elapsedRealtime does not follow wall-clock changes, so setting the clock can't shorten or
    // stretch the ten minutes.
    long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
    String[] values = null;
    while (!isCancelled()) {
      values = fetchValues(context, url, 54);
      // Only states 1 and 2 end the loop; any other state, or a failed poll (null), polls again.
      if (values != null && ("1".equals(values[1]) || "2".equals(values[1]))) {
        return values;
      }
      // The deadline is checked only after a poll, so the last poll can land up to one interval,
      // plus request time, past ten minutes.
      if (SystemClock.elapsedRealtime() >= deadline || !pause(POLL_INTERVAL_MS)) {
        break;
      }
    }
    // After a timeout or interruption this holds the last poll's values, which may be null or a
    // non-final state; onPostExecute reports either as a timeout.
    return values;
  }

  @Override
  protected void onPostExecute(String[] values) {
    if (values != null && "1".equals(values[1])) {
      listener.onAuthSuccess(values[0]);
    } else if (values != null && "2".equals(values[1])) {
      listener.onAuthFailed();
    } else {
      listener.onAuthTimeout();
    }
  }

  /** Sleeps between two polls; false when the sleep was interrupted (the task is cancelled). */
  public static boolean pause(long millis) {
    try {
      Thread.sleep(millis);
      return true;
    } catch (InterruptedException e) {
      // Catching the exception cleared the interrupt flag; setting it again lets code further up
      // still see it.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * GETs url on the calling thread and parses the reply as TubeTask does for that type. Returns
   * its values, or null on a transport failure, a non-2xx answer, bad JSON or a nonzero code.
   */
  public static String[] fetchValues(Context context, String url, int type) {
    try {
      TubeResult result = (TubeResult) new TubeTask(context, null, type, -1, false)
          .doInBackground(BalanceQueryTask.read(url, null));
      // A nonzero code counts as a failed poll and gives null, so the loop simply tries again.
      return result.code == 0 ? result.values : null;
    } catch (Exception e) {
      Logger.d("PayCheckTask", "type " + type + " poll failed: " + e);
      return null;
    }
  }

}
