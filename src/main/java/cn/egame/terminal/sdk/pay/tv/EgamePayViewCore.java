/*
 * Builds the pay screen from the shared StroageManager state (feeInfo, feePoint, correlator,
 * userInfoBean) and turns each method's outcome into one call on storage.listener with
 * storage.payParams. SMS runs in a dialog on this screen with a PayListener; Aidou and Alipay run
 * as child activities whose results reach onActivityResult under their request codes. Every
 * outcome goes through close(), whose answered flag stops later outcomes, such as a late server
 * reply or Back after a result, from reaching the listener a second time.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivity;
import cn.egame.terminal.sdk.pay.tv.activity.SmsPayDialog;
import cn.egame.terminal.sdk.pay.tv.activity.alipay.AlipayMainActivity;
import cn.egame.terminal.sdk.pay.tv.callback.PayListener;
import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

/**
 * The pay screen that startPayView opens once the order exists: it shows the game, the tool and the
 * price, and offers SMS, Aidou and Alipay. The first outcome answers the game through the stored
 * listener and closes the screen; a method left without an outcome (the SMS dialog closed, Alipay
 * left before an order) brings the user back here to choose again.
 */
public class EgamePayViewCore extends Activity implements View.OnClickListener
{
	/** Session of the SMS code request, set by PhoneRequestCallback and read by SmsPayDialog. */
	public static String smsSessionId;
	// payFailed codes of this screen: -1 SMS pay failed, -2 Aidou pay failed, -3 Alipay order not paid or its state unknown
	static final int CODE_SMS_FAILED = -1;
	static final int CODE_AIDOU_FAILED = -2;
	static final int CODE_ALIPAY_FAILED = -3;
	/**
	 * Request codes that let onActivityResult tell an Aidou result from an Alipay one.
	 */
	static final int REQUEST_AIDOU = 1;
	static final int REQUEST_ALIPAY = 2;

