/*
 * Every GET builder ends in url(), which puts the caller's name/value pairs first, then the five
 * common params, and encodes them into one query. The hosts are static and read only when a URL is
 * built, so setHosts must run before the first request to take effect. The POST getters skip url()
 * and return a bare host and path. buildPayUrl adds the game's fee fields after the common params.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.content.Context;

import cn.egame.terminal.sdk.pay.tv.AppKeeper;
import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the full URL of each request on the three hosts: users, sessions and the UA on hostT;
 * Aidou and Alipay on hostAction; orders and SMS pay on hostMm. GET URLs carry the common params
 * in their query; POST callers add getCommonParams to their form.
 */
public final class OrderParamsBuilder {
	static final String DEFAULT_HOST = "http://api.tvgame.example";
	private static String hostT = DEFAULT_HOST;
	private static String hostAction = DEFAULT_HOST;
	private static String hostMm = DEFAULT_HOST;

	/**
	 * Replaces all three hosts at once, with no check. URLs built afterwards use the new values,
	 * while strings already built keep the old host. A null host is joined as the text "null".
	 */
	public static void setHosts(String t, String action, String mm) {
		hostT = t;
		hostAction = action;
		hostMm = mm;
	}

	/** The game's key, channel and source (AppKeeper), this box and the environment. */
	public static List<NameValuePair> getCommonParams(Context context) {
		// A new list on each call, so a POST caller may add its own pairs without affecting later
		// calls. A null from AppKeeper stays null here; only query turns it into an empty value.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_key", SignUtil.getAppKey(context)));
		params.add(new BasicNameValuePair("channel_id", AppKeeper.get(context, "channel_id")));
		params.add(new BasicNameValuePair("from", AppKeeper.get(context, "from")));
		params.add(new BasicNameValuePair("equip_code", SignUtil.getEquipCode(context)));
		params.add(new BasicNameValuePair("env", ClientEnv.env));
		return params;
	}

	public static List<NameValuePair> buildCommonParams(Context context) {
		return getCommonParams(context);
	}

	public static String buildSessionUrl(Context context, String appKey, String datetime) {
		return url(context, hostT, "/api/v1/tv/session", "app_key", appKey, "datetime", datetime);
	}

	public static String buildUaUrl(Context context, String model, String ua, String reso, String flag, String channel) {
		return url(context, hostT, "/api/v1/tv/ua", "model", model, "ua", ua, "reso", reso, "flag", flag,
				"channel_code", channel);
	}

	/** The users of this box (looked up by its equip code, which the common params carry). */
	public static String buildUserInfoUrl(Context context) {
		return url(context, hostT, "/api/v1/user/equip");
	}

	public static String getSetPasswordUrl(String accessToken, String password, Context context) {
		return url(context, hostT, "/api/v1/user/password", "access_token", accessToken);
	}

	/**
	 * A bare host and path with no query, so the common params reach the server only if the POST
	 * form adds them.
	 */
	public static String getBindPhoneUrl() {
		return hostT + "/api/v1/user/phone";
	}

	/** The order of one fee point, with the order fields that the game passed (setFeeMaps). */
	public static String buildPayUrl(Context context, String feePointId, String userId, String key, String money,
			String appId) {
		// The map is flattened to name, value, name, value in its iteration order, so that query
		// reads it as pairs.
		List<String> fields = new ArrayList<String>();
		for (Map.Entry<String, String> entry : StroageManager.ShareInstance().getFeeMaps().entrySet()) {
			fields.add(entry.getKey());
			fields.add(entry.getValue());
		}
		String url = url(context, hostMm, "/api/v1/charge/tv/order", "fee_point_id", feePointId, "user_id", userId,
				"validate_code", key, "money", money, "app_id", appId);
		// url always ends with the common params and so always has a query. The fee pairs, each
		// starting with '&', can follow it directly; an empty fee map adds nothing.
		return url + query(fields.toArray(new String[0]));
	}

	public static String buildSmsCodeParams(Context context, String cpCode, String appId, String toolsFlag,
			String clientCode, String sign, String correlator, String userId, String deviceId, String channelTv,
			String toolsMoney, String timestamp, String phone) {
		// The client code travels as fromer and the sign as validate_code. The phone goes in the
		// URL like every other field.
		return url(context, hostMm, "/api/v1/charge/tv/sms/code", "cp_code", cpCode, "app_id", appId, "tools_flag",
				toolsFlag, "fromer", clientCode, "validate_code", sign, "correlator", correlator, "user_id", userId,
				"device_id", deviceId, "channel_code", channelTv, "money", toolsMoney, "timestamp", timestamp,
				"phone", phone);
	}

