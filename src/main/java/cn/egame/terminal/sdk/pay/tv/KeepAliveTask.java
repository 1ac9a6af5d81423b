/*
 * Runnable that holds one byte, fixed at construction, which each run only writes to the log.
 */
package cn.egame.terminal.sdk.pay.tv;

import cn.egame.terminal.sdk.pay.tv.utils.Logger;

/**
 * The keep-alive tick that init starts on its own thread: it logs the tick and returns.
 */
class KeepAliveTask implements Runnable
{
	private final byte tick;

	KeepAliveTask(byte tick) {
		this.tick = tick;
	}

	@Override
	public void run() {
		Logger.lazy("************ keep alive tick " + tick);
	}
}
