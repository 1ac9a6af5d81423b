/*
 * Drives the screen that completes a new user's data through Robolectric against a stub
 * EgameServer, which is started before each test and stopped after it. The screen has a password
 * step and then a phone step. Tests reach it either the long way, through the pay screen and the
 * Aidou screen using helpers shared from EgameAidouPaidActivityTest, or directly with open, which
 * first sets the stub user's status. All input goes through the on-screen digit keypad. Assertions
 * read the latest toast, field texts, which step is visible, and what the stub recorded about the
 * user and the request paths.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import static cn.egame.terminal.sdk.pay.tv.TestSupport.await;
import static cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivityTest.answer;
import static cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivityTest.click;
import static cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivityTest.opened;
import static cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivityTest.shown;
import static cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivityTest.text;
import static cn.egame.terminal.sdk.pay.tv.activity.EgameAidouPaidActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.TestSupport;
import cn.egame.terminal.stub.EgameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EgameCompletePersonDataActivityTest {
    private EgameServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newUserSetsPasswordAndPhoneOnTheWayToTheRecharge() throws Exception {
        Activity payView = EgameAidouPaidActivityTest.payScreen(server, new TestSupport.Answers(), 0, false);
        click(payView, "egame_pay_aidou");
        EgameAidouPaidActivity aidou = opened(payView, EgameAidouPaidActivity.class);
        EgameCompletePersonDataActivity data = opened(aidou, EgameCompletePersonDataActivity.class);
        // The stub user is looked up by the equip code derived from the screen's own context. The
        // test waits until that user's name appears in text_userName, and a toast then asks for
        // the password first.
        EgameServer.User user = server.user(SignUtil.getEquipCode(data));
        await(() -> user.name.equals(text(data, "text_userName")));
        assertEquals("请先填写密码!", ShadowToast.getTextOfLatestToast());

        // Once a matching pair is confirmed, the stub stores the password and sets status 2, and
        // the screen swaps the password step for the phone step.
        setPassword(data, "123456");
        await(() -> shown(data, "Layout_complete_phoneNum"));
        assertFalse(shown(data, "Layout_complete_password"));
        assertEquals("123456", user.password);
        assertEquals(2, user.status);

        // Eleven digits pass the phone check, unlike the five in aBadPhoneNumberIsRefused.
        // Confirming records the phone and opens the recharge screen with aidouNum 5 carried
        // along.
        type(data, "Layout_complete_phoneNum", "13912345678");
        click(data, "pw_keybord_key_sure");
        EgamePaidAmountActivity recharge = opened(data, EgamePaidAmountActivity.class);
        assertEquals("13912345678", user.phone);
        assertEquals("5", recharge.getIntent().getStringExtra("aidouNum"));

        // Charged: the data screen passes it on, and the Aidou screen offers to pay.
        user.balance = 5;
        // The recharge screen's result, with isCharge true, makes the data screen finish. answer
        // then hands the data screen's result to the Aidou screen, which shows linearLayout1 with
        // the balance.
        shadowOf(data).receiveResult(recharge.getIntent(), 0, new Intent().putExtra("isCharge", true));
        await(data::isFinishing);
        answer(aidou, data);
        await(() -> shown(aidou, "linearLayout1"));
        assertEquals("5", text(aidou, "text_balance"));
    }

    @Test
    public void passwordRulesAndMovingBetweenTheFields() throws Exception {
        // Every mistake in this test is caught by a toast before any request is made, which the
        // final assertion confirms: no password path appears among the requests.
        EgameCompletePersonDataActivity data = open(0);
        click(data, "pw_keybord_key_sure");
        assertEquals("请先输入密码!", ShadowToast.getTextOfLatestToast());
        // Three digits trip the length toast. remove deletes the last digit of the focused field,
        // so edit1 goes from 123 to 12.
        type(data, "Layout_complete_password", "123");
        click(data, "pw_keybord_key_sure");
        assertEquals("您输入的密码长度不对,请重新输入!", ShadowToast.getTextOfLatestToast());
        click(data, "pw_keybord_key_remove");
        assertEquals("12", text(data, "edit1"));
        // 12 followed by 3456 gives the six digits 123456, and confirming now asks for the second
        // field.
        type(data, "Layout_complete_password", "3456");
        click(data, "pw_keybord_key_sure");
        assertEquals("请输入确认密码!", ShadowToast.getTextOfLatestToast());

        // next moves typing into edit2, and the different 654321 there produces the mismatch
        // toast.
        click(data, "pw_keybord_key_next");
        type(data, "Layout_complete_password", "654321");
        assertEquals("123456", text(data, "edit1"));
        assertEquals("654321", text(data, "edit2"));
        click(data, "pw_keybord_key_sure");
        assertEquals("您两次输入的密码不一致，请核实后重新输入!", ShadowToast.getTextOfLatestToast());

        // up returns focus to edit1, so 7 lands there (1234567). Then next plus remove trims edit2
        // to 65432, and typing 1 makes it 654321 again, which shows each field keeps its own text
        // while focus moves.
        click(data, "pw_keybord_key_up");
        type(data, "Layout_complete_password", "7");
        click(data, "pw_keybord_key_next");
        click(data, "pw_keybord_key_remove");
        assertEquals("1234567", text(data, "edit1"));
        assertEquals("65432", text(data, "edit2"));
        type(data, "Layout_complete_password", "1");
        assertEquals("654321", text(data, "edit2"));
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("/api/v1/user/password")));
    }

    @Test
    public void aPasswordThatIsNotSetLeavesTheStepToTryAgain() throws Exception {
        // With no token on the stub user, confirming a password shows the failed-profile toast and
        // the password step stays visible.
        EgameServer.User user = server.user(SignUtil.getEquipCode(RuntimeEnvironment.getApplication()));
        String token = user.token;
        user.token = null;
        EgameCompletePersonDataActivity data = open(0);
        setPassword(data, "123456");
        assertEquals("获取用户资料失败!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(data, "Layout_complete_password"));

        // the server refuses a token it no longer knows
        user.token = token;
        // The restored token lets the screen load the user. Swapping in "0" afterwards makes the
        // set-password call fail, so the step stays visible and status remains 0.
        data = open(0);
        user.token = "0";
        setPassword(data, "123456");
        await(() -> "设置密码失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(data, "Layout_complete_password"));
        assertEquals(0, user.status);
    }

    @Test
    public void aBadPhoneNumberIsRefused() throws Exception {
        // Status 2 opens the screen straight at the phone step. 123456 minus its last digit gives
        // 12345, which is too short, so only a toast appears and no phone request is sent.
        EgameCompletePersonDataActivity data = open(2);
        assertFalse(shown(data, "Layout_complete_password"));
        type(data, "Layout_complete_phoneNum", "123456");
        click(data, "pw_keybord_key_remove");
        assertEquals("12345", text(data, "text_number"));
        click(data, "pw_keybord_key_sure");
        assertEquals("您的手机号码有误,请检查重新输入!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("/api/v1/user/phone")));
    }

    /** The screen opened for a user of this status and no phone, once it knows the user. */
    private EgameCompletePersonDataActivity open(int status) throws Exception {
        EgameServer.User user = server.user(SignUtil.getEquipCode(RuntimeEnvironment.getApplication()));
        user.status = status;
        // aidouNum 5 is passed in the same way the Aidou screen does in the first test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EgameCompletePersonDataActivity.class)
                .putExtra("aidouNum", "5");
        EgameCompletePersonDataActivity data = Robolectric.buildActivity(EgameCompletePersonDataActivity.class, intent)
                .setup().get();
        // phone_zhanhao_txt showing the name proves the user has loaded, so typing never races the
        // lookup.
        await(() -> user.name.equals(text(data, "phone_zhanhao_txt")));
        return data;
    }

    /**
     * Types the same digits into both fields, then confirms. Short or unequal input would stop at
     * a toast instead.
     */
    private static void setPassword(Activity data, String password) {
        type(data, "Layout_complete_password", password);
        click(data, "pw_keybord_key_next");
        type(data, "Layout_complete_password", password);
        click(data, "pw_keybord_key_sure");
    }

    /** Presses the digit keys of one step. */
    private static void type(Activity activity, String step, String digits) {
        // Each key is found by its tag, the digit as a one-character string, among the step
        // layout's descendants. A character without a tagged key yields null and throws.
        ViewGroup keys = (ViewGroup) view(activity, step);
        for (char digit : digits.toCharArray()) {
            keys.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }
}
