/*
 * Calls TubeTask's parsing and callback methods directly, without running an AsyncTask, to check
 * how a response body becomes a TubeResult for a given type number. parse builds a task whose
 * callback records items, code and values into calls, then runs doInBackground synchronously on
 * the body. A result carries a code, a list of items and a string array of values filled by
 * position for each type. The later tests show how the fourth constructor argument gates failure
 * callbacks.
 */
package cn.egame.terminal.sdk.pay.tv.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.egame.terminal.net.exception.TubeException;
import cn.egame.terminal.sdk.pay.tv.model.ChargeType;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TubeTaskTest {
    private final List<Object[]> calls = new ArrayList<Object[]>();

    private TubeResult parse(int type, String body) {
        // The fourth argument is -1 here. transportFailureReachesTheCallbackUnlessFlagIsZero shows
        // that 0 instead silences onFailed.
        return (TubeResult) new TubeTask(RuntimeEnvironment.getApplication(), (items, code, values) ->
                calls.add(new Object[] {items, code, values}), type, -1, false).doInBackground(body);
    }

    @Test
    public void successBranchesFillItemsAndValuesByPosition() {
        // Type 2 turns each entry of the ext array into a UserInfoBean.
        TubeResult users = parse(2, "{\"code\":0,\"ext\":[{\"id\":7,\"name\":\"tv7\",\"phone\":\"\",\"status\":2}]}");
        assertEquals(7, ((UserInfoBean) users.items.get(0)).getId());
        assertEquals(2, ((UserInfoBean) users.items.get(0)).getStatus());

        // This body has no code, yet type 9 still fills values with the balance.
        assertArrayEquals(new String[] {"30"}, parse(9, "{\"ext\":{\"balance\":\"30\"}}").values);

        // values[5] holds the login id while values[0] stays null. Of the two charge types, only
        // the status 0 one is kept as an item.
        TubeResult bound = parse(15, "{\"code\":0,\"ext\":{\"auth_alipay_user_logon_id\":\"a@b\","
                + "\"charge_types\":[{\"status\":0},{\"status\":1}]}}");
        assertEquals("a@b", bound.values[5]);
        assertNull(bound.values[0]);
        assertEquals(1, bound.items.size());
        assertEquals(0, ((ChargeType) bound.items.get(0)).status);

        // The space in define_ua comes back as '+'.
        assertEquals("a+b", parse(43, "{\"code\":0,\"ext\":{\"define_ua\":\"a b\"}}").values[0]);
        assertArrayEquals(new String[] {"tx1", "0"},
                parse(18, "{\"code\":0,\"ext\":{\"transactionId\":\"tx1\",\"resultCode\":\"0\"}}").values);
    }

    @Test
    public void errorCodeKeepsTextOnlyForTheOrderTypes() {
        // An error code keeps the text as values for type 12. Type 9 returns the code with null
        // values and no items.
        TubeResult order = parse(12, "{\"code\":-3,\"text\":\"no tool\"}");
        assertEquals(-3, order.code);
        assertArrayEquals(new String[] {"no tool"}, order.values);

        TubeResult balance = parse(9, "{\"code\":-3,\"text\":\"no user\"}");
        assertEquals(-3, balance.code);
        assertNull(balance.values);
        assertTrue(balance.items.isEmpty());

        // the types read after the code branch still hand on an error that has no ext
        for (int type : new int[] {62, 64, 16}) {
            assertEquals(-3, parse(type, "{\"code\":-3,\"text\":\"no order\"}").code);
        }
    }

    @Test
    public void missingRequiredPartsThrow() {
        // For type 22, both a body that is not JSON and one with no ext make doInBackground throw
        // a JSONException instead of returning a result.
        for (String body : new String[] {"not json", "{\"code\":0}"}) {
            try {
                parse(22, body);
                fail(body);
            } catch (Exception e) {
                assertTrue(e instanceof JSONException);
            }
        }
    }

    @Test
    public void transportFailureReachesTheCallbackUnlessFlagIsZero() {
        // With 0 as the fourth argument a transport failure never reaches the callback. With -1
        // the callback receives code -1.
        new TubeTask(RuntimeEnvironment.getApplication(), (items, code, values) -> calls.add(new Object[] {code}),
                43, 0, false).onFailed(new TubeException("down"));
        assertTrue(calls.isEmpty());

        new TubeTask(RuntimeEnvironment.getApplication(), (items, code, values) -> calls.add(new Object[] {code}),
                12, -1, false).onFailed(new TubeException("down"));
        assertEquals(-1, calls.get(0)[0]);
    }

    @Test
    public void successHandsTheParsedResultToTheCallback() {
        TubeTask task = new TubeTask(RuntimeEnvironment.getApplication(), (items, code, values) ->
                calls.add(new Object[] {items, code, values}), 73, -1, false);
        // onSuccess forwards the parsed code 0 and the values array, here holding is_payed.
        task.onSuccess(task.doInBackground("{\"code\":0,\"ext\":{\"is_payed\":\"1\"}}"));
        assertEquals(0, calls.get(0)[1]);
        assertArrayEquals(new String[] {"1"}, (Object[]) calls.get(0)[2]);
    }
}
