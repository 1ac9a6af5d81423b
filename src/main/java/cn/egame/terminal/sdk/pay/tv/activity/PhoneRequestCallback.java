/*
 * Handles the server's answer to the phone-number request and, on success, switches SmsPayDialog
 * from phone entry to code entry. Success stores the returned session id, relabels the keypad,
 * title and field, and starts the resend countdown. The codes -105 and -1 and any other failure
 * each show a different toast and leave the dialog on the phone step.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.EgamePayViewCore;
import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ClientEnv;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

final class PhoneRequestCallback implements ResultCallback {
    private SmsPayDialog dialog;

    PhoneRequestCallback(SmsPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        // Dismissed before the branch, so every outcome closes the spinner.
        this.dialog.progressDialog.dismiss();
        if (code == 0) {
            // values[0] is taken to be the session id string. It is used later when signing the
            // payment and resend requests.
            EgamePayViewCore.smsSessionId = (String) values[0];
            Logger.lazy("come here initCodeView");
            ClientEnv.logEvent(this.dialog.context, "g_smspay_code", ClientEnv.getEventLabel(this.dialog.context), "\u77ed\u4fe1\u652f\u4ed8\u9a8c\u8bc1\u7801\u754c\u9762");
            this.dialog.setupKeypad();
            // Step 1 makes onClick treat the sure key as payment submission and the digit keys as
            // code input.
            this.dialog.inputStep = 1;
            ((TextView) this.dialog.findViewById(SignUtil.getResId(this.dialog.context, "custome_input_title", 0))).setText("\u8f93\u5165\u9a8c\u8bc1\u7801");
            ((TextView) this.dialog.findViewById(SignUtil.getResId(this.dialog.context, "pw_keybord_key_sure", 0))).setText("\u786e\u8ba4\u652f\u4ed8");
            this.dialog.ensureButton.setText("\u91cd\u53d1\u9a8c\u8bc1\u7801");
            ((TextView) this.dialog.infoLayout.findViewById(SignUtil.getResId(this.dialog.context, "text_verify_code", 0))).setText("\u9a8c\u8bc1\u7801:");
            this.dialog.inputField.setHint("\u8bf7\u8f93\u5165\u77ed\u4fe1\u9a8c\u8bc1\u7801");
            // Clears the phone number so the code digits start in an empty field.
            this.dialog.inputField.setText("");
            // The filter admits seven characters, while onClick stops appending digits once the
            // field holds six.
            this.dialog.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
            this.dialog.phoneText.setVisibility(View.VISIBLE);
            this.dialog.infoText.setVisibility(View.GONE);
            // Shows DEFAULT_COUNTDOWN as the starting value, which matches countdownSeconds as set
            // by the constructor.
            this.dialog.showResendHint(SmsPayDialog.DEFAULT_COUNTDOWN);
            this.dialog.countdown.start(new CountdownListener(this.dialog, this.dialog.phoneNumber), this.dialog.countdownSeconds);
        } else if (code == -105) {
            ToastUtil.show(this.dialog.context, "\u6682\u65f6\u53ea\u652f\u6301\u7535\u4fe1\u624b\u673a\u53f7\u652f\u4ed8");
        } else if (code == -1) {
            ToastUtil.show(this.dialog.context, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        } else {
            ToastUtil.show(this.dialog.context, "\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25");
        }
    }
}
