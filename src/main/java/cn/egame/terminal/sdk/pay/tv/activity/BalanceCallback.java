/*
 * Holds the Aidou screen it updates. Only code 0 with at least one value reaches the screen, and
 * values[0] must be a String. Any other reply goes to the debug log under the tag BalanceCallback.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;

/**
 * Handles the balance reloaded after a transaction was opened (task 9): values[0] is the balance,
 * shown again through onBalanceLoaded. A failed reload keeps the balance already on screen.
 */
final class BalanceCallback implements ResultCallback {
    private EgameAidouPaidActivity activity;

    BalanceCallback(EgameAidouPaidActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0 && values != null && values.length > 0) {
            activity.onBalanceLoaded((String) values[0]);
        } else {
            Logger.d("BalanceCallback", "reload of the Aidou balance failed, code=" + code);
        }
    }
}
