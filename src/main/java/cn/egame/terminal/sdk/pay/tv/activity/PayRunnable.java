/*
 * Wraps the call to EgameAidouPaidActivity.requestAidouOrder in runOnUiThread. Whatever thread
 * runs this object, the order request itself therefore always runs on the main thread.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

/**
 * Started on a new thread by each press of the ensure key. The order request touches the screen
 * and may start another one, so it is handed to the main thread, where it runs after the click
 * that started it has been handled.
 */
final class PayRunnable implements Runnable {
    private EgameAidouPaidActivity activity;

    PayRunnable(EgameAidouPaidActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.requestAidouOrder();
            }
        });
    }
}
