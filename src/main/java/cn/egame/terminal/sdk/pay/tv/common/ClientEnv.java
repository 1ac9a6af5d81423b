/*
 * Static helpers whose only shared state is env, which every request built by OrderParamsBuilder
 * sends as its env parameter. isTvClient compares the running app's package name with the
 * client's. The event methods ignore the context and only write a debug log line; trackEvent is
 * logEvent under another name.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.content.Context;

import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.regex.Pattern;

/**
 * Where the SDK runs: the environment named in the game's manifest, whether it runs inside the
 * TV client app, and the event log of the pay screens.
 */
public final class ClientEnv {
	/** The TV client app; the SDK inside it pays for the games the client sells. */
	static final String TV_CLIENT_PACKAGE = "com.egame.tv";
	/**
	 * matches() requires the whole string to fit: eleven digits, the first 1 and the second 3 to
	 * 9. A ten-digit string, or one starting with 12, is rejected; null returns false before the
	 * pattern runs.
	 */
	private static final Pattern MOBILE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

	public static String env = "";

	public static boolean isTvClient(Context context) {
		return TV_CLIENT_PACKAGE.equals(context.getPackageName());
	}

	public static boolean isMobileNumber(String number) {
		return number != null && MOBILE_NUMBER.matcher(number).matches();
	}

	public static void logEvent(Context context, String eventId, String label, String page) {
		Logger.d("EgameEvent", eventId + " label=" + label + " page=" + page);
	}

	public static void trackEvent(Context context, String eventId, String label, String page) {
		logEvent(context, eventId, label, page);
	}

	/** The game and channel that an event belongs to. */
	public static String getEventLabel(Context context) {
		// The app key and the TV channel joined by an underscore. getTrackInfo and getTrackingId
		// return the same string.
		return SignUtil.getAppKey(context) + "_" + StroageManager.ShareInstance().getChannelTv(context);
	}

	public static String getTrackInfo(Context context) {
		return getEventLabel(context);
	}

	public static String getTrackingId(Context context) {
		return getEventLabel(context);
	}
}
