/*
 * Handles the server's answer to the code-payment request. The progress dialog is dismissed first.
 * Success saves the number and reports onSuccess, -1 shows a toast and leaves the dialog open, and
 * other codes report onFailure.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.preference.PreferenceManager;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;

import java.util.ArrayList;

final class PayResultCallback implements ResultCallback {
    private SmsPayDialog dialog;

    PayResultCallback(SmsPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        this.dialog.progressDialog.dismiss();
        if (code == 0) {
            // This is the key the SmsPayDialog constructor reads, so the next dialog opens with
            // this number already filled in.
            PreferenceManager.getDefaultSharedPreferences(this.dialog.context).edit().putString("sms_pay_num", this.dialog.phoneNumber).commit();
            this.dialog.payListener.onSuccess();
        } else if (code == -1) {
            ToastUtil.show(this.dialog.context, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        } else {
            this.dialog.payListener.onFailure("\u652f\u4ed8\u5931\u8d25");
        }
    }
}
