/*
 * Receives a string response. doInBackground passes the body through unchanged, so onSuccess logs
 * the raw answer, and a failure logs only the exception message. Nothing is stored or returned to
 * the game.
 */
package cn.egame.terminal.sdk.pay.tv;

import cn.egame.terminal.net.exception.TubeException;
import cn.egame.terminal.net.listener.StringTubeListener;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

/**
 * Answer of gdCheckAuth's Guangdong check: the server's answer goes to the log.
 */
class GdAuthCallback implements StringTubeListener
{
	@Override
	public Object doInBackground(Object body) {
		return body;
	}

	@Override
	public void onSuccess(Object result) {
		Logger.lazy("#gdCheckAuth answer = " + result);
	}

	@Override
	public void onFailed(TubeException e) {
		Logger.lazy("#gdCheckAuth failed: " + e.getMessage());
	}
}
