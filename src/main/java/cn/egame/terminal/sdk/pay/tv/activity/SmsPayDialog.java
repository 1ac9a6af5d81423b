/*
 * Runs a two-step SMS payment dialog driven by an on-screen keypad. The user enters a phone
 * number, the server sends a verification code, and the user enters that code to pay. inputStep
 * selects the step (0 for phone, 1 for code) and decides how onClick treats the sure, ensure and
 * digit keys. Each request is signed and sent through HttpSender. PhoneRequestCallback,
 * PayResultCallback or CodeSendCallback answers it, and each reads and changes this dialog's
 * package-visible fields. The static resendState, set by CountdownListener, decides whether a
 * resend is allowed.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.EgamePayViewCore;
import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.callback.PayListener;
import cn.egame.terminal.sdk.pay.tv.common.ClientEnv;
import cn.egame.terminal.sdk.pay.tv.common.CountdownTimer;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SmsPayDialog
extends Dialog
implements View.OnClickListener {
    /**
     * Countdown length handed to the timer, and the first seconds value shown in the resend hint.
     */
    static int DEFAULT_COUNTDOWN = 90;
    /**
     * Shared by all instances. It starts at 0, which is neither STATE_COUNTING nor STATE_READY,
     * and onClick allows a resend for any value other than STATE_COUNTING.
     */
    static int resendState = 0;
    static int STATE_COUNTING = 500;
    static int STATE_READY = 501;
    TextView ensureButton;
    TextView phoneText;
    TextView infoText;
    RelativeLayout infoLayout;
    /**
     * Recreated on each sure-key submission; the request callbacks, or the catch blocks in
     * onClick, dismiss the latest one.
     */
    ProgressDialog progressDialog;
    /**
     * Last value from CountdownListener.onTick, quoted in the toast when a resend is refused.
     */
    int remainingSeconds;
    EditText inputField;
    /**
     * One timer per dialog; PhoneRequestCallback and CodeSendCallback each start it with a new
     * CountdownListener.
     */
    CountdownTimer countdown = new CountdownTimer();
    private StroageManager storage;
    private String infoHtml;
    Context context;
    private String appName;
    private String money;
    /**
     * Bare digits without separator spaces. It is prefilled from preferences and replaced when the
     * phone step is submitted.
     */
    String phoneNumber;
    /**
     * 0 while the phone number is entered, 1 while the code is entered; PhoneRequestCallback moves
     * it to 1.
     */
    int inputStep;
    /**
     * Set once to DEFAULT_COUNTDOWN and passed as the length each time the countdown starts.
     */
    int countdownSeconds;
    /**
     * Gets onSuccess or onFailure from the payment step; the phone step reports problems only
     * through toasts.
     */
    PayListener payListener;

    public SmsPayDialog(Context context, String infoHtml, PayListener payListener) {
        // The theme is looked up by name at run time in the host package's resources.
        super(context, context.getResources().getIdentifier("egame_Transparent", "style", context.getPackageName()));
        Logger.lazy("start sms pay");
        this.storage = StroageManager.ShareInstance();
        this.infoHtml = infoHtml;
        this.context = context;
        this.appName = this.storage.feeInfo.appName;
        this.money = String.valueOf(this.storage.feePoint.toolsMoney);
        // Empty when no number has been saved; PayResultCallback stores the number after a
        // successful payment.
        this.phoneNumber = PreferenceManager.getDefaultSharedPreferences(this.context).getString("sms_pay_num", "");
        this.inputStep = 0;
        this.countdownSeconds = DEFAULT_COUNTDOWN;
        this.payListener = payListener;
    }

    /**
     * Keeps the first three characters and everything from index 7 on, masking the four in
     * between, so 12345678901 becomes 123****8901. The input needs at least seven characters, or
     * substring throws.
     */
    static String maskPhone(String phone) {
        String maskstr1 = phone.substring(0, 3);
        String maskstr2 = phone.substring(7, phone.length());
        return maskstr1 + "****" + maskstr2;
    }

    /**
     * The seconds value sits in red between the masked number and the rest of the text;
     * CountdownListener.onTick calls this with each remaining count.
     */
    final void showResendHint(int seconds) {
        String html = "<font color=#ffffff>\u5df2\u5411\u624b\u673a</font><font color=#5dbd00>" + SmsPayDialog.maskPhone(this.phoneNumber) + "</font>" + "<font color=#ffffff>" + "\u53d1\u9001\u77ed\u4fe1\u9a8c\u8bc1\u7801\uff0c</font>" + "<font color=#ee2200>" + seconds + "S</font>" + "<font color=#ffffff>" + "\u540e\u53ef\u4ee5\u70b9\u51fb\u3010\u91cd\u53d1\u9a8c\u8bc1\u7801\u3011</font>";
        this.phoneText.setText(Html.fromHtml(html));
    }

    /**
     * Called from onCreate and again by PhoneRequestCallback when the step changes.
     * setOnClickListener replaces any earlier listener, so repeating it does not stack handlers.
     * Focus starts on key_1.
     */
    final void setupKeypad() {
        this.findViewById(SignUtil.getResId(this.context, "key_0", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_1", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_2", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_3", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_4", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_5", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_6", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_7", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_8", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_9", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_next", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_up", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_ensure", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_remove", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_back", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_sure", 0)).setFocusable(true);
        this.findViewById(SignUtil.getResId(this.context, "key_1", 0)).requestFocus();
        this.findViewById(SignUtil.getResId(this.context, "key_0", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_1", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_2", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_3", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_4", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_5", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_6", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_7", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_8", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_9", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_next", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_up", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "key_ensure", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_remove", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_back", 0)).setOnClickListener(this);
        this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_sure", 0)).setOnClickListener(this);
        this.ensureButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // Resource ids are resolved by name on each click, and the key is identified by comparing
        // against them.
        int viewId = view.getId();
        // The next and up keys are focusable from setupKeypad, but their clicks do nothing here.
        if ((viewId == SignUtil.getResId(this.context, "pw_keybord_key_next", 0)) || (viewId == SignUtil.getResId(this.context, "pw_keybord_key_up", 0))) {
            return;
        }
        if (viewId == SignUtil.getResId(this.context, "pw_keybord_key_sure", 0)) {
            String code;
            if (this.inputStep == 1) {
                // An empty code is refused with a toast before any progress dialog or request.
                if (TextUtils.isEmpty(this.inputField.getText())) {
                    ToastUtil.show(this.context, "\u8bf7\u8f93\u5165\u77ed\u4fe1\u9a8c\u8bc1\u7801");
                    return;
                }
                ClientEnv.logEvent(this.context, "g_smspay_code_pay", ClientEnv.getEventLabel(this.context), "\u77ed\u4fe1\u652f\u4ed8\u9a8c\u8bc1\u7801\u754c\u9762");
                // Not cancelable. PayResultCallback dismisses it, or the catch below when the
                // request can't be sent.
                this.progressDialog = ProgressDialog.show(this.context, null, "\u6b63\u5728\u652f\u4ed8\uff0c\u8bf7\u7a0d\u5019...", true, false);
                Logger.lazy("\u68c0\u67e5\u662f\u5426\u662f\u6210\u529f");
                // The code is sent as typed; the digit handling below limits it to six characters.
                code = this.inputField.getText().toString();
                try {
                    String cpCode = this.storage.feeInfo.cpCode;
                    String appId = String.valueOf(this.storage.feeInfo.appId);
                    String userId = String.valueOf(this.storage.userInfoBean.getId());
                    String deviceId = SignUtil.getDeviceId(this.context);
                    String toolsFlag = "" + this.storage.feePoint.toolsFlag;
                    String toolsMoney = String.valueOf(this.storage.feePoint.toolsMoney);
                    String clientCode = "10000001";
                    Date date = new Date();
                    // A fourteen-digit local time stamp that goes into both the signature and the
                    // parameters.
                    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                    String channelTv = StroageManager.ShareInstance().getChannelTv(this.context);
                    String smsSessionId = EgamePayViewCore.smsSessionId;
                    // The signed string joins userId, deviceId, appId, timestamp, session id, code
                    // and client code in this order with no separators. Changing the order or any
                    // field changes the signature.
                    String sign = SignUtil.digest(SignUtil.sign(new StringBuilder().append(userId).append(deviceId).append(appId).append(timestamp).append(smsSessionId).append(code).append(clientCode).toString(), "YOUR_SIGN_KEY"));
                    String params = OrderParamsBuilder.buildSmsPayParams(this.context, cpCode, appId, toolsFlag, clientCode, sign, this.storage.correlator, userId, deviceId, channelTv, toolsMoney, timestamp, smsSessionId, code);
                    HttpSender.send(this.context, params, new TubeTask(this.context, new PayResultCallback(this), 66, -1, false));
                }
                catch(Exception e) {
                    // Any failure while building or sending ends the attempt with onFailure,
                    // unlike the phone step, which only shows a toast.
                    Logger.erro(e);
                    this.progressDialog.dismiss();
                    this.payListener.onFailure("\u652f\u4ed8\u5931\u8d25");
                }
            }
            else if (this.inputStep == 0) {
                if (TextUtils.isEmpty(this.inputField.getText())) {
                    ToastUtil.show(this.context, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
                    return;
                }
                // the entered text holds two separator spaces besides the digits
                if(this.inputField.length()-2 < 11){
                	ToastUtil.show(this.context, "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef");
                    return;                	
                }
                // Strips the separators so the stored number, the signature and maskPhone all use
                // the bare digits.
                this.phoneNumber = this.inputField.getText().toString().replaceAll(" ", "");
                ClientEnv.logEvent(this.context, "g_smspay_phone_pay", ClientEnv.getEventLabel(this.context), "\u77ed\u4fe1\u652f\u4ed8\u624b\u673a\u53f7\u754c\u9762");
                // Not cancelable. PhoneRequestCallback dismisses it whatever the result, or the
                // catch below when the request can't be sent.
                this.progressDialog = ProgressDialog.show(this.context, null, "\u6b63\u5728\u6821\u9a8c\u624b\u673a\u53f7\uff0c\u8bf7\u7a0d\u5019...", true, false);
                try {
                    String cpCode = this.storage.feeInfo.cpCode;
                    String appId = String.valueOf(this.storage.feeInfo.appId);
                    String userId = String.valueOf(this.storage.userInfoBean.getId());
                    String deviceId = SignUtil.getDeviceId(this.context);
                    String toolsFlag = "" + this.storage.feePoint.toolsFlag;
                    String toolsMoney = String.valueOf(this.storage.feePoint.toolsMoney);
                    String phone = this.phoneNumber;
                    String clientCode = "10000001";
                    Date date = new Date();
                    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                    String channelTv = StroageManager.ShareInstance().getChannelTv(this.context);
                    // Same scheme as the payment signature, with the phone number in place of the
                    // session id and code.
                    String sign = SignUtil.digest(SignUtil.sign(new StringBuilder().append(userId).append(deviceId).append(appId).append(timestamp).append(phone).append(clientCode).toString(), "YOUR_SIGN_KEY"));
                    String params = OrderParamsBuilder.buildSmsCodeParams(this.context, cpCode, appId, toolsFlag, clientCode, sign, this.storage.correlator, userId, deviceId, channelTv, toolsMoney, timestamp, phone);
                    // PhoneRequestCallback handles the answer and moves the dialog to step 1 on
                    // success.
                    HttpSender.send(this.context, params, new TubeTask(this.context, new PhoneRequestCallback(this), 65, -1, false));
                }
                catch(Exception e) {
                    Logger.erro(e);
                    this.progressDialog.dismiss();
                    // The dialog stays on the phone step, so the user can press the sure key
                    // again.
                    ToastUtil.show(this.context, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
                Logger.lazy("\u68c0\u67e5\u662f\u5426\u662f\u6210\u529f");
            }
        }
        else {
            if(viewId == SignUtil.getResId(this.context, "pw_keybord_key_remove", 0)) {
                // True whenever the field is not empty. It removes one character, which in the
                // phone step may be a separator space.
                if(this.inputField.length() - 1 >= 0) {
                    String text = this.inputField.getText().toString();
                    text = text.substring(0, text.length() - 1);
                    this.inputField.setText(text);
                }
                return;
            }
            if(viewId == SignUtil.getResId(this.context, "pw_keybord_key_back", 0)) {
                this.dismiss();
                return;
            }
            // The ensure key resends the code in step 1 and clears the whole field in step 0.
            if(viewId == SignUtil.getResId(this.context, "key_ensure", 0)) {
                if(this.inputStep == 1) {
                    // Resends stay blocked until CountdownListener.onFinish sets STATE_READY.
                    if(SmsPayDialog.resendState == SmsPayDialog.STATE_COUNTING) {
                        ToastUtil.show(this.context, this.remainingSeconds + " s\u540e\u624d\u53ef\u4ee5\u91cd\u65b0\u53d1\u9001\u54e6");
                    }
                    else {
                        ClientEnv.logEvent(this.context, "g_smspay_code_resend", ClientEnv.getEventLabel(this.context), "\u77ed\u4fe1\u652f\u4ed8\u9a8c\u8bc1\u7801\u754c\u9762");
                        // Without a session id from PhoneRequestCallback nothing is sent and no
                        // message appears.
                        if(!TextUtils.isEmpty(EgamePayViewCore.smsSessionId)) {
                            try {
                                Date date = new Date();
                                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                                // The resend signature covers only the timestamp, session id and
                                // client code, in that order.
                                String sign = SignUtil.digest(SignUtil.sign(timestamp + EgamePayViewCore.smsSessionId + "10000001", "YOUR_SIGN_KEY"));
                                String params = OrderParamsBuilder.buildResendCodeParams(this.context, "10000001", sign, timestamp, EgamePayViewCore.smsSessionId);
                                // On success CodeSendCallback restarts the countdown, which blocks
                                // the key again.
                                HttpSender.send(this.context, params, new TubeTask(this.context, new CodeSendCallback(this), 67, -1, false));
                            }
                            catch(Exception e) {
                                Logger.lazy("\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25");
                                Logger.erro(e);
                            }
                        }
                    }
                }
                else if(this.inputStep == 0) {
                    this.inputField.setText("");
                }
                return;
            }
            // Any other key is a digit key whose tag is appended to the text.
            if(this.inputStep == 1) {
                Logger.lazy("type SMS_FEE_CODE");
                // Appends only while the field holds at most five characters, so the code stops at
                // six.
                if(this.inputField.length() <= 5) {
                    String text = this.inputField.getText().toString() + view.getTag();
                    this.inputField.setText(text);
                }
            }
            else if(this.inputStep == 0) {
                Logger.lazy("type SMS_FEE_PHONE");
                // Stops at 13 characters: 11 digits plus two spaces.
                if (this.inputField.length() < 13) {
                    String text = this.inputField.getText().toString();
                    // group the phone number as 3-4-4 digits
                    if(this.inputField.length() == 3) {
                        text = text + " ";
                    }
                    else if(this.inputField.length() == 8) {
                        text = text + " ";
                    }

                    String newText = text + view.getTag();
                    this.inputField.setText(newText);
                }
            }
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Builds the phone step. The views the callbacks use (ensureButton, phoneText, infoText,
        // infoLayout, inputField) are assigned here, and the callbacks rely on them being set.
        super.onCreate(savedInstanceState);
        this.storage = StroageManager.ShareInstance();
        this.setContentView(SignUtil.getResId(this.context, "egame_sdk_tv_custome_input_layout", 2));
        this.findViewById(this.context.getResources().getIdentifier("egame_ll_input", "id", this.context.getPackageName()));
        this.ensureButton = (TextView)this.findViewById(this.context.getResources().getIdentifier("key_ensure", "id", this.context.getPackageName()));
        this.ensureButton.setBackgroundDrawable(this.context.getResources().getDrawable(SignUtil.getResId(this.context, "egame_sdk_tv_key_0_background_selector", 4)));
        this.ensureButton.setOnClickListener(this);
        TextView gameNameTV = (TextView)this.findViewById(SignUtil.getResId(this.context, "egame_yeepay_gamename", 0));
        TextView priceTV = (TextView)this.findViewById(SignUtil.getResId(this.context, "egame_yeepay_price", 0));
        String gameName = "" + this.appName;
        gameNameTV.setText(gameName);
        String moneyStr = this.money + "\u5143";
        priceTV.setText(moneyStr);
        // The info panel is inflated on its own and added into egame_ll_input at full size,
        // top-aligned. Its text_phone and text_info views carry the resend hint and the payment
        // info.
        this.infoLayout = (RelativeLayout)LayoutInflater.from(this.context).inflate(SignUtil.getResId(this.context, "egame_sdk_tv_smspay_info_layout", 2), null);
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        infoLayoutParams.gravity = Gravity.TOP;
        ((LinearLayout)this.findViewById(SignUtil.getResId(this.context, "egame_ll_input", 0))).addView(this.infoLayout, infoLayoutParams);
        this.phoneText = (TextView)this.infoLayout.findViewById(SignUtil.getResId(this.context, "text_phone", 0));
        this.infoText = (TextView)this.infoLayout.findViewById(SignUtil.getResId(this.context, "text_info", 0));
        this.inputField = (EditText)this.findViewById(this.context.getResources().getIdentifier("edit_verify_code", "id", this.context.getPackageName()));
        ClientEnv.logEvent(this.context, "g_smspay_phone", ClientEnv.getEventLabel(this.context), "\u77ed\u4fe1\u652f\u4ed8\u624b\u673a\u53f7\u754c\u9762");
        this.setupKeypad();
        this.inputStep = 0;
        Logger.lazy("come here initPhoneView");
        ((TextView)this.findViewById(SignUtil.getResId(this.context, "custome_input_title", 0))).setText("\u8f93\u5165\u624b\u673a\u53f7");
        ((TextView)this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_sure", 0))).setText("\u7acb\u5373\u652f\u4ed8");
        this.ensureButton.setText("\u5168\u90e8\u6e05\u9664");
        ((TextView)this.infoLayout.findViewById(SignUtil.getResId(this.context, "text_verify_code", 0))).setText("\u624b\u673a\u53f7:");
        this.inputField.setHint("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
        // Fifteen is looser than the 13 characters the keypad handling allows.
        this.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // A saved number is regrouped 3-4-4 like typed input, and focus moves to the sure key so
        // one press submits it. The saved value needs at least seven characters for these
        // substrings.
        if(!TextUtils.isEmpty(this.phoneNumber)) {
            String str1 = this.phoneNumber.substring(0, 3);
            String str2 = this.phoneNumber.substring(3, 7);
            String str3 = this.phoneNumber.substring(7);
            Logger.lazy("str = " + str1 + " " + str2 + " " + str3);
            this.inputField.setText(str1 + " " + str2 + " " + str3);
            this.findViewById(SignUtil.getResId(this.context, "pw_keybord_key_sure", 0)).requestFocus();
        }
        else {
            this.inputField.setText("");
        }

        // In the phone step only the payment info shows; PhoneRequestCallback swaps the visibility
        // of these two views on success.
        this.phoneText.setVisibility(View.GONE);
        this.infoText.setVisibility(View.VISIBLE);
        this.infoText.setText(Html.fromHtml(this.infoHtml));
    }
}
