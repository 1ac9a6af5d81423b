/*
 * A plain holder of one tool's server flag, price, id, name and alias, set once by the
 * constructor; FeeInfo matches on toolsMoney and toolsAlias.
 */
package cn.egame.terminal.sdk.pay.tv.model;

/**
 * One tool that a game sells: its flag and id on the server, its price in yuan, name and alias.
 */
public class FeePoint
{
	public long toolsFlag;
	public int toolsMoney;
	public long toolsId;
	public String toolsName;
	public String toolsAlias;

	public FeePoint(long toolsFlag, int toolsMoney, long toolsId, String toolsName, String toolsAlias) {
		this.toolsFlag = toolsFlag;
		this.toolsMoney = toolsMoney;
		this.toolsId = toolsId;
		this.toolsName = toolsName;
		this.toolsAlias = toolsAlias;
	}
}
