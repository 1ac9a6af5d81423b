/*
 * Wraps the reply's JSON object as it is; no field is parsed or checked.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * The account as the server returns it after a change.
 */
public class AccountInfo
{
	public final JSONObject json;

	public AccountInfo(JSONObject json) {
		this.json = json;
	}
}
