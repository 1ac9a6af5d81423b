/*
 * Handles the order reply. Code 0 moves on to startPayView and logs values[0] as the price. Any
 * other code ends the pay: payFailed goes to the stored listener and params with the server's code
 * unchanged, and the shared progress dialog is dismissed if one exists.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.content.Context;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

/**
 * Answer of the order request (type 12): opens the pay screen, or hands the code to the game's
 * listener.
 */
class PayCallback implements ResultCallback
{
	private final Context context;

	PayCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onResult(ArrayList items, int code, Object... values) {
		// values[0] is read only for the log, and is null when no values came back.
		String text = values != null && values.length > 0 ? (String) values[0] : null;
		if (code == 0) {
			Logger.lazy("************ order accepted, price=" + text);
			EgameTvPayCore.startPayView(context);
		} else {
			Logger.lazy("EgameTvPay order failed, code=" + code + " text=" + text);
			StroageManager storage = StroageManager.ShareInstance();
			storage.listener.payFailed(storage.payParams, code);
			if(EgameTvPayCore.progressDialog!=null)
			    EgameTvPayCore.progressDialog.dismiss();
		}
	}
}