	public static String buildSmsPayParams(Context context, String cpCode, String appId, String toolsFlag,
			String clientCode, String sign, String correlator, String userId, String deviceId, String channelTv,
			String toolsMoney, String timestamp, String smsSessionId, String code) {
		// Sends the same fields as the code request, except that phone gives way to session_id and
		// sms_code.
		return url(context, hostMm, "/api/v1/charge/tv/sms/pay", "cp_code", cpCode, "app_id", appId, "tools_flag",
				toolsFlag, "fromer", clientCode, "validate_code", sign, "correlator", correlator, "user_id", userId,
				"device_id", deviceId, "channel_code", channelTv, "money", toolsMoney, "timestamp", timestamp,
				"session_id", smsSessionId, "sms_code", code);
	}

	public static String buildResendCodeParams(Context context, String clientCode, String sign, String timestamp,
			String smsSessionId) {
		return url(context, hostMm, "/api/v1/charge/tv/sms/resend", "fromer", clientCode, "validate_code", sign,
				"timestamp", timestamp, "session_id", smsSessionId);
	}

	/**
	 * This getter and the three after it return bare host and path URLs, just as getBindPhoneUrl
	 * does.
	 */
	public static String getAidouBalanceUrl() {
		return hostAction + "/api/v1/aidou/balance";
	}

	public static String getAidouTransactionUrl() {
		return hostAction + "/api/v1/aidou/transaction";
	}

	public static String getAidouPayUrl() {
		return hostAction + "/api/v1/aidou/pay";
	}

	public static String getAidouCancelUrl() {
		return hostAction + "/api/v1/aidou/cancel";
	}

	public static String buildQrCodeParams(Context context, String gameId, String toolId, String fromer, String sign,
			String cpCode, String userAgent, String channel, String machineCode, String serialStr, String price,
			String userId, String time, String channelCode) {
		return url(context, hostAction, "/api/v1/alipay/qrcode", "game_id", gameId, "props_id", toolId, "fromer",
				fromer, "validate_code", sign, "cp_code", cpCode, "client_ua", userAgent, "channel", channel,
				"machine_code", machineCode, "serial_no", serialStr, "price", price, "user_id", userId, "timestamp",
				time, "channel_code", channelCode);
	}

	public static String buildAuthStateParams(Context context, String userId, String machineCode) {
		return url(context, hostAction, "/api/v1/alipay/auth_state", "user_id", userId, "machine_code", machineCode);
	}

	public static String buildPayParams(Context context, String cpCode, String gameId, String toolId, String fromer,
			String sign, String serialStr, String userId, String machineCode, String price, String channel,
			String channelCode, String time) {
		return url(context, hostAction, "/api/v1/alipay/pay", "cp_code", cpCode, "game_id", gameId, "props_id",
				toolId, "fromer", fromer, "validate_code", sign, "serial_no", serialStr, "user_id", userId,
				"machine_code", machineCode, "price", price, "channel", channel, "channel_code", channelCode,
				"timestamp", time);
	}

	public static String buildOrderStateParams(Context context, String correlator) {
		// PayQueryTask builds this once and reuses it for every poll, so the common params are
		// read only at the start.
		return url(context, hostAction, "/api/v1/alipay/order_state", "correlator", correlator);
	}

	public static String buildUnbindParams(Context context, String userId, String machineCode, String fromer,
			String time, String sign) {
		return url(context, hostAction, "/api/v1/alipay/unbind", "user_id", userId, "machine_code", machineCode,
				"fromer", fromer, "timestamp", time, "validate_code", sign);
	}

	public static String buildBoundAccountParams(Context context, String userId) {
		return url(context, hostAction, "/api/v1/alipay/bound", "user_id", userId);
	}

	/** host + path, the given name/value pairs, then the common params. */
	private static String url(Context context, String host, String path, String... pairs) {
		// The caller's pairs come first and the common params follow in getCommonParams order. No
		// name is merged, so a name given twice appears twice.
		List<String> all = new ArrayList<String>();
		for (String value : pairs) {
			all.add(value);
		}
		for (NameValuePair pair : getCommonParams(context)) {
			all.add(pair.getName());
			all.add(pair.getValue());
		}
		String query = query(all.toArray(new String[0]));
		// For path /p with the pair a and "x y", query gives "&a=x+y&app_key=…". substring(1)
		// drops the leading '&' and '?' is put in its place, giving host/p?a=x+y&app_key=…. The
		// common params always make the query non-empty.
		return host + path + (query.length() == 0 ? "" : "?" + query.substring(1));
	}

	/** "&name=value" for each pair, URL-encoded; a null value is sent empty. */
	private static String query(String... pairs) {
		StringBuilder query = new StringBuilder();
		try {
			// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
			// Names are added without encoding and must already be URL-safe.
			for (int i = 0; i < pairs.length; i += 2) {
				String value = pairs[i + 1] == null ? "" : pairs[i + 1];
				// URLEncoder uses form encoding: a space becomes '+' and '&' becomes %26, so no
				// value can split the query.
				query.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this line is not expected to run.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
