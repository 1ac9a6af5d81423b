package cn.egame.terminal.sdk.pay.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.stub.EgameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the tests share: the server stand-in, a game, its listener, and the way to the pay screen. */
public final class TestSupport {

    /** A fresh stand-in with the SDK pointed at it, and the SDK's static state as on a new start. */
    public static EgameServer server() throws Exception {
        set(EgameTvPayCore.class, "lastPayTime", 0L);
        set(EgameTvPayCore.class, "initialized", false);
        set(EgameTvPayCore.class, "initDone", false);
        set(StroageManager.class, "instance", null);
        EgameServer server = EgameServer.start();
        EgameTvPayCore.setClientUserFeeHost(server.url(), server.url(), server.url());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-thread messages queued so far, so results posted from background
            // threads reach their callbacks before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with this message once ten seconds have passed; the condition is tested first,
            // so one that holds just at the deadline still passes.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // A short sleep gives background threads time to progress between idles.
            Thread.sleep(20);
        }
    }

    /** The example's fee-info file, with the given game type. */
    public static byte[] feeInfo(int gameType) throws Exception {
        // Loaded from the root of the test classpath; a missing file gives null and fails at the
        // first read.
        InputStream in = TestSupport.class.getResourceAsStream("/feeinfo.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the whole file in 4 KB chunks until read reports the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // Replaces gameType in the parsed JSON and serialises it again, leaving the other fields
        // as in the file.
        return json.put("gameType", gameType).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static Activity game() {
        // setup() brings the bare activity to resumed, so it can start other activities.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A pay map for one tool of the example's fee info. */
    public static Map<String, String> payMap(String toolsAlias) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(EgameTvPayCore.PAY_PARAMS_KEY_TOOLS_ALIAS, toolsAlias);
        return map;
    }

    /** Inits the SDK in the game, pays for the tool and returns the intent of the pay screen it opens. */
    public static Intent openPayScreen(Activity game, Answers answers, String toolsAlias) throws Exception {
        // Always uses channel 12345678 and game type 11.
        EgameTvPayCore.init(game, feeInfo(11), "12345678");
        EgameTvPayCore.pay(game, payMap(toolsAlias), answers);
        await(() -> !answers.isEmpty() || shadowOf(game).peekNextStartedActivity() != null);
        // Null when the pay ended with an answer instead of starting a screen; getNext also takes
        // the intent off the queue.
        return shadowOf(game).getNextStartedActivity();
    }

    /** The game's listener: "success", "failed:CODE" or "cancel", in order. */
    public static final class Answers extends ArrayList<String> implements EgameTvPayListener {
        @Override
        public void paySuccess(Map params) {
            add("success");
        }

        @Override
        public void payFailed(Map params, int errorCode) {
            // The code goes into the string, e.g. -202 becomes failed:-202.
            add("failed:" + errorCode);
        }

        @Override
        public void payCancel(Map params) {
            add("cancel");
        }
    }

    /**
     * Writes a private static field; the target is null because the field is static.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
