/*
 * Ends the unbind request on AlipayMainActivity. It clears the loading flag first, shows the toast
 * that matches the reply, and finishes last. Success, refusal and transport failure therefore
 * close the screen the same way; only the toast differs.
 */
package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import android.app.Activity;
import android.content.Intent;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;

import java.util.ArrayList;

/**
 * Receives the unbind reply (type 57): tells the result (cancel_status "1" unbound) and closes the
 * screen. The result carries "updateFeeType" either way, so the recharge screen asks for the
 * bound account again.
 */
final class AlipayUnbindListener implements ResultCallback {
	private AlipayMainActivity activity;

	AlipayUnbindListener(AlipayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(ArrayList list, int code, Object... args) {
		activity.loading = false;
		if (code == 0 && args != null && "1".equals(args[0])) {
			ToastUtil.show(activity, "支付宝账号已解绑");
		} else {
			ToastUtil.show(activity, "解绑失败");
		}
		Intent intent = new Intent();
		intent.putExtra("updateFeeType", true);
		activity.setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}
}
