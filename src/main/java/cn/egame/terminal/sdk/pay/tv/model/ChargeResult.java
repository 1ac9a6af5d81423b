/*
 * Holds the server's JSON object unchanged; no field is read or checked.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * The result of a recharge, as the server sent it.
 */
public class ChargeResult
{
	public final JSONObject json;

	public ChargeResult(JSONObject json) {
		this.json = json;
	}
}
