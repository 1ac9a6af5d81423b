/*
 * Runs a TV Alipay payment screen in one of three modes taken from the payType intent extra.
 * Normal mode requests a QR code and shows it, then starts a PayCheckTask with this activity as
 * its listener. Unbind mode sends an unbind request. Fast mode asks for confirmation in a dialog
 * before ordering against a known account. onCreate configures the image loader and then calls
 * initView, initData and initEvent in that order, so payType and loadingView exist before initData
 * branches on them. Server replies come back through listener objects that call showQrCode,
 * startPay and the auth and pay callbacks, which share the correlator, paid and loading fields.
 */
package cn.egame.terminal.sdk.pay.tv.activity.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import cn.egame.terminal.sdk.pay.tv.SignUtil;
import cn.egame.terminal.sdk.pay.tv.activity.BaseActivity;
import cn.egame.terminal.sdk.pay.tv.activity.wxpay.PayQueryTask;
import cn.egame.terminal.sdk.pay.tv.activity.wxpay.PayResultCallback;
import cn.egame.terminal.sdk.pay.tv.common.CancelClickListener;
import cn.egame.terminal.sdk.pay.tv.common.ConfirmClickListener;
import cn.egame.terminal.sdk.pay.tv.common.DialogHolder;
import cn.egame.terminal.sdk.pay.tv.common.DialogKeyListener;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.common.PayDialog;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.task.PayCheckTask;
import cn.egame.terminal.sdk.pay.tv.task.PayEventListener;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;
import cn.egame.terminal.sdk.pay.tv.view.LoadingView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public class AlipayMainActivity extends BaseActivity implements PayResultCallback, PayEventListener {

	/**
	 * Alias of this activity used as the Context for toasts, preferences and requests; the
	 * listener classes read it as activity.activity.
	 */
	Activity activity = this;
	private LinearLayout contentLayout;
	private ImageView qrCodeView;

	/**
	 * 二维码生成的交易id
	 */
	String correlator;
	String gameId;
	String toolId;
	/**
	 * 游戏币面值 或 道具面值 具体值，没有小数点
	 */
	String price;

	private String serialStr;
	String cpCode;
	private String userId;
	private String channelCode;
	private PayCheckTask payCheckTask;
	PayQueryTask payQueryTask;

	/**
	 * True once an Alipay account is bound for this payment, either by auth success or because
	 * fast mode starts bound. It decides which task onDestroy and the back key cancel, and it is
	 * compared with wasPaid to set updateFeeType.
	 */
	private boolean paid = false;

	private ImageLoader imageLoader;
	/**
	 * Account id taken from onAuthSuccess or from the aliPayId intent extra in fast and unbind
	 * modes; fast mode shows it in the confirm dialog.
	 */
	String aliPayId;
	private int payType;
	/**
	 * Values of the payType extra; initView falls back to normal when the extra is absent, and any
	 * other value leaves initData doing only its common setup.
	 */
	public static int PAY_TYPE_NORMAL = 0;
	public static int PAY_TYPE_UNBIND = 1;
	public static int PAY_TYPE_FAST = 2;
	LoadingView loadingView;
	/**
	 * 记录打开的时候是否付过费
	 */
	private boolean wasPaid;

	/**
	 * Places the order for an authorized account. It signs userId, machine code, gameId,
	 * channelCode, time and a fixed code joined in that order, hashes the signature and sends the
	 * params with an AlipayPayListener to handle the reply. Any exception while building or
	 * sending shows a failure toast and closes the screen. It is called from onAuthSuccess and
	 * from the fast-mode confirm button.
	 */
	final void startPay() {
		try {
			Date date = new Date();
			// The pattern gives a 14-digit local time with no separators; the same string goes
			// into the signed text and into the request params.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String time = dateFormat.format(date);
			String channel = StroageManager.ShareInstance().getChannelTv(activity);
			SharedPreferences sp = activity.getSharedPreferences("log",
					Context.MODE_PRIVATE);
			String machine_code = SignUtil.getMachineCode(activity);
			String userAgent = sp.getString("UA",
					"00000000-EGAME-smarttv-1280*720");
			// The concatenation order is part of the signature, so it must match the field order
			// the server expects; a different order gives a different sign.
			String temp = userId + machine_code + gameId + channelCode + time
					+ "10000001";
			String sign = SignUtil.sign(temp, "SIGN_KEY_PLACEHOLDER");
			sign = SignUtil.hash(sign);
			String payParams = OrderParamsBuilder.buildPayParams(activity, cpCode,
					gameId, toolId, "10000001", sign, serialStr, userId,
					machine_code, price, channel, channelCode, time);
			HttpSender.send(activity, payParams, new TubeTask(
					activity, new AlipayPayListener(this),
					56, -1, false));
		} catch (Exception e) {
			ToastUtil.show(activity, "付费失败");
			activity.finish();
			Logger.erro(e);
		}
	}

	@Override
	public void onAuthFailed() {
		ToastUtil.show(activity, "授权失败");
		activity.finish();
	}

	/**
	 * Called once the code request succeeds. It hides the loading view and clears loading so the
	 * back key works again, then reveals the content. The image loads with memory and disk caching
	 * off, so each order's code is fetched fresh. correlator must already be set, because it is
	 * shown as the transaction number.
	 */
	public final void showQrCode(String qrCodeUrl) {
		loadingView.setVisibility(View.GONE);
		loading = false;
		contentLayout.setVisibility(View.VISIBLE);
		DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(qrCodeUrl, qrCodeView, options);
		TextView serialTextView = (TextView) findViewById(getResources()
				.getIdentifier("serial_alipay", "id", this.getPackageName()));
		serialTextView.setText(correlator);
	}

	@Override
	public void onAuthTimeout() {
		ToastUtil.show(activity, "授权失败：在10分钟内未完成授权");
		activity.finish();
	}

	/**
	 * Binds the account and orders at once; because paid becomes true, back and onDestroy now
	 * cancel payQueryTask instead of payCheckTask.
	 */
	@Override
	public void onAuthSuccess(String userId) {
		paid = true;
		aliPayId = userId;
		ToastUtil.show(activity, "授权成功");
		startPay();
	}

	/**
	 * Dismisses any shared dialog, then returns the correlator to the caller. On the channelCode
	 * 4100 path it adds isCharge true, and it adds updateFeeType when the binding state changed
	 * while this screen was open.
	 */
	@Override
	public void onPaySuccess() {
		if (DialogHolder.dialog != null) {
			DialogHolder.dialog.dismiss();
		}
		Logger.d("AlipayMainActivity", "付费成功" + "  correlator = "
				+ correlator);
		Intent intent = new Intent();
		intent.putExtra("correlator", correlator);
		if (channelCode == "4100") { // 爱豆充值
			intent.putExtra("isCharge", true);
		}
		if (paid != wasPaid) { // 如果更换了支付类型，则返回其它界面时直接刷新充值界面
			intent.putExtra("updateFeeType", true);
			Logger.d("AlipayMainActivity", "返回界面时要刷新界面");
		}
		setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}

	/**
	 * Same result shape as onPaySuccess with isCharge false; AlipayQrCodeListener also calls it
	 * when the code request fails, and in that case correlator has not been set.
	 */
	@Override
	public void onPayFailed() {
		if (DialogHolder.dialog != null) {
			DialogHolder.dialog.dismiss();
		}
		Logger.d("AlipayMainActivity", "付费失败");
		ToastUtil.show(activity, "付费失败");
		Intent intent = new Intent();
		intent.putExtra("correlator", correlator);
		if (channelCode == "4100") {
			intent.putExtra("isCharge", false);
		}
		if (paid != wasPaid) { // 如果更换了支付类型，则返回其它界面时直接刷新充值界面
			intent.putExtra("updateFeeType", true);
			Logger.d("AlipayMainActivity", "返回界面时要刷新界面");
		}
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Unlike the success and failure paths, this sends no isCharge extra.
	 */
	@Override
	public void onPayTimeout() {
		if (DialogHolder.dialog != null) {
			DialogHolder.dialog.dismiss();
		}
		Logger.d("AlipayMainActivity", "时间到了， 付费失败");
		ToastUtil.show(activity, "支付失败：在10分钟内未完成支付");
		Intent intent = new Intent();
		intent.putExtra("correlator", correlator);
		if (paid != wasPaid) { // 如果更换了支付类型，则返回其它界面时直接刷新充值界面
			intent.putExtra("updateFeeType", true);
			Logger.d("AlipayMainActivity", "返回界面时要刷新界面");
		}
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Reads the order fields from the intent, derives channelCode, then runs the branch for
	 * payType. wasPaid is captured last so that later changes to paid can be detected.
	 */
	@Override
	public void initData() {
		this.paid = false;
		this.gameId = getIntent().getStringExtra("gameId");
		this.toolId = getIntent().getStringExtra("toolId");
		this.price = getIntent().getStringExtra("price");
		this.cpCode = getIntent().getStringExtra("cpCode");
		this.serialStr = getIntent().getStringExtra("serialStr");
		this.userId = getIntent().getStringExtra("userId");

		// gameId must not be null here, since length() is called on it; an empty string selects
		// 4100 and any other value selects 4000.
		if (gameId.length() == 0) {
			Logger.d("AlipayMainActivity", "来自爱豆充值");
			channelCode = "4100";
		} else {
			Logger.d("AlipayMainActivity", "来自道具充值");
			channelCode = "4000";
		}
		// Fast mode: the account is already bound, so paid starts true and no loading view is
		// shown. A confirm dialog is built from layout resources looked up by name.
		if (payType == PAY_TYPE_FAST) {
			paid = true;
			this.loadingView.setVisibility(View.GONE);
			loading = false;
			aliPayId = getIntent().getStringExtra("aliPayId");
			LayoutInflater inflater = LayoutInflater.from(this);
			View section = inflater
					.inflate(
							getResources()
									.getIdentifier(
											"egame_sdk_tv_alipay_fast_sure",
											"layout", this.getPackageName()),
							null);
			// For a price of 6, the highlighted part reads 6元？; price carries no decimal point.
			String paying = "<font color=#ffffff>您确定使用支付宝支付</font><font color=#ff642e>"
					+ price + "元？</font>";
			String accountPay = "<font color=#bbbbbb>支付宝账户：" + aliPayId
					+ "</font>";
			TextView text = (TextView) section.findViewById(getResources()
					.getIdentifier("alipay_fast_sure", "id",
							this.getPackageName()));
			text.setText(Html.fromHtml(paying));
			text = (TextView) section.findViewById(getResources()
					.getIdentifier("alipay_fast_sure_id", "id",
							this.getPackageName()));
			text.setText(Html.fromHtml(accountPay));
			AlipayVerifyListener listener = new AlipayVerifyListener(this);
			View dialoglayout = LayoutInflater.from(this)
					.inflate(
							getResources().getIdentifier(
									"egame_sdk_tv_alipay_confirm", "layout",
									this.getPackageName()), null);
			int dialogStyleId = this.getResources().getIdentifier("dialog",
					"style", this.getPackageName());
			// The dialog is kept in DialogHolder so that the pay callbacks, AlipayVerifyListener
			// and onDestroy can dismiss it.
			DialogHolder.dialog = new PayDialog(this,
					dialogStyleId);
			DialogHolder.dialog.show();
			DialogHolder.dialog.getWindow().setContentView(dialoglayout);
			TextView title = (TextView) dialoglayout.findViewById(getResources()
					.getIdentifier("egame_dialog_title", "id",
							this.getPackageName()));
			title.setText("支付提示");
			LinearLayout content = (LinearLayout) dialoglayout

					.findViewById(getResources().getIdentifier(
							"egame_dialog_content", "id",
							this.getPackageName()));
			content.addView(section);
			Button dialogSure = (Button) dialoglayout .findViewById(getResources()
							.getIdentifier("dialog_sure", "id",
									this.getPackageName()));
			Button dialogCancel = (Button) dialoglayout
					.findViewById(getResources().getIdentifier("dialog_cancel",
							"id", this.getPackageName()));
			Button dialogBack = (Button) dialoglayout
					.findViewById(getResources().getIdentifier("egame_back",
							"id", this.getPackageName()));
			dialogSure.setText("确定");
			dialogCancel.setText("取消");
			dialogBack.setText("返回");
			dialogSure.setVisibility(View.VISIBLE);
			dialogCancel.setVisibility(View.VISIBLE);
			// The back button is hidden and focus goes to confirm, so a remote's OK key confirms
			// by default.
			dialogBack.setVisibility(View.GONE);
			dialogSure.requestFocus();
			dialogSure.setOnClickListener(new ConfirmClickListener(listener));
			dialogCancel.setOnClickListener(new CancelClickListener(listener));
			// Key events on the dialog are routed to the same listener as the two buttons.
			DialogHolder.dialog.setOnKeyListener(new DialogKeyListener(listener));
		} else if (payType == PAY_TYPE_UNBIND) {
			aliPayId = getIntent().getStringExtra("aliPayId");
			loadingView.setVisibility(View.VISIBLE);
			loadingView.message = "正在解绑...";
			loading = true;
			try {
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String time = dateFormat.format(date);
				String machine_code = SignUtil.getMachineCode(activity);
				// The unbind signature uses its own order (userId, machine code, fixed code, time)
				// and has no gameId.
				String temp = userId + machine_code + "10000001" + time;
				String sign = SignUtil.sign(temp,
						"SIGN_KEY_PLACEHOLDER");
				sign = SignUtil.hash(sign);
				String payParams = OrderParamsBuilder.buildUnbindParams(activity, userId,
						machine_code, "10000001", time, sign);
				HttpSender.send(activity, payParams, new TubeTask(
						activity, new AlipayUnbindListener(this),
						57, -1, false));
			} catch (Exception e) {
				Logger.erro(e);
				ToastUtil.show(activity, "网络错误，取消授权失败");
				activity.finish();
			}
		} else if (payType == PAY_TYPE_NORMAL) {
			paid = false;
			TextView text = (TextView) findViewById(getResources()
					.getIdentifier("price_alipay", "id", this.getPackageName()));
			text.setText(price + ".00元");

			try {
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String time = dateFormat.format(date);
				SharedPreferences sp = activity.getSharedPreferences("log",
						Context.MODE_PRIVATE);
				// Here the channel comes from the log preferences, defaulting to 00000000, while
				// startPay reads it through StroageManager.
				String channel = sp.getString("CHANNEL", "00000000");
				String machine_code = SignUtil.getMachineCode(activity);
				String userAgent = sp.getString("UA",
						"00000000-EGAME-smarttv-1280*720");
				// The QR request signs userId, machine code, gameId, time and the fixed code in
				// that order; channelCode is sent in the params but is not part of this signature.
				String temp = userId + machine_code + gameId + time + "10000001";
				String sign = SignUtil.sign(temp,
						"SIGN_KEY_PLACEHOLDER");
				sign = SignUtil.hash(sign);
				String payParams = OrderParamsBuilder.buildQrCodeParams(activity, gameId,
						toolId, "10000001", sign, cpCode, userAgent, channel,
						machine_code, serialStr, price, userId, time,
						channelCode);
				HttpSender.send(activity, payParams, new TubeTask(
						activity, new AlipayQrCodeListener(this),
						21, -1, false));
			} catch (Exception e) {
				Logger.erro(e);
			}
			// The check task is started even when the request above threw. This is the only place
			// payCheckTask is created, so in fast and unbind modes it stays null, which is why the
			// later null checks are needed.
			payCheckTask = new PayCheckTask(activity, this, userId);
			payCheckTask.execute();
		}

		wasPaid = paid;
	}

	@Override
	public void initEvent() {

	}

	/**
	 * Runs before initData. It creates the loading view with loading true, reads payType for
	 * initData to branch on, and fills the static labels. Only normal mode gets the full-screen
	 * background.
	 */
	@Override
	public void initView() {
		loadingView = new LoadingView(activity);
		this.loadingView.init();
		loading = true;
		payType = this.getIntent().getIntExtra("payType", PAY_TYPE_NORMAL);
		if(payType==PAY_TYPE_NORMAL){
			View mainLayout = findViewById(this
					.getResources()
					.getIdentifier("egame_tv_fee_alipay_full_layout", "id",
							this.getPackageName()));
			mainLayout.setBackgroundResource(getResources().getIdentifier(
					"egame_sdk_tv_background", "drawable", this.getPackageName()));
		}
		contentLayout = (LinearLayout) findViewById(getResources()
				.getIdentifier("egame_tv_fee_alipay_layout", "id",
						this.getPackageName()));
		this.loadingView.message = "正在加载数据，请耐心等候";
		// The content stays hidden until showQrCode reveals it.
		contentLayout.setVisibility(View.GONE);
		qrCodeView = (ImageView) findViewById(getResources().getIdentifier(
				"qr_code", "id", this.getPackageName()));
		TextView tView = (TextView) findViewById(getResources().getIdentifier(
				"egame_tv_fee_alipay_layout_title", "id", this.getPackageName()));
		tView.setText("支付宝扫码支付");
		tView = (TextView) findViewById(getResources().getIdentifier(
				"egame_tv_fee_alipay_types", "id", this.getPackageName()));
		tView.setText("交易方式");
		tView = (TextView) findViewById(getResources().getIdentifier(
				"egame_tv_fee_alipay_price", "id", this.getPackageName()));
		tView.setText("交易金额");
		tView = (TextView) findViewById(getResources().getIdentifier(
				"egame_tv_fee_alipay_types_info", "id", this.getPackageName()));
		tView.setText("支付宝");
		tView = (TextView) findViewById(getResources().getIdentifier(
				"egame_tv_fee_alipay_serial", "id", this.getPackageName()));
		tView.setText("交易号");
		tView = (TextView) findViewById(getResources().getIdentifier(
				"alipay_tips_line_1", "id", this.getPackageName()));
		tView.setText("· 完成授权 ,即授权您的支付宝账户可以在此设备上付款。");
		tView = (TextView) findViewById(getResources().getIdentifier(
				"alipay_tips", "id", this.getPackageName()));
		tView.setText(Html
				.fromHtml("· 请在20分钟内完成授权付费。<font color=#ff642e>付费成功后，在TV显示付费结果前请勿离开当前页面。</font>"));

	}

	/**
	 * The image loader is initialized before initView and initData because showQrCode uses
	 * ImageLoader.getInstance(). One 10-thread FIFO executor serves both network and cached image
	 * loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(getResources().getIdentifier(
				"egame_sdk_tv_fee_alipay", "layout", this.getPackageName()));
		Executor ex = DefaultConfigurationFactory.createExecutor(10, 10,
				QueueProcessingType.FIFO);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				activity.getApplicationContext())
				.memoryCacheExtraOptions(1980, 1080)
				.taskExecutor(ex) // 线程池
				.taskExecutorForCachedImages(ex)
				.denyCacheImageMultipleSizesInMemory()
				.writeDebugLogs()
				.build(); // 初始化imageLoader
		ImageLoader.getInstance().init(config);
		initView();
		initData();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		// The shared dialog is dismissed so it does not outlive this window.
		if (DialogHolder.dialog != null)
			DialogHolder.dialog.dismiss();
		super.onDestroy();

        Logger.d("AlipayMainActivity", "destory");
        // Only the task that matches the binding state is cancelled: the check task before binding
        // and the query task after it.
        if (!paid) {
            if (payCheckTask != null && !payCheckTask.isCancelled()) {
                Logger.d("AlipayMainActivity", "停止检测");
                payCheckTask.cancel(true);
            }
        }else {
            if (payQueryTask != null && !payQueryTask.isCancelled()) {
                Logger.d("AlipayMainActivity", "停止支付检测");
                payQueryTask.cancel(true);
            }
        }
    }

    /**
     * True while the loading view is showing. It is set by initView, unbind mode and
     * AlipayVerifyListener, and cleared by showQrCode and fast mode.
     */
    boolean loading = false;

    /**
     * Back is consumed while loading, and unbind mode uses the default behavior. Before binding,
     * the check task is cancelled and the default back finishes the screen. After binding with a
     * query task, that task is cancelled, the correlator is returned and the key is consumed. If
     * paid is true but payQueryTask is null, the default back runs and no result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.d("AlipayMainActivity", "back");
            if (loading) {
                Logger.d("AlipayMainActivity", "loading 界面不能返回");
                return true;
            }
            if (payType == PAY_TYPE_UNBIND) {
                return super.onKeyDown(keyCode, event);
            } else {
                if (!paid) {

                    if (payCheckTask != null && !payCheckTask.isCancelled()) {
                        Logger.d("AlipayMainActivity", "停止检测");
                        payCheckTask.cancel(true);
                    }
                } else {
                    if (payQueryTask != null) {
                        if (!payQueryTask.isCancelled()) {
                            Logger.d("AlipayMainActivity", "停止支付检测");
                            payQueryTask.cancel(true);

                        }
                        Logger.d("AlipayMainActivity", "send back correlator = "
                                + correlator);
                        Intent intent = new Intent();
                        intent.putExtra("correlator", correlator);
                        if (paid != wasPaid) { // 如果更换了支付类型，则返回其它界面时直接刷新充值界面
                            intent.putExtra("updateFeeType", true);
                            Logger.d("AlipayMainActivity", "返回界面时要刷新界面");
                        }
                        this.setResult(Activity.RESULT_CANCELED, intent);
                        activity.finish();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
