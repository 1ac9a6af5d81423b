/*
 * Handles the QR code reply. On code 0, args holds the image URL and then the transaction id; the
 * id is stored as correlator before showQrCode displays both. Any other code shows a toast and
 * reports failure.
 */
package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;

import java.util.ArrayList;

final class AlipayQrCodeListener implements ResultCallback {
	private AlipayMainActivity activity;

	AlipayQrCodeListener(AlipayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(ArrayList list, int code,
			Object... args) {
		if (code == 0) {
			String qrCodeUrl = (String) args[0];
			activity.correlator = (String) args[1];
			activity.showQrCode(qrCodeUrl);
		} else {
			ToastUtil.show(activity.activity, "获取二维码错误");
			activity.onPayFailed();
		}
	}
}
