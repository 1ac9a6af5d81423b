/*
 * Runs a TV payment screen that charges a game item's price in aidou. It reads the order from the
 * launching intent and queries the balance, then shows either a confirm panel or a shortfall panel
 * with a recharge button. A transaction number is requested and then paid against, or cancelled on
 * back. Start-up runs onCreate, then initView, initEvent and initData, and the balance result
 * arrives through onBalanceLoaded. The public on* methods are the hooks for the listener and the
 * callbacks built here with this activity. Every exit returns RESULT_CANCELED, so callers must
 * read the pay_result extra: 0 for success, 1 for failure and 2 for cancelled or not completed.
 */
package cn.egame.terminal.sdk.pay.tv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.common.ClientEnv;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.dialog.LoadingDialog;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.task.BalanceQueryTask;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EgameAidouPaidActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Holds the activity itself and is used as the Context for tasks, HTTP posts, preferences and
	 * toasts.
	 */
	Context context = this;
	int mode = 1;
	private int state = 0;
	String extraInfo;
	/**
	 * This class only reads this field and never assigns it, so it must hold the user before
	 * onBalanceLoaded, requestAidouOrder or onTransactionSuccess run, because they dereference it.
	 */
	UserInfoBean userInfo;
	@Override
	public void initData() {
		// A missing extra leaves its field null, and string concatenation then signs it as the
		// text "null". The price must parse as an integer for onBalanceLoaded.
		gameId = getIntent().getStringExtra("gameId");
		toolId = getIntent().getStringExtra("toolId");
		price = getIntent().getStringExtra("price");
		cpCode = getIntent().getStringExtra("cpCode");
		serialStr = getIntent().getStringExtra("serialStr");
		Logger.d("EgameAidouPaidActivity.this", "serialStr=" + serialStr);
		promptText.setText("您确定支付"+price+"爱豆吗?");
		// Neither panel is shown until the balance arrives and onBalanceLoaded picks the confirm
		// panel or the shortfall panel.
		payLayout.setVisibility(View.INVISIBLE);
		loadingDialog = new LoadingDialog(this);
		// The loading view stays up until onBalanceLoaded hides it on one of its two balance
		// branches.
		loadingDialog.showLoading();
		//查询余额
		new BalanceQueryTask(context, false, new BalanceQueryListener(this)).execute();
		// The equipment code is kept so the recharge screen can receive it as tv_mac.
		tvMac = SignUtil.getEquipCode(this);
	}

	@Override
	public void initEvent() {
		// All four buttons share onClick, which tells them apart by comparing resource ids.
		ensureButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		paidButton.setOnClickListener(this);
		cancelShortButton.setOnClickListener(this);
	}

	@Override
	public void initView() {
		// View ids are resolved by name from the host package's resources, and getIdentifier
		// returns 0 when a name is absent.
		ensureButton = (Button) findViewById(this.getResources()
				.getIdentifier("btn_ensure", "id", this.getPackageName()));
		cancelButton = (Button) findViewById(this.getResources()
				.getIdentifier("btn_cancel", "id", this.getPackageName()));
		balanceText = (TextView) findViewById(this.getResources()
				.getIdentifier("text_balance", "id", this.getPackageName()));
		promptText = (TextView) findViewById(this.getResources()
				.getIdentifier("text_prompt", "id", this.getPackageName()));
		payLayout = (LinearLayout) findViewById(this.getResources()
				.getIdentifier("linearLayout1", "id", this.getPackageName()));
		payShortLayout =(LinearLayout) findViewById(this.getResources()
				.getIdentifier("egame_tv_ll_pay_short", "id", this.getPackageName()));
		paidButton = (Button) findViewById(this.getResources()
				.getIdentifier("btn_paid", "id", this.getPackageName()));
		cancelShortButton= (Button) findViewById(this.getResources()
				.getIdentifier("btn_cancel_short", "id", this.getPackageName()));
		numberText = (TextView) findViewById(this.getResources().getIdentifier("text_number", "id", this.getPackageName()));

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that closes without a result intent leaves this screen unchanged.
		if(data==null){
			return;
		}
		// After a successful recharge, the balance is queried again so onBalanceLoaded can switch
		// from the shortfall panel to the confirm panel. Any other outcome finishes with
		// pay_result 2.
		boolean isCharge = data.getBooleanExtra("isCharge", false);
		if (isCharge) {
			ToastUtil.show(context, "充值成功!");
			new BalanceQueryTask(context, false, new BalanceQueryListener(this)).execute();
		} else {
			onPayNotCompleted();
		}
	}

	@Override
	public void onClick(View view) {
		// 确定按钮
		if (view.getId() == this.getResources().getIdentifier("btn_ensure", "id", this.getPackageName())) {
			//每次点击都提交一次任务
			thread = new Thread(new PayRunnable(this));
			// Each press starts a fresh PayRunnable thread. The check below only sees a
			// transaction number already stored by onTransactionSuccess, so a press without one
			// just starts the thread.
			thread.start();
			if (transactionId != null) {
				try {
					String channelFrom = "10000001";
					// The validate code signs the transaction number followed by the channel, so
					// transaction "T1" is signed as "T110000001".
					String md5String = SignUtil
							.md5(SignUtil
									.sign(transactionId + channelFrom,
											"YOUR_SIGN_KEY"));
					List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
					NameValuePair nameValuePair1 = new BasicNameValuePair(
							"transaction_id", transactionId);
					nvParams.add(nameValuePair1);
					NameValuePair nameValuePair4 = new BasicNameValuePair(
							"fromer", channelFrom);
					nvParams.add(nameValuePair4);
					NameValuePair nameValuePair2 = new BasicNameValuePair(
							"validate_code", md5String);
					nvParams.add(nameValuePair2);
					List<NameValuePair> common_params_list = OrderParamsBuilder
							.getCommonParams(this.context);
					nvParams.addAll(common_params_list);
					Logger.d("EgameAidouPaidActivity.this", "爱豆付费的参数："
							+ nvParams.toString());
					String url = OrderParamsBuilder.getAidouPayUrl();
					// The pay request is tagged 20, and its result goes to PayCallback, which
					// holds this activity.
					HttpSender
							.post(this.context, url, new TubeTask(this.context,
									new PayCallback(this), 20,
									-1, false), nvParams);
				} catch (Exception e) {
					Logger.erro(e);
				}
			}
		}

		// 取消支付 或者余额不足时
		if (view.getId() == this.getResources().getIdentifier("btn_cancel",
				"id", this.getPackageName())
				|| view.getId() == this.getResources().getIdentifier("btn_cancel_short", "id", this.getPackageName())) {
			// Both cancel buttons return pay_result 2, which is the same outcome as backing out
			// before a transaction exists.
			Intent intent = new Intent();
			intent.putExtra("pay_result", 2);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
		// 余额不足时的充值
		if (view.getId() == this.getResources().getIdentifier("btn_paid", "id", this.getPackageName())) {
			//跳转到充值界面 EgamePaidAmountActivity
			Intent intent = new Intent(EgameAidouPaidActivity.this,
					EgamePaidAmountActivity.class);
			// aidouNum carries the shortfall computed in onBalanceLoaded, not the full price.
			intent.putExtra("tv_mac", tvMac);
			intent.putExtra("aidouNum", String.valueOf(remainingAidou));
			startActivityForResult(intent, 0);
			ClientEnv.trackEvent(EgameAidouPaidActivity.this, "g_gameinner_rechage_aidou", ClientEnv.getTrackInfo(EgameAidouPaidActivity.this), "收费界面");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is also looked up by name. initView must run first, because initEvent
		// attaches listeners to the buttons it finds and initData writes to its views.
		this.setContentView(this.getResources().getIdentifier(
				"egame_sdk_tv_fee_aidou_layout", "layout", this.getPackageName()));
		initView();
		initEvent();
		initData();
	}

	Button ensureButton;
	private Button cancelButton;

	private LinearLayout payLayout;
	private TextView  balanceText;
	private TextView promptText;
	private TextView numberText;
	private Thread thread;
	private LoadingDialog loadingDialog;
	/**
	 * Stays null until onTransactionSuccess stores the server's number. Its presence decides
	 * whether the confirm button posts a payment and whether back posts a cancel.
	 */
	private String transactionId;
	/**
	 * Holds price minus balance, which is positive when the user is short, for example 18 for a
	 * price of 30 and a balance of 12.
	 */
	private int remainingAidou;
	private Button paidButton;
	private String tvMac;
	private LinearLayout payShortLayout;
	private Button cancelShortButton;
	private String gameId;
	private String price;
	private String serialStr;
	private String toolId;
	private String cpCode;
	
	protected static void reset(){
	}
	// 返回键：已取得交易号时提交爱豆订单取消，否则直接以取消结果返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否触发按键为back键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a transaction number, back posts a cancel request and does not finish here.
			// Without one, the screen finishes at once with pay_result 2.
			if (transactionId != null) {
				try {
					String channelFrom = StroageManager.ShareInstance().getChannelTv(context);
					String equipCode = SignUtil.getEquipCode(context);
					SharedPreferences shareP = context.getSharedPreferences("log", Activity.MODE_PRIVATE);
					String ua = shareP.getString("UA", "00000000-EGAME-smarttv-1280*720");
					// The cancel signature concatenates game id, item id, transaction number and
					// the fixed code "10000001" in that order.
					String md5String = SignUtil
							.md5(SignUtil.sign(gameId + toolId + transactionId + "10000001",
									"YOUR_SIGN_KEY"));
					Logger.lazy("--------MD5加密后字符串:" + md5String);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					NameValuePair nameValuePair1 = new BasicNameValuePair(
							"game_id", gameId);
					params.add(nameValuePair1);
					NameValuePair nameValuePair2 = new BasicNameValuePair(
							"props_id", toolId);
					params.add(nameValuePair2);
					NameValuePair nameValuePair3 = new BasicNameValuePair(
							"equip_code", equipCode);
					params.add(nameValuePair3);
					NameValuePair nameValuePair4 = new BasicNameValuePair(
							"phone", userInfo.getPhone());
					params.add(nameValuePair4);
					NameValuePair nameValuePair5 = new BasicNameValuePair(
							"check_code", transactionId);
					params.add(nameValuePair5);
					NameValuePair nameValuePair6 = new BasicNameValuePair(
							"cp_code", cpCode);
					params.add(nameValuePair6);
					NameValuePair nameValuePair7 = new BasicNameValuePair(
							"fromer", "10000001");
					params.add(nameValuePair7);
					NameValuePair nameValuePair8 = new BasicNameValuePair(
							"client_ua", ua);
					params.add(nameValuePair8);
					NameValuePair nameValuePair9 = new BasicNameValuePair(
							"channel_code", channelFrom);
					params.add(nameValuePair9);
					NameValuePair nameValuePair10 = new BasicNameValuePair(
							"validate_code", md5String);
					params.add(nameValuePair10);
					List<NameValuePair> common_params_list = OrderParamsBuilder
							.getCommonParams(context);
					params.addAll(common_params_list);
					String url = OrderParamsBuilder.getAidouCancelUrl();
					// The cancel request is tagged 22, and its result goes to CancelCallback.
					HttpSender.post(context, url, new TubeTask(context,
									new CancelCallback(this),
									22, -1, false), params);
				} catch (Exception e1) {
					Logger.erro(e1);
				}
			}else{
				Intent intent = new Intent();
				intent.putExtra("pay_result", 2);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			// Returning true consumes back on both paths, so the default finish of the activity
			// never runs.
			return true;
		} else {
			// Any other key is reported as unhandled.
			return false;
		}
	}
	/********************************** 业务层 *************************************************/
	PayHelper payHelper = new PayHelper(EgameAidouPaidActivity.this);
    /**
     * Acts only when the user's status is 2 and a phone is set, and otherwise leaves the loading
     * view showing. A non-numeric price or balance throws NumberFormatException, which nothing
     * here catches.
     */
    protected final void onBalanceLoaded(String balance) {
    		balanceText.setText(balance);
    		// 判断是否完善好了个人资料
    		if (userInfo.getStatus()==2 && !TextUtils.isEmpty(userInfo.getPhone())) { 
	    			if (!TextUtils.isEmpty(balance)) {
	    				// With price "30" and balance "12", the shortfall is 18 and 12 < 30 shows
	    				// the recharge panel. With balance "50", the shortfall is -20 and the
	    				// confirm panel shows.
	    				remainingAidou = Integer.valueOf(price) - Integer.valueOf(balance);
	    				if (Integer.valueOf(balance) < Integer.valueOf(price)) {//余额不足充值
	    					loadingDialog.setLoadingVisibility(View.GONE);
	    					payLayout.setVisibility(View.GONE);
	    					payShortLayout.setVisibility(View.VISIBLE);
	    					numberText.setText(balance);
	    					paidButton.requestFocus();
	    				} else {
	    					loadingDialog.setLoadingVisibility(View.GONE);
	    					payLayout.setVisibility(View.VISIBLE);
	    					payShortLayout.setVisibility(View.GONE);
	    					ensureButton.requestFocus();
	    				}
	    			}else {	
	    				// An empty or null balance is treated as a missing user and returns
	    				// pay_result 2.
	    				ToastUtil.show(EgameAidouPaidActivity.this, "余额为null或者用户不存在");
	    				Intent intent = new Intent();
	    				intent.putExtra("pay_result", 2);
						setResult(RESULT_CANCELED, intent);
						finish();
	    			}
    		}
    }
    /**
     * Finishes without setting a result here.
     */
    public final void onTransactionFailed() {
    	Logger.lazy("获取爱豆支付的交易号失败!");
		ToastUtil.show(this, "获取爱豆支付的交易号失败!");
		finish();
    }
    /**
     * Stores the transaction number for the confirm and back paths, then posts a balance query for
     * the user, tagged 9 and answered by BalanceCallback.
     */
    public final void onTransactionSuccess(String transactionId) {
    	// 获取交易成功 (获取余额)
	    	Logger.lazy("获取爱豆支付的交易号成功!");
	    	this.transactionId = transactionId;
	    	int user_id = userInfo.getId();
			List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair1 = new BasicNameValuePair("user_id",
					String.valueOf(user_id));
			nvParams.add(nameValuePair1);
			List<NameValuePair> common_params_list = OrderParamsBuilder.getCommonParams(this.context);
			// Common parameters are appended only when present. The other requests in this class
			// add them unchecked.
			if (common_params_list != null && common_params_list.size() > 0) {
				nvParams.addAll(common_params_list);
			}
			Logger.d("EgameAidouPaidActivity.this", "余额的list = " + nvParams.toString());
			String url = OrderParamsBuilder.getAidouBalanceUrl();
			HttpSender.post(this.context, url, new TubeTask(this.context,
							new BalanceCallback(EgameAidouPaidActivity.this),
							9, -1, false), nvParams);
    }
    
    /**
     * Success still reports RESULT_CANCELED, and only pay_result 0 marks it.
     */
    public final void onPaySuccess() {
		ToastUtil.show(this, "付费成功!");
		Intent intent = new Intent();
		intent.putExtra("pay_result", 0);
		setResult(RESULT_CANCELED, intent);
		finish();
    }
    /**
     * Failure returns pay_result 1.
     */
    public final void onPayFailed() {
    	ToastUtil.show(EgameAidouPaidActivity.this, "付费失败!");
		Intent intent = new Intent();
		intent.putExtra("pay_result", 1);
		setResult(RESULT_CANCELED, intent);
		finish();
    }
    /**
     * Ends with the same toast and pay_result 0 as onPaySuccess.
     */
    public final void onPayConfirmed() {
		ToastUtil.show(this, "付费成功!");
		Intent intent = new Intent();
		intent.putExtra("pay_result", 0);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
    /**
     * Reached when a child screen returns without a recharge, and ends with pay_result 2.
     */
    public final void onPayNotCompleted(){
    	ToastUtil.show(EgameAidouPaidActivity.this, "对不起,您未付费成功,请再次尝试");
		Intent intent = new Intent();
		intent.putExtra("pay_result", 2);
		setResult(RESULT_CANCELED, intent);
		finish();
    }
    
	/**
	 * Posts a transaction-number request tagged 18, whose result goes to TransactionCallback.
	 */
	protected final void requestAidouOrder() {
		// An incomplete profile, where status is not 2 or the phone is empty or the text "null",
		// opens the profile screen with request code 0. This branch does not return, so the
		// transaction request below runs in both cases.
		if (userInfo.getStatus() != 2
				|| TextUtils.isEmpty(userInfo.getPhone())
				|| "null".equals(userInfo.getPhone())) {
			loadingDialog.setLoadingVisibility(View.GONE);
			Logger.lazy("爱豆充值前需要先去完善个人资料");
			Intent intent = new Intent(this, EgameCompletePersonDataActivity.class);
			intent.putExtra("aidouNum", this.price);
			this.startActivityForResult(intent, 0);
			ClientEnv.trackEvent(this, "g_recharge_modify_info", ClientEnv.getTrackInfo(this), "收费界面");
		}
		Logger.lazy("进入爱豆的交易号...");
		try {
			String channelFrom = StroageManager.ShareInstance().getChannelTv(context);
			String equipCode = SignUtil.getEquipCode(context);
			SharedPreferences shareP = context.getSharedPreferences("log", Activity.MODE_PRIVATE);
			String ua = shareP.getString("UA", "00000000-EGAME-smarttv-1280*720");
			// The signature concatenates user id, equipment code, game id, price and "10000001".
			// The same equipment code and fixed code are also sent as separate fields.
			String md5String = SignUtil.md5(SignUtil.sign(userInfo.getId() + equipCode + gameId + price + "10000001", "YOUR_SIGN_KEY"));
			String board = android.os.Build.BOARD;
			String model = android.os.Build.MODEL;
			List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
			NameValuePair nameValuePair1 = new BasicNameValuePair("serial_no", serialStr);
			nvParams.add(nameValuePair1);
			NameValuePair nameValuePair2 = new BasicNameValuePair("user_id", String.valueOf(userInfo.getId()));
			nvParams.add(nameValuePair2);
			NameValuePair nameValuePair3 = new BasicNameValuePair("props_id", toolId);
			nvParams.add(nameValuePair3);
			NameValuePair nameValuePair4 = new BasicNameValuePair("equip_code", equipCode);
			nvParams.add(nameValuePair4);
			NameValuePair nameValuePair5 = new BasicNameValuePair("game_id", gameId);
			nvParams.add(nameValuePair5);
			NameValuePair nameValuePair6 = new BasicNameValuePair("fromer", "10000001");
			nvParams.add(nameValuePair6);
			NameValuePair nameValuePair7 = new BasicNameValuePair("client_ua",ua);
			nvParams.add(nameValuePair7);
			NameValuePair nameValuePair8 = new BasicNameValuePair("channel_code", channelFrom);
			nvParams.add(nameValuePair8);
			NameValuePair nameValuePair9 = new BasicNameValuePair("validate_code", md5String);
			nvParams.add(nameValuePair9);
			NameValuePair nameValuePair10 = new BasicNameValuePair("cp_code",cpCode);
			nvParams.add(nameValuePair10);
			NameValuePair nameValuePair11 = new BasicNameValuePair("board", board);
			nvParams.add(nameValuePair11);
			NameValuePair nameValuePair12 = new BasicNameValuePair("model", model);
			nvParams.add(nameValuePair12);
			NameValuePair nameValuePair13 = new BasicNameValuePair("aidou_num",price);
			nvParams.add(nameValuePair13);
			List<NameValuePair> common_params_list = OrderParamsBuilder.getCommonParams(this.context);
			nvParams.addAll(common_params_list);
			Logger.d("EgameAidouPaidActivity.this", "爱豆交易号的list=" + nvParams.toString());
			String url = OrderParamsBuilder.getAidouTransactionUrl();
			HttpSender.post(this.context, url, new TubeTask(this.context, new TransactionCallback(EgameAidouPaidActivity.this), 18, -1, false), nvParams);
		} catch (Exception e) {
			Logger.erro(e);
		}
	}
	
}
