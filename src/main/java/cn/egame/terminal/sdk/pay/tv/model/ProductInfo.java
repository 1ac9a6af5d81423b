/*
 * Keeps the server's product JSON as it came; nothing here rejects a null object.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * A product, as the server sent it; the object may be null.
 */
public class ProductInfo
{
	public final JSONObject json;

	public ProductInfo(JSONObject json) {
		this.json = json;
	}
}
