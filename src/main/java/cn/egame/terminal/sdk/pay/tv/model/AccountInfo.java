package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * The account as the server returns it after a change: its id, name and status.
 */
public class AccountInfo
{
	private int id;
	private String name;
	private int status;

	public AccountInfo(JSONObject json) {
		id = json.optInt("id");
		name = json.optString("name");
		status = json.optInt("status");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}
}
