/*
 * Runs the Aidou recharge screen. onCreate wires views and events first, so initData can read the
 * amount and the user and start the bound-account query with every view ready. The query's reply
 * decides which buttons show, and each button opens AlipayMainActivity in one mode with the same
 * amount and user. Alipay's result either ends this screen with isCharge or, when only the binding
 * changed, reruns the query; Back ends the screen with isCharge false.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.activity.alipay.AlipayMainActivity;
import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.dialog.LoadingDialog;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

/**
 * Recharges Aidou ("aidouNum" extra) through Alipay's Aidou channel (an empty gameId) and answers
 * its caller with Alipay's isCharge. With an Alipay account bound to the user it offers fast pay
 * and unbind, otherwise the QR code; the bound account is asked for on opening, and again when
 * Alipay comes back having changed it (updateFeeType: an account authorised or unbound).
 */
public class EgamePaidAmountActivity extends BaseActivity implements View.OnClickListener {
    private Context context = this;
    /**
     * The recharge amount as the caller gave it, shown both as Aidou and as yuan, one to one, and
     * sent to Alipay as the price.
     */
    private String aidouNum;
    private String userId;
    /** The bound Alipay account; empty when none is bound. */
    private String aliPayId = "";

    private TextView amountText;
    private TextView accountText;
    private Button fastPayButton;
    private Button unbindButton;
    private Button qrPayButton;
    /**
     * Shown while the account query runs and hidden again by onBoundAccount.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name in the running app's package, so those names
        // must exist there.
        setContentView(getResources().getIdentifier("egame_sdk_tv_paid_amount", "layout", getPackageName()));
        initView();
        initEvent();
        initData();
    }

    @Override
    public void initView() {
        amountText = (TextView) findViewById(getResources().getIdentifier("text_paid_amount", "id", getPackageName()));
        accountText = (TextView) findViewById(getResources().getIdentifier("text_alipay_account", "id", getPackageName()));
        fastPayButton = (Button) findViewById(getResources().getIdentifier("btn_fast_pay", "id", getPackageName()));
        unbindButton = (Button) findViewById(getResources().getIdentifier("btn_unbind", "id", getPackageName()));
        qrPayButton = (Button) findViewById(getResources().getIdentifier("btn_qr_pay", "id", getPackageName()));
        loadingDialog = new LoadingDialog(this);
        loadingDialog.message = "正在查询支付宝账户...";
    }

    @Override
    public void initEvent() {
        fastPayButton.setOnClickListener(this);
        unbindButton.setOnClickListener(this);
        qrPayButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        aidouNum = getIntent().getStringExtra("aidouNum");
        UserInfoBean user = StroageManager.ShareInstance().userInfoBean;
        // A user held in StroageManager wins over the saved one; with neither, the id is the empty
        // string.
        userId = user != null ? String.valueOf(user.getId())
            : getSharedPreferences("egame_user", MODE_PRIVATE).getString("user_id", "");
        amountText.setText("充值金额: " + aidouNum + "爱豆 (" + aidouNum + "元)");
        queryBoundAccount();
    }

    /** Asks the server for the Alipay account bound to the user (task 15). */
    private void queryBoundAccount() {
        // All pay buttons stay hidden while the query runs, so no mode can start before the
        // account is known.
        fastPayButton.setVisibility(View.GONE);
        unbindButton.setVisibility(View.GONE);
        qrPayButton.setVisibility(View.GONE);
        accountText.setText("");
        loadingDialog.setVisibility(View.VISIBLE);
        try {
            HttpSender.send(context, OrderParamsBuilder.buildBoundAccountParams(context, userId),
                new TubeTask(context, new ResultCallback() {
                    @Override
                    public void onResult(ArrayList items, int code, Object... values) {
                        // values[5] is auth_alipay_user_logon_id; an unknown account counts as none,
                        // which leaves the QR code, the way that binds one.
                        String account = code == 0 && values != null && values.length > 5 ? (String) values[5] : null;
                        onBoundAccount(account);
                    }
                }, 15, -1, false));
        } catch (Exception e) {
            // A send that throws is handled like an unbound account, so the QR button still
            // appears.
            Logger.erro(e);
            onBoundAccount(null);
        }
    }

    private void onBoundAccount(String account) {
        loadingDialog.setVisibility(View.GONE);
        // A null account, from a failed query or a reply with fewer than six values, becomes
        // empty, so aliPayId is never null when it is passed to Alipay.
        aliPayId = account == null ? "" : account;
        // For example, a non-empty values[5] shows the account with fast pay and unbind and
        // focuses fast pay; an empty one shows only the QR button, focused.
        boolean bound = !TextUtils.isEmpty(aliPayId);
        accountText.setText(bound ? "支付宝账户: " + aliPayId : "未绑定支付宝账户, 请扫码支付");
        fastPayButton.setVisibility(bound ? View.VISIBLE : View.GONE);
        unbindButton.setVisibility(bound ? View.VISIBLE : View.GONE);
        qrPayButton.setVisibility(bound ? View.GONE : View.VISIBLE);
        (bound ? fastPayButton : qrPayButton).requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view == fastPayButton) {
            startAlipay(AlipayMainActivity.PAY_TYPE_FAST);
        } else if (view == unbindButton) {
            startAlipay(AlipayMainActivity.PAY_TYPE_UNBIND);
        } else if (view == qrPayButton) {
            startAlipay(AlipayMainActivity.PAY_TYPE_NORMAL);
        }
    }

    /** Opens Alipay in the given mode for the amount, through its Aidou channel (no game). */
    private void startAlipay(int payType) {
        Intent intent = new Intent(this, AlipayMainActivity.class);
        // Empty game, tool, cp code and serial select Alipay's Aidou channel; userId and the bound
        // aliPayId go along for fast pay and unbind.
        intent.putExtra("gameId", "");
        intent.putExtra("toolId", "");
        intent.putExtra("price", aidouNum);
        intent.putExtra("cpCode", "");
        intent.putExtra("serialStr", "");
        intent.putExtra("userId", userId);
        intent.putExtra("payType", payType);
        intent.putExtra("aliPayId", aliPayId);
        // Request code 0 is not checked; onActivityResult reacts to the extras alone.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isCharge takes precedence, ending this screen even if updateFeeType is also set; no
        // data, or neither extra, leaves the screen as it is.
        if (data != null && data.hasExtra("isCharge")) {
            answer(data.getBooleanExtra("isCharge", false));
        } else if (data != null && data.getBooleanExtra("updateFeeType", false)) {
            queryBoundAccount();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back answers not charged instead of the default finish, so the caller still gets a
        // result with isCharge false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            answer(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void answer(boolean charged) {
        // The result is RESULT_OK whether or not Aidou was charged; isCharge alone carries the
        // outcome.
        Intent intent = new Intent();
        intent.putExtra("isCharge", charged);
        setResult(RESULT_OK, intent);
        finish();
    }
}
