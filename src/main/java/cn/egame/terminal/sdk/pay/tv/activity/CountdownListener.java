/*
 * Updates the resend hint while the verification-code countdown runs. Each tick marks the static
 * resendState as counting and stores the seconds that SmsPayDialog.onClick quotes when it refuses
 * a resend. Finishing marks the state ready and rewrites the hint without a seconds value.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.text.Html;

import cn.egame.terminal.sdk.pay.tv.common.CountdownCallback;

final class CountdownListener implements CountdownCallback {
    private SmsPayDialog dialog;
    private String phone;

    CountdownListener(SmsPayDialog dialog, String phone) {
        this.dialog = dialog;
        this.phone = phone;
    }

    @Override
    public final void onFinish() {
        // resendState is static, so this state is shared by every SmsPayDialog instance.
        SmsPayDialog.resendState = SmsPayDialog.STATE_READY;
        String str = "<font color=#ffffff>" + "\u5df2\u5411\u624b\u673a</font>" + "<font color=#5dbd00>" + SmsPayDialog.maskPhone(this.phone) + "</font>" + "<font color=#ffffff>" + "\u53d1\u9001\u77ed\u4fe1\u9a8c\u8bc1\u7801\uff0c</font>" + "<font color=#ffffff>" + "\u73b0\u5728\u53ef\u4ee5\u70b9\u51fb\u3010\u91cd\u53d1\u9a8c\u8bc1\u7801\u3011</font>";
        this.dialog.phoneText.setText(Html.fromHtml(str));
        this.dialog.ensureButton.setFocusable(true);
    }

    @Override
    public final void onTick(int seconds) {
        SmsPayDialog.resendState = SmsPayDialog.STATE_COUNTING;
        this.dialog.remainingSeconds = seconds;
        this.dialog.showResendHint(seconds);
    }
}
