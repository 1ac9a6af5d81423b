/*
 * The game's pay callback; payFailed's code comes from the step that failed, such as -1 to -3 from
 * the pay screen or -17 from the user lookup.
 */
package cn.egame.terminal.sdk.pay.tv;

import java.util.Map;

/**
 * What a game hands to EgameTvPayCore to learn the outcome of a pay call. Each answer carries the
 * pay params that the game passed in.
 */
public interface EgameTvPayListener
{
	void paySuccess(Map params);

	void payFailed(Map params, int errorCode);

	void payCancel(Map params);
}
