package cn.egame.terminal.sdk.pay.tv;

import static cn.egame.terminal.sdk.pay.tv.TestSupport.await;
import static cn.egame.terminal.sdk.pay.tv.TestSupport.feeInfo;
import static cn.egame.terminal.sdk.pay.tv.TestSupport.payMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.egame.terminal.sdk.pay.tv.TestSupport.Answers;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;
import cn.egame.terminal.stub.EgameServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A game's calls into EgameTvPayCore against the server stand-in, then the error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EgameTvPayCoreTest {
    /**
     * An eight-digit channel that init accepts; a channel such as 12ab makes a later pay fail with
     * -203.
     */
    private static final String CHANNEL = "12345678";
    private EgameServer server;
    private Activity game;
    private final Answers answers = new Answers();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Static fields survive between tests in one JVM, so the dialog and the debug flag are
        // cleared here.
        EgameTvPayCore.progressDialog = null;
        Logger.IS_DEBUG_MODE = false;
        game = TestSupport.game();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initAsksTheSessionAndKeepsTheUaWhereItsReadersLook() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
        SharedPreferences log = game.getSharedPreferences("log", Context.MODE_PRIVATE);
        EgameTvPayCore.init(game, feeInfo(11), CHANNEL);
        // The UA must be in both the default and the "log" preferences, and exactly one session
        // request must have been made.
        await(() -> prefs.contains("UA") && log.contains("UA") && count("/api/v1/tv/session") == 1);
        assertTrue(prefs.getString("UA", "").contains("-EGAME-"));
        assertEquals(prefs.getString("UA", null), log.getString("UA", null));

        EgameTvPayCore.init(game, feeInfo(11), CHANNEL);   // once per install: no second UA request
        await(() -> count("/api/v1/tv/session") == 2);
        // Gives a late second UA request time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, count("/api/v1/tv/ua"));
    }

    @Test
    public void payLooksTheUserUpOrdersAndOpensThePayScreen() throws Exception {
        Intent screen = TestSupport.openPayScreen(game, answers, "gold100");
        assertEquals(EgamePayViewCore.class.getName(), screen.getComponent().getClassName());
        assertTrue(answers.isEmpty());
        int userId = server.user(SignUtil.getEquipCode(game)).id;
        assertEquals(userId, StroageManager.ShareInstance().userInfoBean.getId());
        // In the example fee info, gold100 is ordered as fee point 101.
        assertTrue(count("/api/v1/aidou/balance") == 1 && requested("/api/v1/charge/tv/order?", "fee_point_id=101"));
    }

    @Test
    public void payForAGuangdongAccountSkipsTheUserLookup() throws Exception {
        EgameTvPayCore.init(game, feeInfo(11), CHANNEL);
        Map<String, String> map = payMap("gold100");
        // With a Guangdong account and token in the map, no equip lookup is made and the token
        // becomes the stored access token.
        map.put(EgameTvPayCore.PAY_PARAMS_KEY_GUANGDONG_ACCOUNT, "gd1");
        map.put(EgameTvPayCore.PAY_PARAMS_KEY_GUANGDONG_USER_TOKEN, "gdtoken");
        EgameTvPayCore.pay(game, map, answers);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(0, count("/api/v1/user/equip"));
        assertEquals("gdtoken", StroageManager.ShareInstance().accessToken);
        assertTrue(requested("/api/v1/charge/tv/order?", "guangdong_user_id=gd1"));
    }

    @Test
    public void payWithInitPaysOnceTheSessionAnswers() throws Exception {
        EgameTvPayCore.payWithInit(game, payMap("gold300"), answers, feeInfo(11), CHANNEL);
        // Waits for either an answer or a started screen, so a refused pay shows up as an answer
        // instead of a timeout.
        await(() -> !answers.isEmpty() || shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("[]", answers.toString());
        assertEquals(EgamePayViewCore.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requested("/api/v1/charge/tv/order?", "fee_point_id=102"));
    }

    @Test
    public void payForOldSdkPaysInsideTheTvClientOnly() throws Exception {
        Map<String, String> old = new HashMap<String, String>();
        old.put("EGAME_TV_CPCODE", "C0000001");
        old.put("EGAME_TV_GAMECODE", "5001001");
        old.put("EGAME_TV_TOOLID", "7");
        old.put("EGAME_TV_TOOLDESC", "a sword");
        old.put("EGAME_TV_PRICE", "3");
        EgameTvPayCore.payForOldSdk(game, old, answers);
        // Outside the TV client the old-SDK call answers -400 at once, with no wait.
        assertEquals("[failed:-400]", answers.toString());

        answers.clear();
        // A wrapper that reports the TV client's package name, the case in which the old-SDK path
        // goes on to order.
        Context tvClient = new ContextWrapper(game) {
            @Override
            public String getPackageName() {
                return "com.egame.tv";
            }
        };
        EgameTvPayCore.payForOldSdk(tvClient, old, answers);
        await(() -> !answers.isEmpty() || shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("[]", answers.toString());
        assertEquals(EgamePayViewCore.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The old map's tool id and price become the order's fee point and money.
        assertTrue(requested("/api/v1/charge/tv/order?", "fee_point_id=7", "money=3"));
    }

    @Test
    public void isInitAndLaterRequestsGoToTheHostsSet() throws Exception {
        // Checked before any init in this test; TestSupport.server() cleared the initialized flag.
        assertFalse(EgameTvPayCore.isInit());
        EgameServer other = EgameServer.start();
        try {
            EgameTvPayCore.setClientUserFeeHost(other.url(), other.url(), other.url());
            EgameTvPayCore.init(game, feeInfo(11), CHANNEL);
            assertTrue(EgameTvPayCore.isInit());
            await(() -> other.requests.size() == 2 && PreferenceManager.getDefaultSharedPreferences(game).contains("UA"));
            assertTrue(server.requests.isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void gdCheckAuthLogsTheServersAnswer() throws Exception {
        // The answer is logged under the debug-only tag, so debug mode must be on for ShadowLog to
        // capture it.
        Logger.IS_DEBUG_MODE = true;
        server.useAsProxy();
        EgameTvPayCore.gdCheckAuth("tok1");
        await(() -> ShadowLog.getLogsForTag("EgameTvPay").stream().anyMatch(l -> l.msg.startsWith("#gdCheckAuth answer")));
        assertTrue(requested("/guangdong/check_request?", "userToken=tok1"));
        // The logged text holds the server's raw JSON answer.
        assertTrue(ShadowLog.getLogsForTag("EgameTvPay").stream().anyMatch(l -> l.msg.contains("\"result\":\"1\"")));
    }

    @Test
    public void initFailuresReachTheNextPay() throws Exception {
        // Bytes that don't parse as fee info leave the SDK uninitialised; the error reaches the
        // game only at the next pay, as -101.
        EgameTvPayCore.init(game, "not a fee info".getBytes("UTF-8"), CHANNEL);
        assertFalse(EgameTvPayCore.isInit());
        EgameTvPayCore.pay(game, payMap("gold100"), answers);
        // A non-numeric channel shows up at the following pay as -203.
        EgameTvPayCore.init(game, feeInfo(11), "12ab");
        EgameTvPayCore.pay(game, payMap("gold100"), answers);
        assertEquals("[failed:-101, failed:-203]", answers.toString());
    }

    @Test
    public void unknownToolAliasIsRefused() throws Exception {
        // An alias missing from the fee info is refused with -202 before any order request, so no
        // screen starts and openPayScreen returns null.
        assertNull(TestSupport.openPayScreen(game, answers, "gold999"));
        assertEquals("[failed:-202]", answers.toString());
        assertFalse(requested("/api/v1/charge/tv/order"));
    }

    @Test
    public void priceMustBeANumberFrom0To10000() throws Exception {
        // Game type 12 here, paid with a map that has only a price; the other tests use type 11
        // with an alias.
        EgameTvPayCore.init(game, feeInfo(12), CHANNEL);
        for (String price : Arrays.asList("abc", "10001", "-1", "10000")) {
            set("lastPayTime", 0L);   // doPay runs on the lookup's answer: one pay at a time
            final int before = answers.size();
            EgameTvPayCore.pay(game, priceMap(price), answers);
            await(() -> answers.size() > before || shadowOf(game).peekNextStartedActivity() != null);
        }
        // abc, 10001 and -1 each give -106, while 10000 is the upper bound and is accepted.
        assertEquals("[failed:-106, failed:-106, failed:-106]", answers.toString());
        assertEquals(EgamePayViewCore.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The accepted price goes to the order unchanged as money.
        assertTrue(requested("/api/v1/charge/tv/order?", "money=10000"));
    }

    @Test
    public void aSecondPayWithinASecondIsRefused() throws Exception {
        EgameTvPayCore.init(game, feeInfo(11), CHANNEL);
        EgameTvPayCore.pay(game, payMap("gold100"), answers);
        // The second call comes within a second of the first and is refused with -206, while the
        // first still orders and opens the screen.
        EgameTvPayCore.pay(game, payMap("gold100"), answers);
        await(() -> !answers.isEmpty() && shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("[failed:-206]", answers.toString());
        assertEquals(1, count("/api/v1/charge/tv/order"));
    }

    private int count(String path) {
        // requests is filled from the server's threads, so it is read under its own lock.
        synchronized (server.requests) {
            // Counts requests whose path starts with the prefix; the query string doesn't affect
            // the match.
            return (int) server.requests.stream().filter(r -> r.startsWith(path)).count();
        }
    }

    private boolean requested(String path, String... params) {
        synchronized (server.requests) {
            // True when one request contains the path and every param as substrings; for example,
            // fee_point_id=101 also matches fee_point_id=1010.
            return server.requests.stream().anyMatch(r -> r.contains(path) && Arrays.stream(params).allMatch(r::contains));
        }
    }

    private static Map<String, String> priceMap(String price) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(EgameTvPayCore.PAY_PARAMS_KEY_TOOLS_PRICE, price);
        return map;
    }

    private static void set(String name, Object value) throws Exception {
        // Reflection on a private static field of EgameTvPayCore; the target is null because the
        // field is static.
        Field field = EgameTvPayCore.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
