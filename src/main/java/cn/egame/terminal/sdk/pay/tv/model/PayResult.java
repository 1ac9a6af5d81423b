/*
 * Keeps the server's pay-result JSON object as it came, without reading any field.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * The result of a pay, as the server sent it.
 */
public class PayResult
{
	public final JSONObject json;

	public PayResult(JSONObject json) {
		this.json = json;
	}
}
