/*
 * Runs one pay call end to end in a Robolectric test. It points all three fee hosts at a local
 * EgameServer, initialises the SDK on a built Activity with the fee-info resource, then pays for
 * the tool aliased gold100. The listener records its outcome in answer, while the test thread
 * pumps the main looper and watches for a started activity. The run ends on the first of an answer
 * or a new screen, and fails if neither appears within 15 seconds; the server is stopped in every
 * case.
 */
package cn.egame.terminal.sdk.pay.tv.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.egame.terminal.sdk.pay.tv.EgameTvPayCore;
import cn.egame.terminal.sdk.pay.tv.EgameTvPayListener;
import cn.egame.terminal.stub.EgameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's side of the SDK, run under Robolectric against the egame server stand-in: init with the
 * shipped fee info, pay for one tool, print what the listener gets or the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
	/**
	 * Volatile because the listener may set it from another thread than the test's; null means no
	 * outcome yet.
	 */
	private volatile String answer;

	@Test
	public void run() throws Exception {
		EgameServer server = EgameServer.start();
		try {
			EgameTvPayCore.setClientUserFeeHost(server.url(), server.url(), server.url());
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			EgameTvPayCore.init(game, readFeeInfo(), "12345678");
			System.out.println("init done: isInit=" + EgameTvPayCore.isInit());

			Map<String, String> params = new HashMap<String, String>();
			params.put(EgameTvPayCore.PAY_PARAMS_KEY_TOOLS_ALIAS, "gold100");
			EgameTvPayCore.pay(game, params, new EgameTvPayListener() {
				public void paySuccess(Map p) { answer = "paySuccess " + p; }
				public void payFailed(Map p, int code) { answer = "payFailed " + code + " " + p; }
				public void payCancel(Map p) { answer = "payCancel " + p; }
			});

			Intent screen = null;
			long end = System.currentTimeMillis() + 15000;
			// Idling the main looper lets posted callbacks run, and getNextStartedActivity removes
			// the intent it returns, so each screen is seen once; the 50 ms sleep gives work on
			// other threads time to finish.
			while (answer == null && screen == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(50);
			}
			if (answer != null) {
				System.out.println("listener: " + answer);
			}
			if (screen != null) {
				System.out.println("screen opened: " + screen.getComponent().getClassName());
			}
			if (answer == null && screen == null) {
				throw new AssertionError("no answer and no screen within 15 s");
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Reads the whole /feeinfo.json classpath resource in 4096-byte chunks into one byte array,
	 * the form init takes.
	 */
	private static byte[] readFeeInfo() throws Exception {
		InputStream in = ExampleGame.class.getResourceAsStream("/feeinfo.json");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
