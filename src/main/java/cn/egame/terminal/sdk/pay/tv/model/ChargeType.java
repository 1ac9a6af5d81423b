/*
 * Keeps only the status of a recharge option's JSON; a missing or non-numeric status reads as 0.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import org.json.JSONObject;

/**
 * One way to recharge; status 0 means it is offered.
 */
public class ChargeType
{
	public int status;

	public ChargeType(JSONObject json) {
		status = json.optInt("status");
	}
}
