/*
 * On a usable answer it stores the user on the Aidou screen before showing the balance, so
 * requestAidouOrder and later steps find userInfo set. A user counts as complete only with status
 * 2 and a phone that is neither empty nor the text "null"; any other user goes straight to
 * requestAidouOrder. Any other answer closes the screen with RESULT_CANCELED and pay_result 2,
 * which EgamePayViewCore reads as a cancel rather than a failure.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;

import java.util.ArrayList;

/**
 * Handles BalanceQueryTask's answer for the Aidou screen: items[0] is the user, values[0] the
 * balance. A user who has not yet set a password or bound a phone is sent on at once to complete
 * them (requestAidouOrder does that), since the screen offers no pay button to such a user.
 */
final class BalanceQueryListener implements ResultCallback {
    private EgameAidouPaidActivity activity;

    BalanceQueryListener(EgameAidouPaidActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0 && items != null && !items.isEmpty() && values != null && values.length > 0) {
            UserInfoBean user = (UserInfoBean) items.get(0);
            activity.userInfo = user;
            activity.onBalanceLoaded((String) values[0]);
            if (user.getStatus() != 2 || TextUtils.isEmpty(user.getPhone()) || "null".equals(user.getPhone())) {
                activity.requestAidouOrder();
            }
        } else {
            // Ends the screen as a missing balance does in onBalanceLoaded: cancelled, nothing paid.
            ToastUtil.show(activity, code == -1 ? "网络异常,请稍后重试" : "余额为null或者用户不存在");
            Intent intent = new Intent();
            intent.putExtra("pay_result", 2);
            activity.setResult(Activity.RESULT_CANCELED, intent);
            activity.finish();
        }
    }
}
