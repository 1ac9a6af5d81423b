/*
 * Handles the UA reply. A failed request, or one with no non-null first value, is only logged, and
 * both preference files keep what they held. Otherwise values[0] is written with synchronous
 * commits to both files named in the class comment.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.content.Context;
import android.preference.PreferenceManager;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

/**
 * Answer of the UA request (type 43): keeps the box's UA (values[0]) under "UA" in the default
 * preferences, which updateUaInfo checks so it asks once per install, and in the "log"
 * preferences, which the Aidou and Alipay screens read.
 */
class UaCallback implements ResultCallback
{
	private final Context context;

	UaCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onResult(ArrayList items, int code, Object... values) {
		if (code != 0 || values == null || values.length == 0 || values[0] == null) {
			Logger.lazy("EgameTvPay UA request failed, code=" + code);
			return;
		}
		// values[0] must be a String; any other type throws ClassCastException here.
		String ua = (String) values[0];
		Logger.lazy("************ UA=" + ua);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("UA", ua).commit();
		context.getSharedPreferences("log", Context.MODE_PRIVATE).edit().putString("UA", ua).commit();
	}
}
