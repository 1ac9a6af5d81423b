/*
 * Tells EgameCompletePersonDataActivity how setting the password went. A code of 0 with at least
 * one item stores the first item as the activity's account and then calls its success step. Any
 * other reply goes to the static failure step, which takes the activity as its argument.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.model.AccountInfo;

import java.util.ArrayList;

/**
 * Handles the reply to setting the password (task 5): code 0 brings the account, now with status
 * 2. Nothing on the screen reads the user's status after this step, so only the account is kept.
 */
final class PasswordCallback implements ResultCallback {
    private EgameCompletePersonDataActivity activity;

    PasswordCallback(EgameCompletePersonDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0 && items != null && !items.isEmpty()) {
            // The cast expects the first item to be an AccountInfo; any other type throws
            // ClassCastException here.
            activity.accountInfo = (AccountInfo) items.get(0);
            activity.onPasswordSetSuccess();
        } else {
            EgameCompletePersonDataActivity.onPasswordSetFailed(activity);
        }
    }
}
