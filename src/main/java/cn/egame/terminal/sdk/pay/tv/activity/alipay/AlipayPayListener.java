/*
 * Turns the Alipay pay reply into AlipayMainActivity's next step. On acceptance it records the
 * correlator, clears the loading flag and starts a PayQueryTask. That task reports back to the
 * same activity, which serves as its PayResultCallback. Every other reply calls the activity's
 * failure step, and no polling starts.
 */
package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import cn.egame.terminal.sdk.pay.tv.activity.wxpay.PayQueryTask;
import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;

import java.util.ArrayList;

/**
 * Receives the pay request's reply (type 56). An accepted order (pay_status "1") ends the loading
 * state and starts polling its state; a refused one, an error code or a transport failure fails
 * the payment.
 */
final class AlipayPayListener implements ResultCallback {
	private AlipayMainActivity activity;

	AlipayPayListener(AlipayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(ArrayList list, int code, Object... args) {
		if (code == 0 && args != null && "1".equals(args[0])) {
			// args[2] holds the order's correlator when the server names one.
			String correlator = (String) args[2];
			// A null or empty args[2] leaves the activity's earlier correlator in place, and the
			// new task polls with that one.
			if (correlator != null && correlator.length() > 0) {
				activity.correlator = correlator;
			}
			// The request is over: Back may leave now, answering the correlator while the order's
			// state is polled. Fast pay keeps its overlay up with a message that fits the wait.
			activity.loadingView.message = "正在等待支付结果，请稍候...";
			activity.loading = false;
			activity.payQueryTask = new PayQueryTask(activity, activity,
					activity.correlator);
			activity.payQueryTask.execute();
		} else {
			activity.onPayFailed();
		}
	}
}
