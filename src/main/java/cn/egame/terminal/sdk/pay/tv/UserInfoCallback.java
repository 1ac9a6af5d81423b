/*
 * Handles the user lookup in the pay flow. The first item, a UserInfoBean, becomes the shared user
 * and access token and is also saved to the egame_user preferences, and then doPay continues with
 * the game's params. Any other reply ends the pay: the listener given at construction gets
 * payFailed, and the shared progress dialog is dismissed.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.content.Context;

import cn.egame.terminal.sdk.pay.tv.callback.ResultCallback;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Answer of the pay flow's user lookup (BalanceQueryTask): stores the box's user and goes on to
 * the order; a failed lookup reaches the game's listener with its code (-17 when no user came back).
 */
class UserInfoCallback implements ResultCallback
{
	private final Context context;
	private final Map map;
	private final EgameTvPayListener listener;

	UserInfoCallback(Context context, Map map, EgameTvPayListener listener) {
		this.context = context;
		this.map = map;
		this.listener = listener;
	}

	@Override
	public void onResult(ArrayList items, int code, Object... values) {
		if (code == 0 && items != null && !items.isEmpty()) {
			UserInfoBean user = (UserInfoBean) items.get(0);
			StroageManager storage = StroageManager.ShareInstance();
			storage.userInfoBean = user;
			storage.accessToken = user.getAccess_token();
			SignUtil.saveUserInfo(context, String.valueOf(user.getId()), user.getName(),
					user.getAccess_token(), user.getPhone(), user.getStatus());
			Logger.lazy("************ user id=" + user.getId());
			EgameTvPayCore.doPay(context, map);
		} else {
			Logger.lazy("EgameTvPay user lookup failed, code=" + code);
			// Code 0 with no items still fails and is mapped to -17, so this path never reports 0
			// as a failure code; any other code passes through unchanged.
			listener.payFailed(map, code == 0 ? -17 : code);
			if(EgameTvPayCore.progressDialog!=null)
			    EgameTvPayCore.progressDialog.dismiss();
		}
	}
}
