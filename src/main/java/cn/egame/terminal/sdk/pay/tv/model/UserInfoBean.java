/*
 * Holds a box user's id, name, phone, status and token read from one JSON object, with getters and
 * a few setters for the rest of the SDK.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import android.content.Context;

import org.json.JSONObject;

/**
 * The platform user of this box: status 2 means a password is set.
 */
public class UserInfoBean
{
	private int id;
	private String name;
	private String phone;
	private int status;
	private String access_token;

	public UserInfoBean() {
	}

	/**
	 * The context is not used here. Missing fields give 0 or an empty string, except access_token,
	 * which stays null when absent.
	 */
	public UserInfoBean(JSONObject json, Context context) {
		id = json.optInt("id");
		name = json.optString("name");
		phone = json.optString("phone");
		status = json.optInt("status");
		access_token = json.optString("access_token", null);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getStatus() {
		return status;
	}

	public String getAccess_token() {
		return access_token;
	}
}
