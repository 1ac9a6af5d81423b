/*
 * Both methods build TubeOptions for one HTTP method and hand the URL and the TubeTask to the
 * shared FastTube instance. send carries everything in the URL, and post adds the form pairs.
 * Neither method uses the context, and both log the full URL at debug level.
 */
package cn.egame.terminal.sdk.pay.tv.common;

import android.content.Context;

import cn.egame.terminal.net.FastTube;
import cn.egame.terminal.net.core.TubeOptions;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends one request through FastTube; the TubeTask parses the answer off the main thread and
 * hands it to its callback on the main thread.
 */
public final class HttpSender {

	public static void send(Context context, String url, TubeTask task) {
		Logger.d("HttpSender", "GET " + url);
		TubeOptions options = new TubeOptions.Builder().setHttpMethod(TubeOptions.HTTP_GET).create();
		FastTube.getInstance().getString(url, options, task);
	}

	public static void post(Context context, String url, TubeTask task, List<NameValuePair> params) {
		Logger.d("HttpSender", "POST " + url + " " + params);
		TubeOptions options = new TubeOptions.Builder().setHttpMethod(TubeOptions.HTTP_POST)
				.setPostParams(params).create();
		FastTube.getInstance().getString(url, options, task);
	}
}
