/*
 * Saves the app key, channel id and source as strings in the private egame_app preferences and
 * reads any of them back by key. An unset key reads as the empty string, which SignUtil.getAppKey
 * takes to mean that no key is kept.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.content.Context;

/**
 * Keeps the game's app key, channel and source, which every request carries in its common params.
 */
public final class AppKeeper
{
	static final String PREFS = "egame_app";

	public static void setAppKey(Context context, String appKey) {
		save(context, "app_key", appKey);
	}

	public static void setChannelId(Context context, String channelId) {
		save(context, "channel_id", channelId);
	}

	public static void setFrom(Context context, String from) {
		save(context, "from", from);
	}

	public static String get(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	private static void save(Context context, String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
