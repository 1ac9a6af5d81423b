/*
 * Opens the Aidou transaction only when every check passes: code 0, at least two values, a
 * non-empty first value and a second value equal to the string "0". The id then goes to the
 * success step. A reply of code 0 with one value, or with an Integer 0 in values[1], takes the
 * failure step.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.text.TextUtils;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;

import java.util.ArrayList;

/**
 * Handles the reply to the Aidou transaction request (task 18): values[0] is the transaction id,
 * values[1] the result code, "0" when the transaction was opened.
 */
final class TransactionCallback implements ResultCallback {
    private EgameAidouPaidActivity activity;

    TransactionCallback(EgameAidouPaidActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0 && values != null && values.length > 1 && !TextUtils.isEmpty((String) values[0])
                && "0".equals(values[1])) {
            activity.onTransactionSuccess((String) values[0]);
        } else {
            activity.onTransactionFailed();
        }
    }
}
