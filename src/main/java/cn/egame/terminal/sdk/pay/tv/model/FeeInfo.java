/*
 * Holds a game's fee data exactly as given to the constructor and finds one of its fee points by
 * alias or by price. Both lookups scan feePoints in list order and return the first match, or null
 * when nothing matches.
 */
package cn.egame.terminal.sdk.pay.tv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's fee info: who sells it, the game, and the fee points (tools) it sells.
 */
public class FeeInfo
{
	public String cpCode;
	public String cpName;
	public long appId;
	public String appName;
	public String appKey;
	public int gameType;
	public List<FeePoint> feePoints;
	public long[] prices;
	public ArrayList<String> packageNames;

	public FeeInfo(String cpCode, String cpName, long appId, String appName, String appKey, int gameType,
			List<FeePoint> feePoints, long[] prices, ArrayList<String> packageNames) {
		this.cpCode = cpCode;
		this.cpName = cpName;
		this.appId = appId;
		this.appName = appName;
		this.appKey = appKey;
		this.gameType = gameType;
		// The list is stored by reference and must not be null, or both lookups throw.
		this.feePoints = feePoints;
		this.prices = prices;
		this.packageNames = packageNames;
	}

	/**
	 * A null argument never matches, because equals is only called on a non-null point alias and
	 * equals(null) is false.
	 */
	public FeePoint getFeePointByToolsAlias(String toolsAlias) {
		for (FeePoint feePoint : feePoints) {
			if (feePoint.toolsAlias != null && feePoint.toolsAlias.equals(toolsAlias)) {
				return feePoint;
			}
		}
		return null;
	}

	/**
	 * With two points at the same price the earlier one wins; for example, points priced 5 and 5
	 * give the first.
	 */
	public FeePoint getFeePointByToolsMoney(int toolsMoney) {
		for (FeePoint feePoint : feePoints) {
			if (feePoint.toolsMoney == toolsMoney) {
				return feePoint;
			}
		}
		return null;
	}
}
