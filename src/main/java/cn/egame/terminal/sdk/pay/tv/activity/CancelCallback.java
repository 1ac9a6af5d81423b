/*
 * Maps the cancel reply to one of two screen callbacks. Only code 0 with values[0] exactly "true"
 * confirms payment; a failed request, no values or any other text counts as not completed.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;

import java.util.ArrayList;

/**
 * Handles the reply to the cancel posted by Back (task 22): values[0] "true" means the transaction
 * had been charged after all.
 */
final class CancelCallback implements ResultCallback {
    private EgameAidouPaidActivity activity;

    CancelCallback(EgameAidouPaidActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0 && values != null && values.length > 0 && "true".equals(values[0])) {
            activity.onPayConfirmed();
        } else {
            activity.onPayNotCompleted();
        }
    }
}
