/*
 * Backs the fast-pay dialog. Confirming shows the loading view, sets loading so back is blocked,
 * places the order through startPay, then dismisses the shared dialog. Cancelling only finishes
 * the activity.
 */
package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import android.view.View;

import cn.egame.terminal.sdk.pay.tv.common.DialogHolder;
import cn.egame.terminal.sdk.pay.tv.common.VerifyListener;

final class AlipayVerifyListener implements VerifyListener {

	private AlipayMainActivity activity;

	AlipayVerifyListener(AlipayMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onConfirm() {
		activity.loadingView.message = "正在校验账号，请稍候...";
		activity.loadingView.setVisibility(View.VISIBLE);
		activity.loading = true;
		activity.startPay();
		if (DialogHolder.dialog != null) {
			DialogHolder.dialog.dismiss();
		}
	}

	@Override
	public final void onCancel() {
		activity.finish();
	}
}
