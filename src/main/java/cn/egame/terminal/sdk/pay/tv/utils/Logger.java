/*
 * Static wrappers over android.util.Log. The debug methods read IS_DEBUG_MODE on every call, so
 * changing it at run time takes effect at once, as the tests do.
 */
package cn.egame.terminal.sdk.pay.tv.utils;

import android.util.Log;

/**
 * The SDK's log. lazy and d write only in debug mode (the manifest's EGAME_SDK_DEBUG meta-data);
 * errors are always written.
 */
public final class Logger
{
	private static final String TAG = "EgameTvPay";
	public static boolean IS_DEBUG_MODE = false;

	public static void lazy(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (IS_DEBUG_MODE) {
			// String.valueOf turns a null message into "null" instead of passing null to Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void erro(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
