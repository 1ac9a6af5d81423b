/*
 * Handles the server's answer to a resend-code request from SmsPayDialog. A zero code restarts the
 * countdown, -1 shows a toast, and any other code is only logged.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

final class CodeSendCallback implements ResultCallback {
    private SmsPayDialog dialog;

    CodeSendCallback(SmsPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0) {
            Logger.lazy("\u53d1\u9001\u9a8c\u8bc1\u7801\u6210\u529f");
            // The fresh listener sets resendState back to counting on its first tick, which blocks
            // further resends until the countdown finishes.
            this.dialog.countdown.start(new CountdownListener(this.dialog, this.dialog.phoneNumber), this.dialog.countdownSeconds);
        } else if (code == -1) {
            ToastUtil.show(this.dialog.context, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        } else {
            Logger.lazy("\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25");
        }
    }
}
