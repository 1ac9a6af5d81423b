/*
 * Keeps the server's pay-channel JSON object as it came, without reading any field.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * A pay channel, as the server sent it.
 */
public class PayChannel
{
	public final JSONObject json;

	public PayChannel(JSONObject json) {
		this.json = json;
	}
}
