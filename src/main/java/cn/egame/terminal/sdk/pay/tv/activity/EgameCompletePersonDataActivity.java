/*
 * Runs a TV screen where a signed-in user sets a password and then binds a mobile phone, before
 * moving on to the recharge amount screen. onCreate inflates the layout by resource name, reads
 * the aidouNum extra and the device MAC, and starts a balance query whose UserInfoCallback is
 * given this activity. Input comes from an on-screen keyboard. onClick routes each key to
 * navigation, submit, delete or back, or types the key's tag into one StringBuffer shared by all
 * three fields, with focusedInput choosing the target field. Submits go out through HttpSender
 * with TubeTask callbacks that hold this activity, and the recharge screen's result is passed back
 * to this activity's caller.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.common.ClientEnv;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.dialog.LoadingDialog;
import cn.egame.terminal.sdk.pay.tv.model.AccountInfo;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.task.BalanceQueryTask;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EgameCompletePersonDataActivity extends BaseActivity implements OnClickListener {
    /**
     * This activity itself, set in the constructor and handed to the HTTP, tracking and task
     * helpers.
     */
    Context context;
    private String aidouNum;
    private String confirmPassword;

    private Button passwordKey;

    private LinearLayout passwordLayout;
    /**
     * One buffer serves the password, confirm and phone fields. The focused field is rewritten
     * from it on each key, so it must be emptied whenever the target field changes.
     */
    private StringBuffer passwordBuffer;
    private TextView userNameView;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    /**
     * Compared by reference against the three fields. It stays null until checkCompleteStatus or
     * onPasswordSetSuccess sets it, so key presses before then change no field.
     */
    private EditText focusedInput;
    private Button phoneKey;
    private LinearLayout phoneLayout;
    private TextView accountText;
    private EditText phoneInput;
    // When set, the next key press first copies the current field text into the buffer
    private boolean replaceOnInput;
    private String tvMac;

    /**
     * True makes the sure key validate the password pair; false makes it validate the phone
     * number.
     */
    private boolean passwordMode;
    private String password;
    String phone;

    /**
     * Read by every submit and status check. The sure key tests it for null before sending, while
     * checkCompleteStatus and the success handlers dereference it directly.
     */
    UserInfoBean userInfo;
    LoadingDialog loadingDialog;
    String pendingText;
    AccountInfo accountInfo;

    long startTime;

    /**
     * These defaults start the screen in the password step, with no pending copy of field text.
     */
    public EgameCompletePersonDataActivity() {
        context = this;
        replaceOnInput = false;
        passwordMode = true;
    }

    /**
     * Posts the user id, the validated phone and the common order parameters to the bind URL, with
     * a PhoneBindCallback holding this activity. No loading dialog is shown, and any exception
     * while building or sending is only logged, so the screen stays as it was.
     */
    private void bindPhone() {
        ClientEnv.trackEvent(this, "g_usercenter_rechage_complete_ph", ClientEnv.getTrackingId(this), "用户中心");

        try {
            List<NameValuePair> bindParams = new ArrayList<NameValuePair>();
            // userInfo is non-null here because the sure key checks it before calling bindPhone.
            String uid = String.valueOf(userInfo.getId());
            bindParams.add(new BasicNameValuePair("user_id", uid));
            bindParams.add(new BasicNameValuePair("mobile_phone", phone));
            bindParams.addAll(OrderParamsBuilder.buildCommonParams(context));
            String bindUrl = OrderParamsBuilder.getBindPhoneUrl();
            PhoneBindCallback callback = new PhoneBindCallback(this);
            HttpSender.post(context, bindUrl, new TubeTask(context, callback, 19, -1, false),
                bindParams);
        } catch (Exception e) {
            Logger.erro(e);
        }
    }

    /**
     * Hides the loading dialog that the sure key shows before the set-password request, and brings
     * back the password step that the sure key hid, so the user can try again.
     */
    static void onPasswordSetFailed(EgameCompletePersonDataActivity activity) {
        activity.loadingDialog.setVisibility(View.GONE);
        activity.passwordLayout.setVisibility(View.VISIBLE);
        ToastUtil.show(activity, "设置密码失败!");
    }

    /**
     * Picks the step from userInfo. A status other than 2 shows the password step; otherwise an
     * empty phone shows the phone step. When neither holds, no layout changes and passwordMode
     * keeps its value. For example, status 2 with an empty phone sets passwordMode false, so
     * focusedInput becomes phoneInput.
     */
    protected final void checkCompleteStatus() {
        if (userInfo.getStatus() != 2) {
            ToastUtil.show(this, "请先填写密码!");
            passwordLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            userNameView.setText(userInfo.getName());
            passwordMode = true;
            passwordKey.requestFocus();
        } else if (TextUtils.isEmpty(userInfo.getPhone())) {
            ToastUtil.show(this, "请先完善手机号码!");
            passwordLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneInput.requestFocus();
            passwordMode = false;
            phoneKey.requestFocus();
        }

        // The field is chosen from passwordMode rather than from the branch above, so the case
        // where neither branch runs still gets a target field.
        if (passwordMode) {
            focusedInput = passwordInput;
            passwordInput.setBackgroundResource(getResources().getIdentifier("egame_sdk_tv_input_box_black_select",
                "drawable", getPackageName()));
            // Setting a background can replace the view's padding with the drawable's, so the 20px
            // left padding is applied again after each background change.
            passwordInput.setPadding(20, 0, 0, 0);
        } else {
            focusedInput = phoneInput;
            phoneInput.setBackgroundResource(getResources().getIdentifier("egame_sdk_tv_input_box_black_select",
                "drawable", getPackageName()));
            phoneInput.setPadding(20, 0, 0, 0);
        }
        accountText.setText(userInfo.getName());
    }

    /**
     * Hides the loading dialog. Then it either switches to the phone step when userInfo has no
     * phone, or opens the recharge amount screen, whose result onActivityResult forwards.
     */
    public final void onPasswordSetSuccess() {
        loadingDialog.setVisibility(View.GONE);

        ToastUtil.show(this, "设置密码成功!");

        if (TextUtils.isEmpty(userInfo.getPhone())) {
            ToastUtil.show(this, "请先绑定密保!");
            passwordLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneInput.requestFocus();
            // Focus ends on the step's keyboard key; the field is marked only by its background
            // and by focusedInput.
            phoneKey.requestFocus();
            passwordMode = false;
            focusedInput = phoneInput;
            // The buffer still holds password characters. Clearing it keeps them out of the phone
            // field, which is rebuilt from this buffer on the next key.
            passwordBuffer.delete(0, passwordBuffer.length());
            phoneInput.setBackgroundResource(getResources().getIdentifier("egame_sdk_tv_input_box_black_select",
                "drawable", getPackageName()));
            phoneInput.setPadding(20, 0, 0, 0);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, EgamePaidAmountActivity.class);
            intent.putExtra("tv_mac", tvMac);
            intent.putExtra("aidouNum", aidouNum);
            // onActivityResult does not check request code 1; it finishes on any returned data.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Performs the same launch as after a password success, passing tvMac and aidouNum on
     * unchanged.
     */
    public final void onPhoneCompleteSuccess() {
        ToastUtil.show(this, "手机号码完善成功!");
        Intent intent = new Intent();
        intent.setClass(this, EgamePaidAmountActivity.class);
        intent.putExtra("tv_mac", tvMac);
        intent.putExtra("aidouNum", aidouNum);
        startActivityForResult(intent, 1);
    }

    /**
     * Leaves the phone step and the typed number in place, so the user can correct the number and
     * send again.
     */
    public final void onPhoneCompleteFailed() {
        ToastUtil.show(this, "手机号码完善失败,请重新输入!");
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initView() {
        // Every view is looked up by resource name through getIdentifier, so the layout must
        // define each id named here. A missing id yields null, which fails on first use.
        passwordLayout = (LinearLayout) findViewById(getResources().getIdentifier("Layout_complete_password", "id",
            getPackageName()));
        userNameView = (TextView) findViewById(getResources().getIdentifier("text_userName", "id", getPackageName()));
        passwordInput = (EditText) findViewById(getResources().getIdentifier("edit1", "id", getPackageName()));
        confirmPasswordInput = (EditText) findViewById(getResources().getIdentifier("edit2", "id", getPackageName()));
        // Both step layouts contain a key_1 button, so each one is searched inside its own layout
        // to get the right button.
        passwordKey = (Button) passwordLayout.findViewById(getResources()
            .getIdentifier("key_1", "id", getPackageName()));

        phoneLayout = (LinearLayout) findViewById(getResources().getIdentifier("Layout_complete_phoneNum", "id",
            getPackageName()));
        accountText = (TextView) findViewById(getResources().getIdentifier("phone_zhanhao_txt", "id", getPackageName()));
        phoneInput = (EditText) findViewById(getResources().getIdentifier("text_number", "id", getPackageName()));
        phoneKey = (Button) phoneLayout.findViewById(getResources().getIdentifier("key_1", "id", getPackageName()));
        // 密码
        ((TextView) findViewById(getResources().getIdentifier("complete_info_password", "id", getPackageName())))
            .setText("完善密码");
        ((TextView) findViewById(getResources().getIdentifier("complete_info_accountnum", "id", getPackageName())))
            .setText("账号 :");
        ((TextView) findViewById(getResources().getIdentifier("text_userName", "id", getPackageName())))
            .setText("加载中...");
        ((TextView) findViewById(getResources().getIdentifier("complete_info_user_password", "id", getPackageName())))
            .setText("密码 :");
        passwordInput.setHint("请输入6-25位数字");
        ((TextView) findViewById(getResources().getIdentifier("textView6", "id", getPackageName())))
            .setText("确认密码:");
        confirmPasswordInput.setHint("请再次输入您的密码");

        // 手机
        ((TextView) findViewById(getResources().getIdentifier("phone_title", "id", getPackageName())))
            .setText("完善手机");
        ((TextView) findViewById(getResources().getIdentifier("phone_zhanhao", "id", getPackageName())))
            .setText("账号 :");
        accountText.setText("加载中...");
        ((TextView) findViewById(getResources().getIdentifier("text_phone", "id", getPackageName())))
            .setText("手机号码 :");
        phoneInput.setHint("请输入您的手机号码");

        // The dialog is built once with the password message and kept hidden; only the password
        // submit shows it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.message = "密码设置中...";
        loadingDialog.build();
        loadingDialog.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (data.getBooleanExtra("isCharge", false)) {
                Logger.d("EgameCompletePersonDataActivity", "EgameCompletePersonDataActivity onActivityResult 充值成功");
                Intent intent = new Intent();
                intent.putExtra("isCharge", true);
                this.setResult(RESULT_CANCELED, intent);
                this.finish();
            } else {
                Logger.d("EgameCompletePersonDataActivity", "EgameCompletePersonDataActivity onActivityResult 充值失败");
                Intent intent = new Intent();
                intent.putExtra("isCharge", false);
                this.setResult(RESULT_CANCELED, intent);
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == getResources().getIdentifier("pw_keybord_key_next", "id", getPackageName())) {
            // Next only moves from the password field to the confirm field; pressed anywhere else,
            // it just drops the pending copy.
            if (focusedInput == passwordInput) {
                focusedInput = confirmPasswordInput;
                replaceOnInput = true;
                // Clearing the buffer and setting replaceOnInput makes the next key start from the
                // confirm field's existing text rather than from the password's.
                passwordBuffer.delete(0, passwordBuffer.length());
                confirmPasswordInput.setBackgroundResource(getResources().getIdentifier(
                    "egame_sdk_tv_input_box_black_select", "drawable", getPackageName()));
                passwordInput.setBackgroundResource(getResources().getIdentifier(
                    "egame_sdk_tv_input_box_black_normal", "drawable", getPackageName()));
                passwordInput.setPadding(20, 0, 0, 0);
                confirmPasswordInput.setPadding(20, 0, 0, 0);
            } else {
                replaceOnInput = false;
            }
        } else if (view.getId() == getResources().getIdentifier("pw_keybord_key_up", "id", getPackageName())) {
            if (focusedInput == confirmPasswordInput) {
                focusedInput = passwordInput;
                replaceOnInput = true;
                passwordBuffer.delete(0, passwordBuffer.length());
                passwordInput.setBackgroundResource(getResources().getIdentifier(
                    "egame_sdk_tv_input_box_black_select", "drawable", getPackageName()));
                confirmPasswordInput.setBackgroundResource(getResources().getIdentifier(
                    "egame_sdk_tv_input_box_black_normal", "drawable", getPackageName()));
                passwordInput.setPadding(20, 0, 0, 0);
                confirmPasswordInput.setPadding(20, 0, 0, 0);
            } else {
                replaceOnInput = false;
            }
        } else if (view.getId() == getResources().getIdentifier("pw_keybord_key_sure", "id", getPackageName())) {
            // Checks run in order and stop at the first failure: empty, then length 6 to 25, then
            // the same two for the confirm field, then equality, then loaded user data. For
            // example, "12345" fails on length, and "123456" with "123457" passes length but fails
            // compareTo.
            if (passwordMode) {
                password = passwordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.show(this, "请先输入密码!");
                    passwordInput.requestFocus();
                } else if (password.length() < 6 || password.length() > 25) {
                    ToastUtil.show(this, "您输入的密码长度不对,请重新输入!");
                    passwordInput.requestFocus();
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    ToastUtil.show(this, "请输入确认密码!");
                    confirmPasswordInput.requestFocus();
                } else if (confirmPassword.length() < 6 || confirmPassword.length() > 25) {
                    ToastUtil.show(this, "您两次输入的密码不一致，请核实后重新输入!");
                    confirmPasswordInput.requestFocus();
                } else if (password.compareTo(confirmPassword) != 0) {
                    ToastUtil.show(this, "您两次输入的密码不一致，请核实后重新输入!");
                    confirmPasswordInput.requestFocus();
                } else if (userInfo == null) {
                    ToastUtil.show(this, "用户资料获取无法获得，请检查网络!");
                } else {
                    // The password layout is hidden and the loading dialog shown before the
                    // request, so the keyboard cannot submit a second time while it runs; without
                    // a token no request goes out and both are put back at once.
                    passwordLayout.setVisibility(View.GONE);
                    loadingDialog.setVisibility(View.VISIBLE);
                    ClientEnv.trackEvent(this, "g_usercenter_rechage_complete_pw", ClientEnv.getTrackingId(this), "用户中心");
                    if (userInfo.getAccess_token() != null) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("password", password));
                        params.add(new BasicNameValuePair("access_token", userInfo.getAccess_token()));
                        params.addAll(OrderParamsBuilder.buildCommonParams(context));
                        // The token and password go both into the URL built here and into the
                        // posted parameters.
                        String url = OrderParamsBuilder.getSetPasswordUrl(userInfo.getAccess_token(), password, context);
                        PasswordCallback callback = new PasswordCallback(this);
                        HttpSender.post(context, url,
                            new TubeTask(context, callback, 5, -1, false), params);
                    } else {
                        loadingDialog.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.VISIBLE);
                        ToastUtil.show(this, "获取用户资料失败!");
                    }
                }
            } else {
                // An empty field, a number that ClientEnv.isMobileNumber rejects, or missing user
                // data each stop before any request is sent.
                phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show(this, "请输入手机号码!");
                    phoneInput.requestFocus();
                } else if (ClientEnv.isMobileNumber(phone)) {
                    if (userInfo == null) {
                        ToastUtil.show(this, "用户资料获取无法获得，请检查网络!");
                    } else {
                        bindPhone();
                    }
                } else {
                    ToastUtil.show(this, "您的手机号码有误,请检查重新输入!");
                    phoneInput.requestFocus();
                }
            }
        } else if (view.getId() == getResources().getIdentifier("pw_keybord_key_remove", "id", getPackageName())) {
            // The buffer is rebuilt from the field's current text and its last character is
            // dropped, so deleting works even after a field switch has emptied the buffer. On an
            // empty field i is 0 and nothing is removed.
            if (focusedInput == passwordInput) {
                passwordBuffer.delete(0, passwordBuffer.length());
                String text = passwordInput.getText().toString();
                passwordBuffer.append(text);
                int i = text.length();
                if (i - 1 >= 0) {
                    passwordBuffer.delete(i - 1, i);
                }
                passwordInput.setText(passwordBuffer);
            } else if (focusedInput == confirmPasswordInput) {
                passwordBuffer.delete(0, passwordBuffer.length());
                String text = confirmPasswordInput.getText().toString();
                passwordBuffer.append(text);
                int i = text.length();
                if (i - 1 >= 0) {
                    passwordBuffer.delete(i - 1, i);
                }
                confirmPasswordInput.setText(passwordBuffer);
            }
            // The buffer now holds the field's text, so the next key must not copy it in again.
            replaceOnInput = false;
            // For the phone field the buffer is not reloaded. The field's text length picks the
            // character removed from the buffer, which matches the phone text when that text was
            // typed through the character branch below.
            if (focusedInput == phoneInput) {
                String text = phoneInput.getText().toString();
                int i = text.length();
                if (i - 1 >= 0) {
                    passwordBuffer.delete(i - 1, i);
                }
                phoneInput.setText(passwordBuffer);
            }
        } else if (view.getId() == getResources().getIdentifier("pw_keybord_key_back", "id", getPackageName())) {
            // Behaves like the hardware back key: the caller gets isCharge false with
            // RESULT_CANCELED.
            Intent intent = new Intent();
            intent.putExtra("isCharge", false);
            this.setResult(RESULT_CANCELED, intent);
            this.finish();
        } else {
            // When replaceOnInput is set, a field switch has just emptied the buffer, so the
            // field's text is copied in first. The key's tag is then appended and the whole buffer
            // written to the field. Example: with "12" in the password field, Next then Up empties
            // the buffer, and pressing "3" gives "123".
            if (focusedInput == passwordInput) {
                if (replaceOnInput) {
                    passwordBuffer.append(passwordInput.getText());
                }
                passwordBuffer.append(view.getTag());
                passwordInput.setText(passwordBuffer);
                replaceOnInput = false;
            } else if (focusedInput == confirmPasswordInput) {
                if (replaceOnInput) {
                    passwordBuffer.append(confirmPasswordInput.getText());
                }
                passwordBuffer.append(view.getTag());
                confirmPasswordInput.setText(passwordBuffer);
                replaceOnInput = false;
            }
            // The phone field never copies its text into the buffer. It always writes the buffer,
            // which onPasswordSetSuccess empties on entering the phone step.
            if (focusedInput == phoneInput) {
                passwordBuffer.append(view.getTag());
                phoneInput.setText(passwordBuffer);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("egame_sdk_tv_complete_person_data", "layout", getPackageName()));
        // initView must run after setContentView because it looks views up in the inflated layout.
        initView();
        aidouNum = getIntent().getStringExtra("aidouNum");
        tvMac = SignUtil.getMacAddress(this);

        // The buffer is created here rather than in the constructor, before the balance query
        // starts.
        passwordBuffer = new StringBuffer();
        // The query's UserInfoCallback gets this activity; until userInfo is set, submits stop at
        // their null check.
        new BalanceQueryTask(context, false, new UserInfoCallback(this)).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isBackKey = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("isCharge", false);
            this.setResult(RESULT_CANCELED, intent);
            this.finish();
            isBackKey = true;
        }
        return isBackKey;
    }
}
