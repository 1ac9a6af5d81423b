package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import cn.egame.terminal.sdk.pay.tv.activity.wxpay.PayQueryTask;
import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;

import java.util.ArrayList;

/**
 * Receives the pay request's reply (type 56). An accepted order (pay_status "1") starts polling
 * its state; a refused one, an error code or a transport failure fails the payment.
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
			if (correlator != null && correlator.length() > 0) {
				activity.correlator = correlator;
			}
			activity.payQueryTask = new PayQueryTask(activity, activity,
					activity.correlator);
			activity.payQueryTask.execute();
		} else {
			activity.onPayFailed();
		}
		return;
	}
}
