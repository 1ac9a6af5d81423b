/*
 * On a code of 0 with at least one item, stores the first item as the activity's userInfo before
 * calling checkCompleteStatus, so that check sees the fresh user. A failed or empty reply only
 * shows a short toast, and userInfo and the screen stay as they were.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;

import java.util.ArrayList;

/**
 * Handles BalanceQueryTask's answer for the personal-data screen: items[0] is the user, whose
 * status picks the step to show. Without a user the screen stays, and sure says so again.
 */
final class UserInfoCallback implements ResultCallback {
    private EgameCompletePersonDataActivity activity;

    UserInfoCallback(EgameCompletePersonDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ArrayList items, int code, Object... values) {
        if (code == 0 && items != null && !items.isEmpty()) {
            activity.userInfo = (UserInfoBean) items.get(0);
            activity.checkCompleteStatus();
        } else {
            ToastUtil.show(activity, "用户资料获取无法获得，请检查网络!");
        }
    }
}
