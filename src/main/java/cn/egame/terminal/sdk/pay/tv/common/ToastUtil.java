/*
 * Each call makes a new Toast, so it must come from a thread with a Looper, normally the main one.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast.
 */
public final class ToastUtil {

	public static void show(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
