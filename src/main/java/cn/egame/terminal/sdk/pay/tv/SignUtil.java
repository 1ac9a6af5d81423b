/*
 * Static helpers the SDK shares. parseFeeInfo turns the game's JSON bytes into a FeeInfo; md5 and
 * sign produce lower-case hex digests; the device helpers derive the box's identity from
 * ANDROID_ID and a network MAC address. getAppKey ties AppKeeper's stored key to the fee info held
 * in StroageManager, so a key set through AppKeeper wins over the file's. Resource ids are
 * resolved by name against the running app's package, which lets the SDK use layouts that the host
 * app bundles.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.content.Context;
import android.provider.Settings;

import cn.egame.terminal.sdk.pay.tv.model.FeeInfo;
import cn.egame.terminal.sdk.pay.tv.model.FeePoint;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signing, the box's identity, resource look-up by name and the game's fee-info file.
 */
public final class SignUtil
{
	/**
	 * Indexed by getResId's kind: 1 and 3 pass an empty type, and a kind outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] RES_KINDS = { "id", "", "layout", "", "drawable" };

	/**
	 * Reads the fee-info file that a game passes as bytes: UTF-8 JSON with FeeInfo's fields and
	 * its fee points. Null when the bytes can't be read as one.
	 */
	public static FeeInfo parseFeeInfo(byte[] bytes) {
		try {
			JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			List<FeePoint> feePoints = new ArrayList<FeePoint>();
			// feePoints is required, and each point needs toolsFlag, toolsMoney, toolsName and
			// toolsAlias; toolsId is optional and reads 0 when absent.
			JSONArray points = json.getJSONArray("feePoints");
			for (int i = 0; i < points.length(); i++) {
				JSONObject point = points.getJSONObject(i);
				feePoints.add(new FeePoint(point.getLong("toolsFlag"), point.getInt("toolsMoney"),
						point.optLong("toolsId"), point.getString("toolsName"), point.getString("toolsAlias")));
			}
			// prices and packageNames are optional: an absent prices array gives an empty long[],
			// and an absent packageNames gives an empty list.
			JSONArray priceArray = json.optJSONArray("prices");
			long[] prices = new long[priceArray == null ? 0 : priceArray.length()];
			for (int i = 0; i < prices.length; i++) {
				prices[i] = priceArray.getLong(i);
			}
			ArrayList<String> packageNames = new ArrayList<String>();
			JSONArray names = json.optJSONArray("packageNames");
			for (int i = 0; names != null && i < names.length(); i++) {
				packageNames.add(names.getString(i));
			}
			return new FeeInfo(json.getString("cpCode"), json.getString("cpName"), json.getLong("appId"),
					json.getString("appName"), json.getString("appKey"), json.getInt("gameType"), feePoints,
					prices, packageNames);
		} catch (Exception e) {
			// Malformed JSON or a missing required field lands here and yields null, so callers
			// must check for null.
			Logger.erro(e);
			return null;
		}
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// MD5 is an algorithm every Java platform must provide, so the checked exception is
			// rethrown unchecked rather than declared.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * digest and hash are plain aliases of md5.
	 */
	public static String digest(String text) {
		return md5(text);
	}

	public static String hash(String text) {
		return md5(text);
	}

	/** Lower-case hex HMAC-SHA1 of data under key. */
	public static String sign(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// A null key or null data fails inside the try and surfaces as IllegalStateException.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Alias of sign.
	 */
	public static String signWithKey(String data, String key) {
		return sign(data, key);
	}

	/** The key kept by AppKeeper, else the one in the game's fee info. */
	public static String getAppKey(Context context) {
		String appKey = AppKeeper.get(context, "app_key");
		FeeInfo feeInfo = StroageManager.ShareInstance().feeInfo;
		// An empty stored key counts as unset; if no fee info is loaded either, the result is the
		// empty string.
		if (appKey.length() == 0 && feeInfo != null) {
			appKey = feeInfo.appKey;
		}
		return appKey;
	}

	public static String getUserAgent() {
		// The VM's http.agent property, or empty when that property is unset.
		return System.getProperty("http.agent", "");
	}

	/** kind: 0 id, 2 layout, 4 drawable. */
	public static int getResId(Context context, String name, int kind) {
		return context.getResources().getIdentifier(name, RES_KINDS[kind], context.getPackageName());
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, so null falls back to the empty string.
		return id == null ? "" : id;
	}

	/** The box's wired MAC address (else any other), "aa:bb:cc:dd:ee:ff". */
	public static String getMacAddress(Context context) {
		byte[] found = null;
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = nif.getHardwareAddress();
				// Only 6-byte addresses count. The first one found is kept until an interface
				// whose name starts with eth replaces it, so a wired port wins, and among several
				// eth ports the last one listed wins.
				if (address != null && address.length == 6 && (found == null || nif.getName().startsWith("eth"))) {
					found = address;
				}
			}
		} catch (Exception e) {
			// A failing enumeration is logged and keeps whatever address was found before the
			// failure.
			Logger.erro(e);
		}
		if (found == null) {
			// With no usable address, every box gets this same fixed value.
			return "02:00:00:00:00:00";
		}
		StringBuilder mac = new StringBuilder();
		for (byte b : found) {
			// Each byte becomes two hex digits separated by colons; %02x on a Byte uses its
			// unsigned value, so bytes 0x0a,0x1b,0x2c,0x3d,0x4e,0xff give 0a:1b:2c:3d:4e:ff.
			mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
		}
		return mac.toString();
	}

	/** The box's equipment code, which names its user on the server: "eth" and the MAC's digits. */
	public static String getEquipCode(Context context) {
		// For example, the MAC 0a:1b:2c:3d:4e:ff gives eth0a1b2c3d4eff.
		return "eth" + getMacAddress(context).replace(":", "");
	}

	/**
	 * Alias of getEquipCode.
	 */
	public static String getMachineCode(Context context) {
		return getEquipCode(context);
	}

	public static void saveUserInfo(Context context, String userId, String name, String token, String phone, int type) {
		// Stores the user in the private egame_user preferences; EgamePaidAmountActivity reads
		// user_id from there when StroageManager holds no user.
		context.getSharedPreferences("egame_user", Context.MODE_PRIVATE).edit().putString("user_id", userId)
				.putString("user_name", name).putString("access_token", token).putString("phone", phone)
				.putInt("type", type).commit();
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// Two digits per byte, so an MD5 is 32 characters long and an HMAC-SHA1 is 40.
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}
}
