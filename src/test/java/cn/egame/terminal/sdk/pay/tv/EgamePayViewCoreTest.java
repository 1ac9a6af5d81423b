package cn.egame.terminal.sdk.pay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.activity.alipay.AlipayMainActivity;
import cn.egame.terminal.stub.EgameServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EgamePayViewCoreTest {
    private EgameServer server;
    private final TestSupport.Answers answers = new TestSupport.Answers();
    private EgamePayViewCore screen;

    @Before
    public void openScreen() throws Exception {
        server = TestSupport.server();
        Intent intent = TestSupport.openPayScreen(TestSupport.game(), answers, "gold300");
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the test reads them.
        screen = Robolectric.buildActivity(EgamePayViewCore.class, intent).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Alipay answers an order; the screen asks the server for its state and answers the game with it. */
    private void payByAlipay() throws Exception {
        assertEquals("Example Game", ((TextView) screen.findViewById(R.id.egame_pay_game_name)).getText().toString());
        assertEquals("5元", ((TextView) screen.findViewById(R.id.egame_pay_price)).getText().toString());
        screen.findViewById(R.id.egame_pay_alipay).performClick();
        Intent alipay = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlipayMainActivity.class.getName(), alipay.getComponent().getClassName());
        assertEquals("5001001", alipay.getStringExtra("gameId"));
        assertEquals("5", alipay.getStringExtra("price"));
        try (InputStream in = new URL(server.url() + "/api/v1/alipay/qrcode").openStream()) {
            String order = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("ext").getString("correlator");
            // Both tests return RESULT_CANCELED, so the outcome comes from the server's order
            // state, not from the result code.
            shadowOf(screen).receiveResult(alipay, Activity.RESULT_CANCELED, new Intent().putExtra("correlator", order));
        }
        // The server's answer is handled off the main thread, so the main looper is idled until
        // the listener has been called.
        TestSupport.await(() -> !answers.isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnpaidAlipayOrderAnswersFailed() throws Exception {
        payByAlipay();
        // An unpaid order reaches the game as a failure with the screen's Alipay failure code.
        assertEquals(Arrays.asList("failed:" + EgamePayViewCore.CODE_ALIPAY_FAILED), answers);
    }

    @Test
    public void aPaidAlipayOrderAnswersSuccess() throws Exception {
        server.paid = true;
        payByAlipay();
        assertEquals(Arrays.asList("success"), answers);
    }

    @Test
    public void backCancelsOnce() {
        screen.onBackPressed();
        // The second back press must not answer the game again.
        screen.onBackPressed();
        assertEquals(Arrays.asList("cancel"), answers);
        assertTrue(screen.isFinishing());
    }
}
