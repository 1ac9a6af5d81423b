/*
 * Exercises the SMS payment dialog opened from the pay screen's SMS button, which asks first for a
 * phone number (inputStep 0) and then for the texted code (inputStep 1). Before each test the stub
 * server starts, the static resendState is reset, and a pay screen for gold100 is built whose
 * outcome is collected in answers. Digits are entered by clicking key views by id.
 * pw_keybord_key_sure submits the current step and key_ensure asks for a resend. The main looper
 * is advanced by hand to drive the resend countdown.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.egame.terminal.sdk.pay.tv.EgamePayViewCore;
import cn.egame.terminal.sdk.pay.tv.R;
import cn.egame.terminal.sdk.pay.tv.TestSupport;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.stub.EgameServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsPayDialogTest {
    private EgameServer server;
    private final TestSupport.Answers answers = new TestSupport.Answers();
    private EgamePayViewCore screen;

    @Before
    public void openScreen() throws Exception {
        server = TestSupport.server();
        // resendState is static, so a countdown left running by an earlier test would otherwise
        // carry into this one.
        SmsPayDialog.resendState = 0;
        screen = Robolectric.buildActivity(EgamePayViewCore.class,
                TestSupport.openPayScreen(TestSupport.game(), answers, "gold100")).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private SmsPayDialog openDialog() {
        screen.findViewById(R.id.egame_pay_sms).performClick();
        // The click does not return the dialog, so the latest dialog Robolectric saw is taken as
        // the one just opened.
        return (SmsPayDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(SmsPayDialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            dialog.findViewById(keyId(digit)).performClick();
        }
    }

    private static int keyId(char digit) {
        int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        // digit - '0' maps '0' through '9' to indexes 0 through 9. Any other character falls
        // outside the array.
        return keys[digit - '0'];
    }

    private static void press(SmsPayDialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private void askForCode(SmsPayDialog dialog) throws Exception {
        type(dialog, "13812345678");
        // The field shows the eleven digits grouped 3-4-4 with spaces.
        assertEquals("138 1234 5678", dialog.inputField.getText().toString());
        press(dialog, R.id.pw_keybord_key_sure);
        // The code request is asynchronous, so the test waits for step 1 before checking that the
        // stub saw the typed phone.
        TestSupport.await(() -> dialog.inputStep == 1);
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/sms/code?") && r.contains("phone=13812345678")));
    }

    @Test
    public void paysWithTheCodeSentToTheTypedNumber() throws Exception {
        server.paid = true;
        SmsPayDialog dialog = openDialog();
        askForCode(dialog);
        // lastSmsCode gives the code the stub sent, standing in for reading the text message.
        type(dialog, server.lastSmsCode());
        press(dialog, R.id.pw_keybord_key_sure);
        TestSupport.await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("success"), answers);
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());

        // the number that paid is filled in when the dialog opens next time
        screen = Robolectric.buildActivity(EgamePayViewCore.class).setup().get();
        assertEquals("138 1234 5678", openDialog().inputField.getText().toString());
    }

    @Test
    public void aRequestThatCannotBeBuiltLeavesNoProgressBehind() throws Exception {
        StroageManager storage = StroageManager.ShareInstance();
        UserInfoBean user = storage.userInfoBean;
        // With no user info in the StroageManager singleton, the code request cannot be made. The
        // network toast shows and the progress dialog must not be left showing.
        storage.userInfoBean = null;
        SmsPayDialog dialog = openDialog();
        type(dialog, "13812345678");
        press(dialog, R.id.pw_keybord_key_sure);
        assertEquals("网络异常,请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.progressDialog.isShowing());

        storage.userInfoBean = user;
        askForCode(dialog);
        // Removing it again before the code step makes payment fail, and the game hears failed:-1.
        storage.userInfoBean = null;
        type(dialog, server.lastSmsCode());
        press(dialog, R.id.pw_keybord_key_sure);
        assertFalse(dialog.progressDialog.isShowing());
        assertEquals(Arrays.asList("failed:-1"), answers);
    }

    @Test
    public void rules() throws Exception {
        SmsPayDialog dialog = openDialog();
        press(dialog, R.id.pw_keybord_key_sure);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Five digits fail the format check, so the dialog stays at step 0 and sends no code
        // request.
        type(dialog, "13812");
        press(dialog, R.id.pw_keybord_key_sure);
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dialog.inputStep);
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("/sms/code")));
        // askForCode next expects the field to hold only its own eleven digits, so key_ensure at
        // step 0 must leave the field empty.
        press(dialog, R.id.key_ensure);
        askForCode(dialog);

        press(dialog, R.id.pw_keybord_key_sure);
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());

        // One second into the countdown, 89 s remain and no resend request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(dialog, R.id.key_ensure);
        assertEquals("89 s后才可以重新发送哦", ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("/sms/resend")));

        // once the countdown ends a resend goes out for this session, and the countdown starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        press(dialog, R.id.key_ensure);
        TestSupport.await(() -> server.requests.stream()
                .anyMatch(r -> r.contains("/sms/resend?") && r.contains("session_id=" + EgamePayViewCore.smsSessionId)));
        TestSupport.await(() -> {
            // Advancing the looper 100 ms per poll lets posted work run until the state returns to
            // counting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return SmsPayDialog.resendState == SmsPayDialog.STATE_COUNTING;
        });
        press(dialog, R.id.key_ensure);
        // The restarted countdown again refuses with the 89 s toast.
        assertEquals("89 s后才可以重新发送哦", ShadowToast.getTextOfLatestToast());
    }
}
