package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;

import java.util.ArrayList;

/**
 * Receives the QR-code request result. A nonzero code is treated as a payment failure.
 */
final class AlipayQrCodeListener implements ResultCallback {
	private AlipayMainActivity activity;

	AlipayQrCodeListener(AlipayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(ArrayList list, int arg1,
			Object... args) {
		if (arg1 == 0) {
			// args[0] holds the QR image URL and args[1] the correlator.
			String code = (String) args[0];
			String correlator = (String) args[1];
			// Must be assigned before showQrCode, which displays it.
			activity.correlator = correlator;
			activity.showQrCode(code);
		} else {
			ToastUtil.show(activity.activity, "获取二维码错误");
			activity.onPayFailed();
		}
	}
}