	/**
	 * Shared order state read by onCreate, every click and every answer, so it must already hold
	 * the fee info, the fee point and the listener when this screen opens.
	 */
	private StroageManager storage;
	private SmsPayDialog smsDialog;
	/**
	 * Set by the first close() and never cleared, so only one answer reaches the listener for the
	 * life of this screen.
	 */
	private boolean answered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kind 2 looks up a layout and kind 0 an id, both by name in the running app's package, so
		// these names must exist there.
		setContentView(SignUtil.getResId(this, "egame_sdk_tv_pay_view", 2));
		storage = StroageManager.ShareInstance();
		((TextView) findViewById(SignUtil.getResId(this, "egame_pay_game_name", 0))).setText(storage.feeInfo.appName);
		((TextView) findViewById(SignUtil.getResId(this, "egame_pay_tool_name", 0))).setText(storage.feePoint.toolsName);
		((TextView) findViewById(SignUtil.getResId(this, "egame_pay_price", 0))).setText(storage.feePoint.toolsMoney + "元");
		findViewById(SignUtil.getResId(this, "egame_pay_sms", 0)).setOnClickListener(this);
		findViewById(SignUtil.getResId(this, "egame_pay_aidou", 0)).setOnClickListener(this);
		findViewById(SignUtil.getResId(this, "egame_pay_alipay", 0)).setOnClickListener(this);
		findViewById(SignUtil.getResId(this, "egame_pay_sms", 0)).requestFocus();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == SignUtil.getResId(this, "egame_pay_sms", 0)) {
			String info = "<font color=#ffffff>短信支付 " + storage.feePoint.toolsName + "，</font><font color=#ff642e>"
					+ storage.feePoint.toolsMoney + "元</font><font color=#ffffff>，费用由话费代扣</font>";
			// The PayListener answers success, or on failure shows the message as a toast and
			// answers -1.
			smsDialog = new SmsPayDialog(this, info, new PayListener() {
				@Override
				public void onSuccess() {
					answerSuccess();
				}

				@Override
				public void onFailure(String msg) {
					ToastUtil.show(EgamePayViewCore.this, msg);
					answerFailure(CODE_SMS_FAILED);
				}
			});
			smsDialog.show();
		} else if (id == SignUtil.getResId(this, "egame_pay_aidou", 0)) {
			startActivityForResult(toolIntent(EgameAidouPaidActivity.class), REQUEST_AIDOU);
		} else if (id == SignUtil.getResId(this, "egame_pay_alipay", 0)) {
			Intent intent = toolIntent(AlipayMainActivity.class);
			// Alipay also needs the user's id, so userInfoBean must be set before this click; the
			// pay flow's UserInfoCallback stores it.
			intent.putExtra("userId", String.valueOf(storage.userInfoBean.getId()));
			intent.putExtra("payType", AlipayMainActivity.PAY_TYPE_NORMAL);
			startActivityForResult(intent, REQUEST_ALIPAY);
		}
	}

	/** Opens a pay method for the tool of this order: the game, the tool, its price and the cp's serial. */
	private Intent toolIntent(Class<?> screen) {
		// All extras go as strings, numbers included, and a null correlator goes as an empty
		// serialStr.
		Intent intent = new Intent(this, screen);
		intent.putExtra("gameId", String.valueOf(storage.feeInfo.appId));
		intent.putExtra("toolId", String.valueOf(storage.feePoint.toolsFlag));
		intent.putExtra("price", String.valueOf(storage.feePoint.toolsMoney));
		intent.putExtra("cpCode", storage.feeInfo.cpCode);
		intent.putExtra("serialStr", storage.correlator == null ? "" : storage.correlator);
		return intent;
	}

	/**
	 * Aidou answers pay_result 0 paid, 1 failed, 2 cancelled; no answer at all (its transaction
	 * failed) counts as failed. Alipay answers the order's correlator, whose state the server tells.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_AIDOU) {
			// A missing result intent or missing pay_result both default to 1, the failure branch;
			// for example, data == null gives payResult 1 and so payFailed with -2.
			int payResult = data == null ? 1 : data.getIntExtra("pay_result", 1);
			Logger.lazy("EgamePayViewCore aidou pay_result = " + payResult);
			if (payResult == 0) {
				answerSuccess();
			} else if (payResult == 2) {
				answerCancel();
			} else {
				answerFailure(CODE_AIDOU_FAILED);
			}
		} else if (requestCode == REQUEST_ALIPAY) {
			String correlator = data == null ? null : data.getStringExtra("correlator");
			Logger.lazy("EgamePayViewCore alipay correlator = " + correlator);
			// No correlator means no order was made, so no answer is sent and the screen stays
			// open.
			if (TextUtils.isEmpty(correlator)) {
				return;
			}
			// Asks the server for the order's state; only code 0 with values[0] equal to "1"
			// counts as paid, and any other reply, a failed request included, answers -3.
			String url = OrderParamsBuilder.buildOrderStateParams(this, correlator);
			HttpSender.send(this, url, new TubeTask(this, new ResultCallback() {
				@Override
				public void onResult(ArrayList items, int code, Object... values) {
					if (code == 0 && values != null && "1".equals(values[0])) {
						answerSuccess();
					} else {
						answerFailure(CODE_ALIPAY_FAILED);
					}
				}
			}, 73, -1, false));
		}
	}

	@Override
	public void onBackPressed() {
		// Back answers payCancel through close(), which also finishes the screen, so the default
		// back handling is not called.
		answerCancel();
	}

	/**
	 * Each answer method calls the listener only when close() reports that this is the first
	 * outcome; by then finish() has already been called.
	 */
	final void answerSuccess() {
		if (close()) {
			storage.listener.paySuccess(storage.payParams);
		}
	}

	final void answerFailure(int code) {
		if (close()) {
			storage.listener.payFailed(storage.payParams, code);
		}
	}

	final void answerCancel() {
		if (close()) {
			storage.listener.payCancel(storage.payParams);
		}
	}

	/**
	 * Closes the screen on the first outcome and tells whether this call is it.
	 */
	private boolean close() {
		// A second outcome does nothing and returns false, for example an Alipay state reply that
		// arrives after Back already cancelled.
		if (answered) {
			return false;
		}
		answered = true;
		// The SMS dialog is dismissed before finish() so that it does not outlive its activity.
		if (smsDialog != null && smsDialog.isShowing()) {
			smsDialog.dismiss();
		}
		finish();
		return true;
	}
}
