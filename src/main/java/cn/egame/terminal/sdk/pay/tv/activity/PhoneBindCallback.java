/*
 * On a code of 0, copies the number held in the activity's phone field into its userInfo and then
 * calls the success step. Any other code calls the failure step and leaves userInfo's phone as it
 * was. userInfo must already be set before this reply arrives.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;

import java.util.ArrayList;

/**
 * Handles the reply to the phone binding (task 19): code 0 means the number is stored.
 */
final class PhoneBindCallback implements ResultCallback {
    private EgameCompletePersonDataActivity activity;

    PhoneBindCallback(EgameCompletePersonDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0) {
            activity.userInfo.setPhone(activity.phone);
            activity.onPhoneCompleteSuccess();
        } else {
            activity.onPhoneCompleteFailed();
        }
    }
}
