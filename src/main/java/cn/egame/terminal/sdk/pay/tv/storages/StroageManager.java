/*
 * Keeps the state of one pay in a single process-wide instance: the pay flow writes the fee info,
 * chosen point, user, token and listener into the public fields, and later steps read them back.
 * The order fields gathered by setFeeMaps keep their insertion order.
 */
package cn.egame.terminal.sdk.pay.tv.storages;

import android.content.Context;
import android.text.TextUtils;

import cn.egame.terminal.sdk.pay.tv.EgameTvPayListener;
import cn.egame.terminal.sdk.pay.tv.model.FeeInfo;
import cn.egame.terminal.sdk.pay.tv.model.FeePoint;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of the current pay: the game's fee info, the chosen fee point, the user, the game's
 * listener and params, and the extra order fields that the game passes in its pay map.
 */
public final class StroageManager
{
	private static StroageManager instance;

	public int channelId;
	public String channelIdTv;
	public FeeInfo feeInfo;
	public byte[] feeInfoByte;
	public byte[] feeInfoByteDownLoad;
	public FeePoint feePoint;
	public UserInfoBean userInfoBean;
	public String accessToken;
	public String correlator;
	public EgameTvPayListener listener;
	public Map payParams;
	public boolean isDownload;
	/**
	 * A LinkedHashMap so the fields come out in the order they were first set; putting an existing
	 * key again keeps its place.
	 */
	private final Map<String, String> feeMaps = new LinkedHashMap<String, String>();

	/**
	 * Created lazily on first call, and synchronized so two threads can't each create one. The
	 * tests clear instance by reflection to start fresh.
	 */
	public static synchronized StroageManager ShareInstance() {
		if (instance == null) {
			instance = new StroageManager();
		}
		return instance;
	}

	/** An order field for the next order; a null value drops the field. */
	public void setFeeMaps(String key, String value) {
		if (value == null) {
			feeMaps.remove(key);
		} else {
			feeMaps.put(key, value);
		}
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes show up in later orders.
	 */
	public Map<String, String> getFeeMaps() {
		return feeMaps;
	}

	/** The TV channel found at init, else the one saved in the "log" preferences. */
	public String getChannelTv(Context context) {
		// A null or empty channelIdTv falls through to the saved value, or to the default when
		// nothing is saved.
		if (!TextUtils.isEmpty(channelIdTv)) {
			return channelIdTv;
		}
		return context.getSharedPreferences("log", Context.MODE_PRIVATE).getString("CHANNEL", "00000000");
	}
}
