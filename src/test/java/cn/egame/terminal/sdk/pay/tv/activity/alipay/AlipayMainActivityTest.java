/*
 * Tests the Alipay screen in its three modes against the stub server, and how its result travels
 * back to the pay or recharge screen. In normal mode it shows a QR code, waits for authorisation,
 * then polls the order. In fast mode a confirm dialog pays with the bound account. In unbind mode
 * it unbinds that account. Every controller built by open is kept so stop can destroy it and end
 * its polling before the server stops. Tests observe progress through request paths under
 * /api/v1/alipay/, QR visibility, the shared DialogHolder.dialog, toasts and the result intent,
 * which they hand back by hand with receiveResult.
 */
package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.EgamePayViewCore;
import cn.egame.terminal.sdk.pay.tv.EgameTvPayCore;
import cn.egame.terminal.sdk.pay.tv.R;
import cn.egame.terminal.sdk.pay.tv.TestSupport;
import cn.egame.terminal.sdk.pay.tv.activity.EgamePaidAmountActivity;
import cn.egame.terminal.sdk.pay.tv.common.DialogHolder;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.stub.EgameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlipayMainActivityTest {
    private EgameServer server;
    /**
     * Holds every controller this test built; stop destroys each one.
     */
    private final List<ActivityController<AlipayMainActivity>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    /** Destroying the screens ends their polls: AsyncTask is serial. */
    @After
    public void stop() {
        for (ActivityController<AlipayMainActivity> c : opened) {
            c.destroy();
        }
        server.stop();
    }

    private AlipayMainActivity open(Intent intent) {
        ActivityController<AlipayMainActivity> c = Robolectric.buildActivity(AlipayMainActivity.class, intent);
        opened.add(c);
        return c.setup().get();
    }

    private AlipayMainActivity open(int payType, String aliPayId) {
        // Builds the extras by hand, without a launching screen. The userId 1001 matches the id
        // rechargeScreen stores.
        return open(new Intent().putExtra("gameId", "5001001").putExtra("toolId", "102").putExtra("price", "5")
                .putExtra("cpCode", "C0000001").putExtra("serialStr", "S1").putExtra("userId", "1001")
                .putExtra("payType", payType).putExtra("aliPayId", aliPayId));
    }

    private boolean asked(String path) {
        // A prefix match, so "order_state" matches any poll while "order_state?correlator=X" pins
        // it to one order.
        return server.requests.stream().anyMatch(r -> r.startsWith("/api/v1/alipay/" + path));
    }

    private static boolean qrShown(AlipayMainActivity a) {
        // Counts the QR code as shown only when its layout is visible and the image actually holds
        // a drawable.
        return a.findViewById(R.id.egame_tv_fee_alipay_layout).getVisibility() == View.VISIBLE
                && ((ImageView) a.findViewById(R.id.qr_code)).getDrawable() != null;
    }

    private static void back(Activity a) {
        // Sends both down and up, so a handler that acts on either edge sees the press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The recharge screen of a user with this account bound, once it shows its buttons. */
    private EgamePaidAmountActivity rechargeScreen(String account) throws Exception {
        // The stub gets the bound account, and a user with id 1001 is placed in storage before the
        // recharge screen loads.
        server.boundAccount = account;
        UserInfoBean user = new UserInfoBean();
        user.setId(1001);
        StroageManager.ShareInstance().userInfoBean = user;
        EgamePaidAmountActivity r = Robolectric.buildActivity(EgamePaidAmountActivity.class,
                new Intent().putExtra("aidouNum", "10")).setup().get();
        // The test waits for btn_fast_pay to become visible before any click.
        TestSupport.await(() -> r.findViewById(R.id.btn_fast_pay).getVisibility() == View.VISIBLE);
        return r;
    }

    @Test
    public void normalModeShowsTheQrCodeAuthorisesPaysAndTheGameHearsSuccess() throws Exception {
        TestSupport.Answers answers = new TestSupport.Answers();
        EgamePayViewCore payScreen = Robolectric.buildActivity(EgamePayViewCore.class,
                TestSupport.openPayScreen(TestSupport.game(), answers, "gold300")).setup().get();
        payScreen.findViewById(R.id.egame_pay_alipay).performClick();
        // Robolectric records the started intent without launching it, so the test builds the
        // Alipay screen from that intent itself.
        Intent started = shadowOf(payScreen).getNextStartedActivity();
        AlipayMainActivity alipay = open(started);
        TestSupport.await(() -> qrShown(alipay));
        // The QR order's correlator is shown as the serial, and the price 5 is shown with two
        // decimals as 5.00.
        String qrOrder = alipay.correlator;
        assertEquals(qrOrder, ((TextView) alipay.findViewById(R.id.serial_alipay)).getText().toString());
        assertEquals("5.00元", ((TextView) alipay.findViewById(R.id.price_alipay)).getText().toString());

        // Authorising starts the order polling, but the screen stays open until the stub reports
        // the order paid.
        server.authorise("buyer@example.com");
        TestSupport.await(() -> asked("order_state"));
        assertFalse(alipay.isFinishing());
        server.paid = true;
        TestSupport.await(alipay::isFinishing);

        Intent result = shadowOf(alipay).getResultIntent();
        String order = result.getStringExtra("correlator");
        // The paid order is a new correlator, not the QR one, and polling used that order.
        assertTrue(order.length() > 0 && !order.equals(qrOrder));
        assertTrue(asked("order_state?correlator=" + order));
        // The code is RESULT_CANCELED yet the game hears success, so the pay screen decides from
        // the result's extras.
        shadowOf(payScreen).receiveResult(started, Activity.RESULT_CANCELED, result);
        TestSupport.await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("success"), answers);
    }

    @Test
    public void fastModeConfirmsPaysWithTheBoundAccountAndTheRechargeIsCharged() throws Exception {
        EgamePaidAmountActivity recharge = rechargeScreen("buyer@example.com");
        recharge.findViewById(R.id.btn_fast_pay).performClick();
        Intent started = shadowOf(recharge).getNextStartedActivity();
        AlipayMainActivity alipay = open(started);
        // Fast mode opens the confirm dialog at once, naming the bound account.
        assertTrue(DialogHolder.dialog.isShowing());
        TextView account = (TextView) DialogHolder.dialog.findViewById(R.id.alipay_fast_sure_id);
        assertTrue(account.getText().toString().contains("buyer@example.com"));

        DialogHolder.dialog.findViewById(R.id.dialog_sure).performClick();
        assertFalse(DialogHolder.dialog.isShowing());
        TestSupport.await(() -> asked("order_state"));
        server.paid = true;
        TestSupport.await(alipay::isFinishing);
        Intent result = shadowOf(alipay).getResultIntent();
        assertTrue(result.getBooleanExtra("isCharge", false));

        // The recharge screen passes isCharge on in its own result and finishes.
        shadowOf(recharge).receiveResult(started, Activity.RESULT_CANCELED, result);
        assertTrue(recharge.isFinishing());
        assertTrue(shadowOf(recharge).getResultIntent().getBooleanExtra("isCharge", false));
    }

    @Test
    public void fastModeCancelAndBackOnTheDialogCloseWithoutPaying() throws Exception {
        // Back on the dialog and the cancel button both finish the screen, and neither sends a pay
        // request.
        AlipayMainActivity alipay = open(AlipayMainActivity.PAY_TYPE_FAST, "buyer@example.com");
        DialogHolder.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        DialogHolder.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(alipay.isFinishing());
        AlipayMainActivity second = open(AlipayMainActivity.PAY_TYPE_FAST, "buyer@example.com");
        DialogHolder.dialog.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(second.isFinishing());
        assertFalse(asked("pay"));
    }

    @Test
    public void unbindModeUnbindsTellsItAndTheRechargeScreenOffersTheQrCode() throws Exception {
        EgamePaidAmountActivity recharge = rechargeScreen("buyer@example.com");
        // Unbind neither polls nor pays. It clears the stub's account, shows a toast and returns
        // updateFeeType. The recharge screen then swaps its unbind button for the QR button.
        recharge.findViewById(R.id.btn_unbind).performClick();
        Intent started = shadowOf(recharge).getNextStartedActivity();
        AlipayMainActivity alipay = open(started);
        TestSupport.await(alipay::isFinishing);
        assertNull(server.boundAccount);
        assertEquals("支付宝账号已解绑", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(alipay).getResultIntent();
        assertTrue(result.getBooleanExtra("updateFeeType", false));

        shadowOf(recharge).receiveResult(started, Activity.RESULT_CANCELED, result);
        TestSupport.await(() -> recharge.findViewById(R.id.btn_qr_pay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, recharge.findViewById(R.id.btn_unbind).getVisibility());
    }

    @Test
    public void aFailedQrRequestFailsThePayment() throws Exception {
        // Pointing every host at port 1 on the local machine, where the stub is not listening,
        // makes the QR request fail. The screen then finishes with a toast and no correlator.
        server.stop();
        EgameTvPayCore.setClientUserFeeHost("http://127.0.0.1:1", "http://127.0.0.1:1", "http://127.0.0.1:1");
        AlipayMainActivity alipay = open(AlipayMainActivity.PAY_TYPE_NORMAL, null);
        TestSupport.await(alipay::isFinishing);
        assertTrue(ShadowToast.showedToast("获取二维码错误"));
        assertNull(shadowOf(alipay).getResultIntent().getStringExtra("correlator"));
        // Restarted so the @After stop has a running server to stop.
        server = TestSupport.server();
    }

    @Test
    public void refusedAuthorisationClosesWithoutPaying() throws Exception {
        AlipayMainActivity alipay = open(AlipayMainActivity.PAY_TYPE_NORMAL, null);
        TestSupport.await(() -> qrShown(alipay));
        // A refused authorisation ends with the failure toast and never reaches the pay request.
        server.refuseAuth();
        TestSupport.await(alipay::isFinishing);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertFalse(asked("pay"));
    }

    @Test
    public void aRefusedOrderFailsThePayment() throws Exception {
        // This test sets no bound account on the stub, so the pay request is refused, polling
        // never starts, and the pay-failed toast shows.
        AlipayMainActivity alipay = open(AlipayMainActivity.PAY_TYPE_FAST, "gone@example.com");
        DialogHolder.dialog.findViewById(R.id.dialog_sure).performClick();
        TestSupport.await(alipay::isFinishing);
        assertTrue(asked("pay"));
        assertFalse(asked("order_state"));
        assertEquals("付费失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backIsSwallowedWhileThePayRequestRunsThenLeavesWithTheOrder() throws Exception {
        server.boundAccount = "buyer@example.com";
        AlipayMainActivity alipay = open(AlipayMainActivity.PAY_TYPE_FAST, "buyer@example.com");
        DialogHolder.dialog.findViewById(R.id.dialog_sure).performClick();
        // Back is ignored while the pay request runs. Once polling has started it finishes the
        // screen and returns the correlator of the polled order.
        back(alipay);
        assertFalse(alipay.isFinishing());
        TestSupport.await(() -> asked("order_state"));
        back(alipay);
        assertTrue(alipay.isFinishing());
        String order = shadowOf(alipay).getResultIntent().getStringExtra("correlator");
        assertTrue(asked("order_state?correlator=" + order));
    }
}
