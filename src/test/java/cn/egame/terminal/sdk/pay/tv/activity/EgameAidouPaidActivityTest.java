package cn.egame.terminal.sdk.pay.tv.activity;

import static cn.egame.terminal.sdk.pay.tv.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.EgamePayViewCore;
import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.TestSupport;
import cn.egame.terminal.sdk.pay.tv.activity.alipay.AlipayMainActivity;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.stub.EgameServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EgameAidouPaidActivityTest {
    private final TestSupport.Answers answers = new TestSupport.Answers();
    private EgameServer server;
    private Activity payView;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void paysTheToolWithAidouFromThePayScreen() throws Exception {
        EgameAidouPaidActivity aidou = openAidou(8);
        // The tool costs 5 and a balance of 8 covers it, so the balance layout is shown.
        assertEquals("8", text(aidou, "text_balance"));
        assertEquals("您确定支付5爱豆吗?", text(aidou, "text_prompt"));
        holdTransaction(aidou);
        // This second ensure pays with the transaction that the first one opened.
        click(aidou, "btn_ensure");
        await(aidou::isFinishing);
        assertEquals("付费成功!", ShadowToast.getTextOfLatestToast());
        // 8 minus the price of 5 leaves 3 on the server.
        assertEquals(3, server.user(SignUtil.getEquipCode(aidou)).balance);
        // The pay screen receives the Aidou screen's result and only then answers the game.
        assertEquals(Arrays.asList("success"), answer(payView, aidou));
    }

    @Test
    public void shortBalanceRechargesThroughAlipayAndComesBackCharged() throws Exception {
        EgameAidouPaidActivity aidou = openAidou(2);
        // A balance of 2 is below the price of 5, so the short-balance layout shows instead.
        assertFalse(shown(aidou, "linearLayout1"));
        assertEquals("2", text(aidou, "text_number"));
        click(aidou, "btn_paid");
        EgamePaidAmountActivity recharge = opened(aidou, EgamePaidAmountActivity.class);
        await(() -> shown(recharge, "btn_qr_pay"));
        // With no bound Alipay account, only the QR option is visible.
        assertFalse(shown(recharge, "btn_fast_pay"));
        click(recharge, "btn_qr_pay");
        Intent qr = shadowOf(recharge).getNextStartedActivity();
        // A top-up carries an empty game id, and its price is 3, the 5 needed minus the balance of
        // 2.
        assertEquals("", qr.getStringExtra("gameId"));
        assertEquals("3", qr.getStringExtra("price"));
        assertEquals(AlipayMainActivity.PAY_TYPE_NORMAL, qr.getIntExtra("payType", -1));
        // The QR code bound an account but timed out: the screen now offers that account.
        server.boundAccount = "fan@example.com";
        // Result code 0 is RESULT_CANCELED; the screen acts on the updateFeeType extra.
        shadowOf(recharge).receiveResult(qr, 0, new Intent().putExtra("updateFeeType", true));
        await(() -> shown(recharge, "btn_fast_pay") && shown(recharge, "btn_unbind"));
        assertFalse(shown(recharge, "btn_qr_pay"));
        click(recharge, "btn_fast_pay");
        Intent fast = shadowOf(recharge).getNextStartedActivity();
        assertEquals(AlipayMainActivity.PAY_TYPE_FAST, fast.getIntExtra("payType", -1));
        assertEquals("fan@example.com", fast.getStringExtra("aliPayId"));
        // The server balance is raised to 5 before the charge result, so the reloaded balance
        // covers the price.
        server.user(SignUtil.getEquipCode(aidou)).balance = 5;
        // isCharge true makes the recharge screen finish as charged.
        shadowOf(recharge).receiveResult(fast, 0, new Intent().putExtra("isCharge", true));
        await(recharge::isFinishing);
        // Passes the recharge result back to the Aidou screen, which then shows its toast and
        // reloads the balance.
        answer(aidou, recharge);
        assertEquals("充值成功!", ShadowToast.getTextOfLatestToast());
        await(() -> shown(aidou, "linearLayout1"));
        assertEquals("5", text(aidou, "text_balance"));
    }

    @Test
    public void backCancelsAndWithATransactionAsksTheServerFirst() throws Exception {
        EgameAidouPaidActivity aidou = openAidou(8);
        Intent intent = aidou.getIntent();
        // Back with no open transaction finishes at once with pay_result 2.
        back(aidou);
        assertEquals(2, shadowOf(aidou).getResultIntent().getIntExtra("pay_result", -1));

        // Reopens the same intent twice, once with the server reporting the order unpaid and once
        // paid.
        for (boolean charged : new boolean[] {false, true}) {
            server.paid = charged;
            EgameAidouPaidActivity again = Robolectric.buildActivity(EgameAidouPaidActivity.class, intent).setup().get();
            await(() -> shown(again, "linearLayout1"));
            holdTransaction(again);
            // With a transaction held, back first asks the server whether it was charged: paid
            // gives result 0 and unpaid gives 2.
            back(again);
            await(again::isFinishing);
            assertEquals(charged ? "付费成功!" : "对不起,您未付费成功,请再次尝试", ShadowToast.getTextOfLatestToast());
            assertEquals(charged ? 0 : 2, shadowOf(again).getResultIntent().getIntExtra("pay_result", -1));
        }
        // Backing out never changes the server balance of 8, paid or not.
        assertEquals(8, server.user(SignUtil.getEquipCode(aidou)).balance);
        // Only the first Aidou screen's result goes back to the pay screen, and the game hears
        // cancel.
        assertEquals(Arrays.asList("cancel"), answer(payView, aidou));
    }

    @Test
    public void aFailedTransactionEndsThePayAsFailed() throws Exception {
        EgameAidouPaidActivity aidou = openAidou(8);
        server.stop();
        click(aidou, "btn_ensure");
        await(aidou::isFinishing);
        assertEquals("获取爱豆支付的交易号失败!", ShadowToast.getTextOfLatestToast());
        // The failed transaction reaches the game as code -2.
        assertEquals(Arrays.asList("failed:-2"), answer(payView, aidou));
    }

    /** The pay screen for the 5-coin tool, its user given this balance and, when complete, a password and a phone. */
    static Activity payScreen(EgameServer server, TestSupport.Answers answers, int balance, boolean complete)
            throws Exception {
        Activity game = TestSupport.game();
        // The user record is found by the equip code the SDK will send, so these settings apply to
        // its later lookup.
        EgameServer.User user = server.user(SignUtil.getEquipCode(game));
        user.balance = balance;
        if (complete) {
            // Status 2 means a password is set; with a phone as well the user counts as complete.
            user.status = 2;
            user.phone = "13800000000";
        }
        Intent intent = TestSupport.openPayScreen(game, answers, "gold300");
        return Robolectric.buildActivity(EgamePayViewCore.class, intent).setup().get();
    }

    private EgameAidouPaidActivity openAidou(int balance) throws Exception {
        payView = payScreen(server, answers, balance, true);
        click(payView, "egame_pay_aidou");
        EgameAidouPaidActivity aidou = opened(payView, EgameAidouPaidActivity.class);
        // Either layout means the balance lookup has answered.
        await(() -> shown(aidou, "linearLayout1") || shown(aidou, "egame_tv_ll_pay_short"));
        return aidou;
    }

    /** The first ensure opens the transaction; the balance is reloaded once it is held. */
    private void holdTransaction(EgameAidouPaidActivity aidou) throws Exception {
        // Counts balance requests first, so the wait below only sees the reload that follows the
        // held transaction.
        long before = server.requests.stream().filter(r -> r.startsWith("/api/v1/aidou/balance")).count();
        click(aidou, "btn_ensure");
        await(() -> server.requests.stream().filter(r -> r.startsWith("/api/v1/aidou/balance")).count() > before);
    }

    private static void back(Activity activity) {
        // onKeyDown must return true, meaning the screen handled the back key itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** The screen that from started, opened with its intent. */
    static <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands child's result to caller; the game's answers so far. */
    static TestSupport.Answers answer(Activity caller, Activity child) throws Exception {
        // receiveResult needs the intent the child was started with, so the result matches the
        // caller's request.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // An await whose condition is already true just idles the main looper once.
        await(() -> true);
        // The listener is the Answers passed to pay, kept in the shared state.
        return (TestSupport.Answers) StroageManager.ShareInstance().listener;
    }

    static View view(Activity activity, String id) {
        // Ids are found by name at run time, so these helpers work from any package.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }

    static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static boolean shown(Activity activity, String id) {
        return view(activity, id).getVisibility() == View.VISIBLE;
    }
}
