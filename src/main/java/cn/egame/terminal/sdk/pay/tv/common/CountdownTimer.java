/*
 * Each start posts one Runnable that keeps its own count and reposts itself a second later until
 * it finishes. The step field always names the pending Runnable, so the next start can remove it;
 * step is null again once a countdown finishes.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down whole seconds on the main looper. The first tick comes one second after start, so a
 * caller shows the full count itself at start. Starting again drops the running countdown, whose
 * callback then hears nothing more.
 */
public class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable step;

    public void start(final CountdownCallback callback, final int seconds) {
        if (step != null) {
            handler.removeCallbacks(step);
        }
        step = new Runnable() {
            private int left = seconds;

            @Override
            public void run() {
                // For seconds 3: a tick of 2 after one second, a tick of 1 after two, and finish
                // after three. For seconds of 1, 0 or less, finish comes after one second with no
                // tick.
                left--;
                if (left > 0) {
                    callback.onTick(left);
                    handler.postDelayed(this, 1000);
                } else {
                    step = null;
                    callback.onFinish();
                }
            }
        };
        handler.postDelayed(step, 1000);
    }
}
