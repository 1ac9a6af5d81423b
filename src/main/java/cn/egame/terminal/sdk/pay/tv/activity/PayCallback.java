/*
 * Routes the payment reply to EgameAidouPaidActivity by the code alone: 0 calls its success step,
 * and any other code, the transport failure -1 included, calls its failure step. The items and
 * values are never read.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;

import java.util.ArrayList;

/**
 * Handles the reply to the Aidou payment (task 20): code 0 means the price was taken.
 */
final class PayCallback implements ResultCallback {
    private EgameAidouPaidActivity activity;

    PayCallback(EgameAidouPaidActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0) {
            activity.onPaySuccess();
        } else {
            activity.onPayFailed();
        }
    }
}
