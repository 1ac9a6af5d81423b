/*
 * Handles the session reply. On code 0 it logs values[0] to values[2] when all three came back,
 * and for an old-style call it re-enters EgameTvPayCore.pay with what storage holds. On failure
 * only the old-style path reaches the game, through payFailed and the progress dialog's dismissal;
 * a plain refresh just logs.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.content.Context;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

/**
 * Answer of the session request (type 60). With isOld (payWithInit, payForOldSdk) the session
 * opens the pay that was asked for, with the stored params and listener; a failed session then
 * reaches that listener with its code.
 */
class RefreshCallback implements ResultCallback
{
	private final Context context;
	private final boolean isOld;

	RefreshCallback(Context context, boolean isOld) {
		this.context = context;
		this.isOld = isOld;
	}

	@Override
	public void onResult(ArrayList items, int code, Object... values) {
		StroageManager storage = StroageManager.ShareInstance();
		if (code == 0) {
			if (values != null && values.length > 2) {
				Logger.lazy("************ session provinceIP=" + values[0] + " hubei_auth_url=" + values[1]
						+ " hubei_auth_param=" + values[2]);
			}
			if (isOld) {
				// pay reads storage.payParams and storage.listener, so both must be stored before
				// the session request goes out.
				EgameTvPayCore.pay(context, storage.payParams, storage.listener);
			}
		} else {
			Logger.lazy("EgameTvPay session failed, code=" + code);
			if (isOld) {
				storage.listener.payFailed(storage.payParams, code);
				if(EgameTvPayCore.progressDialog!=null)
				    EgameTvPayCore.progressDialog.dismiss();
			}
		}
	}
}
