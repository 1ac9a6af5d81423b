/*
 * Static entry point for a TV payment flow. The init, payWithInit and payForOldSdk methods fill
 * the shared StroageManager singleton and the static flags, then send UA and session requests in
 * the background. pay and doPay check a purchase, resolve a FeePoint and send a signed order
 * request whose reply goes to PayCallback. Because all state is static, an init-style call must
 * run before pay, and any nonzero errorCode left by initialisation makes pay fail with that code.
 * Every failure goes to listener.payFailed with a negative code and dismisses progressDialog if
 * one exists.
 */
package cn.egame.terminal.sdk.pay.tv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import cn.egame.terminal.net.FastTube;
import cn.egame.terminal.net.core.TubeConfig;
import cn.egame.terminal.net.core.TubeOptions;
import cn.egame.terminal.sdk.pay.tv.model.FeeInfo;
import cn.egame.terminal.sdk.pay.tv.model.FeePoint;
import cn.egame.terminal.sdk.pay.tv.model.UserInfoBean;
import cn.egame.terminal.sdk.pay.tv.storages.StroageManager;
import cn.egame.terminal.sdk.pay.tv.common.ClientEnv;
import cn.egame.terminal.sdk.pay.tv.common.HttpSender;
import cn.egame.terminal.sdk.pay.tv.common.OrderParamsBuilder;
import cn.egame.terminal.sdk.pay.tv.common.ToastUtil;
import cn.egame.terminal.sdk.pay.tv.task.BalanceQueryTask;
import cn.egame.terminal.sdk.pay.tv.task.TubeTask;
import cn.egame.terminal.sdk.pay.tv.utils.Logger;

import com.technicolor.tvbox.bmc.api.TVBoxBMCManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class EgameTvPayCore
{
	/**
	 * Copied from the active FeeInfo. The value 11 sends doPay down the lookup-by-tools-alias
	 * route; any other value uses the price route.
	 */
	private static int gameType;
	/**
	 * initialized is set before any validation, so true does not mean initialisation succeeded.
	 * initDone is set only at the end of a path that passed every check.
	 */
	private static boolean initialized = false;
	private static boolean initDone = false;
	/**
	 * Created only by payForOldSdk and payWithInit, so every dismissal is guarded by a null check.
	 */
	static ProgressDialog progressDialog;
	static StroageManager storage;
	/**
	 * Zero means no error. Each init path resets it to 0 and then stores the first negative
	 * failure code, which pay later reports through notifyPayFailure.
	 */
	static int errorCode = 0;
	/**
	 * Time of the last doPay call that got past the throttle. It starts at 0, so the first call
	 * always passes.
	 */
	private static long lastPayTime = 0;
	/**
	 * Keys read from the map the caller passes to pay.
	 */
	public static final String PAY_PARAMS_KEY_TOOLS_ALIAS = "toolsAlias";
	public static final String  PAY_PARAMS_KEY_TOOLS_PRICE = "toolsPrice";
	public static final String PAY_PARAMS_KEY_CP_PARAMS = "cpParams";
	public static final String PAY_PARAMS_KEY_PRIORITY = "priority";
	public static final String PAY_PARAMS_KEY_GAME_INFO = "payInfo";
	public static final String PAY_PARAMS_KEY_GAME_NAME = "gameName";
	public static final String PAY_PARAMS_KEY_CARD_CORRELATOR = "cardCorrelator";
	public static final String PAY_PARAMS_KEY_GUANGDONG_ACCOUNT = "guangdongUID";
	public static final String PAY_PARAMS_KEY_GUANGDONG_MONTH = "guangdongMon";
	public static final String PAY_PARAMS_KEY_GUANGDONG_USER_TOKEN = "guangdongUserToken";
	public static final String PAY_PARAMS_KEY_ANHUI_ACCOUNT = "anhuiUID";
	public static final String PAY_PARAMS_KEY_ANHUI_MONTH = "anhuiMon";
	
	/**
	 * Reads manifest meta-data, sets up image loading and networking, then validates channelId and
	 * fee info. An early return leaves errorCode negative and does not set initDone.
	 */
	public static void init(Context context, byte[] feeInfoByte, String channelId){
		errorCode = 0;
		
	    try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(  
			         context.getPackageName(), PackageManager.GET_META_DATA);  
			 
			if(null!=applicationInfo){  
				if(null!=applicationInfo.metaData){  
					// Missing meta-data keys fall back to false and an empty string. An exception
					// here is only logged, so init continues with the defaults.
					Logger.IS_DEBUG_MODE = applicationInfo.metaData.getBoolean("EGAME_SDK_DEBUG",false);
					ClientEnv.env = applicationInfo.metaData.getString("EGAME_SDK_ENV","");
				}  
			}  
		} catch (Exception e) {
			Logger.erro(e);
		}
		
		initialized = true;
		Logger.lazy("************ init in Core");
		Logger.lazy("************ Core Version = 352");
		storage = StroageManager.ShareInstance();

		Logger.lazy("************ init ImageLoader");
		initImageLoader(context);

		Logger.lazy("************ init netTube");
		TubeConfig config = new TubeConfig.Builder()
				.setDebugable(false).create();
		FastTube.getInstance().init(config);

		Logger.lazy("************ init channelid ="+ channelId);
		try
		{
			// A non-numeric channel such as "abc" throws NumberFormatException, which is reported
			// as -203.
			storage.channelId = Integer.parseInt(channelId);
		} catch (Exception e1){
			Logger.lazy("EgamePayImpl initSDK error,reason:channelId not int");
			Logger.erro(e1);
			errorCode = -203;
			return;
		}
		
		// "00000000" parses cleanly to 0, so it is rejected separately with the same -203, after
		// storage.channelId has already been set to 0.
		if("00000000".equals(channelId)){
			Logger.lazy("EgamePayImpl initSDK error,reason:channelId not int");
			errorCode = -203;
			return;
		}
		
		storage.feeInfoByte = feeInfoByte;
		// The raw bytes are kept so pay can parse them again later. A null result from parsing is
		// reported as -101.
		storage.feeInfo = SignUtil.parseFeeInfo(feeInfoByte);
		if (storage.feeInfo == null)
		{
			Logger.lazy("EgamePayImpl initSDK error,reason:feeInfo is null");
			errorCode = -101;
			return;
		} 
		
		
		// When a matching package name is listed, the same bytes also become the download variant
		// that pay switches to when game info is supplied. With no match, feeInfoByteDownLoad
		// keeps whatever it held before.
		for(String packageName: storage.feeInfo.packageNames){
			if(packageName.equals("com.egame.tv")){
				Logger.lazy(" save TV FeeInfo here ===");
				storage.feeInfoByteDownLoad = feeInfoByte;
			}
		}
		

		Logger.lazy("************ read feeInfo ");
		gameType = storage.feeInfo.gameType;
		try
		{
			// A failure here is only logged, so init still dispatches the UA and session requests
			// and sets initDone.
			TVBoxBMCManager.registService(context);
			new Thread(new KeepAliveTask((byte) 0)).start();
		} catch (Exception e1) {
			Logger.erro(e1);
		}
		// Both requests are asynchronous, so initDone becomes true as soon as they are dispatched,
		// not when their replies arrive.
		updateUaInfo(context);
		requestSession(context, false);
		initDone =true;
	}

	/**
	 * Validates the SDK state and decides whether a user lookup is needed, then hands off to doPay
	 * either directly or through the user-info callback.
	 */
	public static void pay(Context context, Map map, EgameTvPayListener listener){


		Log.d("EgameTvPay","#pay env = "+ClientEnv.env);

		Logger.lazy("************ pay in Core， isInit ="+ initialized);
		// Listener and params are stored first so that every failure path below, including
		// notifyPayFailure, reports to this caller with this map.
		storage = StroageManager.ShareInstance();
		storage.listener = listener;
		storage.payParams = map;
		// Values are cast to String, so a non-String entry throws ClassCastException. These locals
		// are only logged; doPay reads the map again.
		final String toolsAlias = (String) map.get(PAY_PARAMS_KEY_TOOLS_ALIAS);
		final String cpParams = (String) map.get(PAY_PARAMS_KEY_CP_PARAMS);
		final String price = (String) map.get(PAY_PARAMS_KEY_TOOLS_PRICE);

		Logger.lazy("************ EgamePayTvPayCore pay toolsAlias=" + toolsAlias);
		Logger.lazy("************ EgamePayTvPayCore pay cpParams=" + cpParams);
		Logger.lazy("************ EgamePayTvPayCore pay price=" + price);

		
		String game_info = (String) map.get(PAY_PARAMS_KEY_GAME_INFO);
		String game_name = (String) map.get(PAY_PARAMS_KEY_GAME_NAME);
		
		Logger.lazy("************ 以下是大厅计费参数*******************" + game_info);
		Logger.lazy("************ EgamePayTvPayCore game info=" + game_info);
		Logger.lazy("************ EgamePayTvPayCore game name=" + game_name);
		
		String cardCorrelator = (String) map.get(PAY_PARAMS_KEY_CARD_CORRELATOR);
		Logger.lazy("************ EgamePayTvPayCore cardCorrelator=" + cardCorrelator);
		// Each IPTV-related value is stored in the fee maps even when it is null.
		storage.setFeeMaps("card_correlator",cardCorrelator);
		
		String guangdong = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_ACCOUNT);
		Logger.lazy("************ EgamePayTvPayCore guangdong="+ guangdong);
		storage.setFeeMaps("guangdong_user_id", guangdong);
		
		String guangdongIsMonth = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_MONTH);
		storage.setFeeMaps("guangdong_is_month", guangdongIsMonth);
		
		String guangdongUserToken = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_USER_TOKEN);
		storage.setFeeMaps("guangdong_user_token", guangdongUserToken);
		
		String anhui = (String) map.get(PAY_PARAMS_KEY_ANHUI_ACCOUNT);
		Logger.lazy("************ EgamePayTvPayCore anhui=" + anhui);
		storage.setFeeMaps("anhui_user_id", anhui);
		
		String anhuiIsMonth = (String) map.get(PAY_PARAMS_KEY_ANHUI_MONTH);
		storage.setFeeMaps("anhui_is_month", anhuiIsMonth);

		// Without any init call, pay fails at once with -200 and does not consult errorCode.
		if (!initialized)
		{
			listener.payFailed(map, -200);
			if(progressDialog!=null)
			    progressDialog.dismiss();
			return;
		}
		if (errorCode == 0)
		{
			Logger.lazy("appname = " + storage.feeInfo.appName);
			//如果有大厅支付参数，则将feeInfo修改为下载版本
			
			if(!TextUtils.isEmpty(game_info)){
				Logger.lazy("++ feeInfo chanege to DownLoad");
				storage.feeInfo = SignUtil.parseFeeInfo(storage.feeInfoByteDownLoad);
				if(!TextUtils.isEmpty(game_name))
					storage.feeInfo.appName = game_name;
			}else if(!storage.feeInfo.cpName.equals("Pay_For_Old_Sdk")){//新sdk则还原，否则按照老的sdk走
				Logger.lazy("++ feeInfo change to Normal");
				storage.feeInfo = SignUtil.parseFeeInfo(storage.feeInfoByte);
			}else{
				Logger.lazy("++ feeInfo  chanege to Old");
			}
			
			// Parsing again can yield null, for example when no download bytes were ever stored;
			// this is reported as -101.
			if (storage.feeInfo == null) {
				Logger.lazy("EgamePayImpl initSDK error,reason:feeInfo is null");
				errorCode = -101;
				notifyPayFailure();
			}
			else{
				
				gameType = storage.feeInfo.gameType;
				if (initialized) {
					if (initDone) {
						// Only when neither account is given does payment wait on the asynchronous
						// balance query. The callback receives the same context, map and listener.
						if (TextUtils.isEmpty(guangdong) && TextUtils.isEmpty(anhui)) {
							new BalanceQueryTask(context,true,new UserInfoCallback(context,map,listener)).execute();
						} else {
							// IPTV accounts skip the user lookup and use a fixed user
							UserInfoBean bean = new UserInfoBean();
							bean.setId(1234);
							bean.setPhone("18111111111");
							storage.userInfoBean = bean;
							// The token always comes from the guangdong token key, so a map with
							// only an anhui account stores null here.
							storage.accessToken = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_USER_TOKEN);
							SignUtil.saveUserInfo(context, "1234", "guangdongoranhuiiptv", "guangdongoranhuiiptv", "18111111111", 0);
							doPay(context, map);
						}
					} else {
						Logger.lazy("EgamePayImpl pay error,reason:init error");
						storage.listener.payFailed(map, errorCode);
						if(progressDialog!=null)
						    progressDialog.dismiss();
					}
				} else {
					Logger.lazy("EgamePayImpl pay error,reason:not init");
					storage.listener.payFailed(map, -200);
					if(progressDialog!=null)
					    progressDialog.dismiss();
				}
			}
		} else {
			notifyPayFailure();
		}
	}
	
	/**
	 * Readiness is judged only by whether fee info exists, not by initialized or initDone. A path
	 * that failed before parsing fee info returns false, while payForOldSdk's in-memory FeeInfo
	 * makes it true.
	 */
	public static boolean isInit() {
		StroageManager storageManager = StroageManager.ShareInstance();
		if (storageManager.feeInfo != null) {
			return true;
		}
		return false;
	}

	/**
	 * Requires storage.feeInfo and storage.listener to be set. It resolves the fee point and sends
	 * the order request; every rejection reports through the listener.
	 */
	static void doPay(Context context, Map map) {
		String toolsAlias = (String) map.get(PAY_PARAMS_KEY_TOOLS_ALIAS);
		String cpParams = (String) map.get(PAY_PARAMS_KEY_CP_PARAMS);
		String price = (String) map.get(PAY_PARAMS_KEY_TOOLS_PRICE);

		// reject repeated pay calls within one second
		long now = System.currentTimeMillis();
		// For example, with lastPayTime 4500, a call at 5000 differs by 500 and fails with -206
		// without moving lastPayTime, so a call at 5600 differs by 1100 and passes. Math.abs also
		// rejects times up to one second earlier.
		if (Math.abs(now - lastPayTime) < 1000) {
			Logger.lazy("EgamePayImpl pay error,reason:pay call fast");
			storage.listener.payFailed(map, -206);
			if(progressDialog!=null)
			    progressDialog.dismiss();
			return;
		}
		// Updated before the user check, so a call that then fails for a missing user still starts
		// a new one-second window.
		lastPayTime = now;
		if (storage.userInfoBean == null) {
			Logger.lazy("EgamePayImpl pay error,reason:userInfo = null");
			storage.listener.payFailed(map, -17);
			if(progressDialog!=null)
			    progressDialog.dismiss();
			return;
		}

		if (gameType == 11) {
			if (toolsAlias == null || "".equals(toolsAlias)) {
				Logger.lazy("EgameTvpay error,reason:toolsAlias is null");
				storage.listener.payFailed(map, -105);
				if(progressDialog!=null)
				    progressDialog.dismiss();
				return;
			}
			// Only aliases configured in the fee info are accepted; an unknown alias gives -202.
			storage.feePoint = storage.feeInfo.getFeePointByToolsAlias(toolsAlias);
			if (storage.feePoint == null) {
				Logger.lazy("EgameTvpay pay error,reason:feePoint is null");
				storage.listener.payFailed(map, -202);
				if(progressDialog!=null)
				    progressDialog.dismiss();
				return;
			}
		} else {
			if(price==null||"".equals(price)){
				Logger.lazy("EgameTvpay pay error,reason:toolsPrice is null");
				storage.listener.payFailed(map, -106);
				if(progressDialog!=null)
				    progressDialog.dismiss();
				return;
			}
			try {
				int toolsMoney = Integer.parseInt(price);
				// The accepted range is 0 to 10000 inclusive. "10001" and "-5" give -106, and
				// "12.5" fails parseInt, is caught below and also gives -106.
				if(toolsMoney < 0 || toolsMoney > 10000){
					Logger.lazy("EgameTvpay pay error,reason:money is error");
					storage.listener.payFailed(map, -106);
					if(progressDialog!=null)
					    progressDialog.dismiss();
					return;
				}
				// When no configured point has this amount, a point is built with -1 identifiers.
				// For 30, its name is "30元".
				storage.feePoint = storage.feeInfo.getFeePointByToolsMoney(toolsMoney);
				if (storage.feePoint == null) {
					storage.feePoint = new FeePoint(-1L, toolsMoney, -1L, toolsMoney + "元", "-1");
				}
			} catch (Exception e) {
				Logger.lazy("EgameTvpay pay error,reason:toolsPrice is not number");
				Logger.erro(e);
				storage.listener.payFailed(map, -106);
				if(progressDialog!=null)
				    progressDialog.dismiss();
				return;
			}
			// The correlator is set only on the price route; the alias route leaves the previous
			// value in storage.
			storage.correlator = cpParams;
		}
		
		
		// An optional toolsName entry in the map overrides the display name of the resolved fee
		// point.
		if(!TextUtils.isEmpty((String) map.get("toolsName"))){
			storage.feePoint.toolsName  = (String) map.get("toolsName");
		}

		final String feePoint_Id = storage.feePoint.toolsFlag+"";
		final String money = String.valueOf(storage.feePoint.toolsMoney);
		final String appID = String.valueOf(storage.feeInfo.appId);
		
		// This fixed user id, not storage.userInfoBean, goes into both the signature input and the
		// order URL.
		String userID = "10000001";
        try {
            // The signature input is the fee point id followed directly by the user id. It is
            // signed with the key and then MD5-hashed.
            String key_md5_bf = feePoint_Id + userID;
            String key = "536e798a6b4ff16f87e8fbebde347f50";
            String key_MD5 = SignUtil.md5(SignUtil.signWithKey(key_md5_bf, key));
            Logger.lazy("--------MD5加密后字符串:" + key_MD5);

            String orderUrl = OrderParamsBuilder.buildPayUrl(context,
                    feePoint_Id,
                    userID,
                    key_MD5,
                    money,
                    appID);

            // The order reply is handled asynchronously by PayCallback; doPay returns as soon as
            // the request is handed to HttpSender.
            PayCallback httpcallback = new PayCallback(context);
            TubeTask tubeTask =
                    new TubeTask(context, httpcallback, 12, -1, false);
            HttpSender.send(context, orderUrl, tubeTask);
        } catch (Exception e1) {
            if(progressDialog!=null)
                progressDialog.dismiss();
            Logger.lazy("EgameTvpay pay error,reason:getFeePointByToolsMoneyFaild");
            Logger.erro(e1);
            storage.listener.payFailed(storage.payParams, -106);
            return;
        }
	}

	/**
	 * Sends the session request stamped with the current local time as 14 digits, year down to
	 * seconds. The isOld flag is passed to RefreshCallback: true from payForOldSdk and
	 * payWithInit, false from init.
	 */
	private static void requestSession(Context context, boolean isOld){
		String appKey = SignUtil.getAppKey(context);
		Date datetime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String str_datetime = formatter.format(datetime);
		String url = OrderParamsBuilder.buildSessionUrl(context, appKey, str_datetime);
		RefreshCallback callback = new RefreshCallback(context,isOld);
		TubeTask task = new TubeTask(context,callback,60,-1,false);
		HttpSender.send(context,url,task);
	}
	
	/**
	 * Uses one ten-thread FIFO pool for both normal and cached-image tasks. Memory-cached images
	 * are capped at 1980x1080, and only one size of each image is kept in memory.
	 */
	private static void initImageLoader(Context context) {
		Executor pool = DefaultConfigurationFactory.createExecutor(10,
				10, QueueProcessingType.FIFO);
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.memoryCacheExtraOptions(1980, 1080).taskExecutor(pool)
				.taskExecutorForCachedImages(pool)
				.denyCacheImageMultipleSizesInMemory()
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(configuration);
	}

	/**
	 * Returns early whenever default preferences already hold a "UA" entry, so the request is sent
	 * only while that key is absent.
	 */
	private static void updateUaInfo(Context context) {
		Logger.lazy("************ updateUaInfo");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp.contains("UA")) {
			Logger.lazy("************ exsited ua=" + sp.getString("UA", "no value"));
			return;
		}
		try {
			// getTvChannel also caches its result in the "log" preferences, so later calls read it
			// from there.
			storage.channelIdTv= getTvChannel(context);
			String ua = SignUtil.getUserAgent();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// Written as width*height, e.g. "1920*1080".
			String reso = width + "*" + height;
			String flag = "0";

			String url = OrderParamsBuilder.buildUaUrl(context, Build.MODEL, ua, reso, flag,storage.getChannelTv(context));
			UaCallback callback = new UaCallback(context);
			HttpSender.send(
					context, 
					url,  
					new TubeTask(context,callback,43,0,false));	
		} catch (Exception e) {
			// Neither init nor payWithInit stops on this, but -20 stays in errorCode, so a later
			// pay fails with -20.
			Logger.d("EgameTvPayCore", "获取UA信息失败 Exception");
			Logger.erro(e);
			errorCode = -20;
		}
	}
	
	/**
	 * Tries sources in order: the cached "CHANNEL" preference, then the private file "channel",
	 * then the asset channel.txt (copied into that file), then "00000000". Outside the TV client
	 * it stores "11111111". The chosen value is committed, so later calls return it directly.
	 */
	private static String getTvChannel(Context context) {
		Logger.lazy("************ updateTvChannel");
		SharedPreferences sp = context.getSharedPreferences("log",Context.MODE_PRIVATE);
		if (sp.contains("CHANNEL")) {
			Logger.lazy("*** exsited channel=" + sp.getString("CHANNEL","00000000"));
			return sp.getString("CHANNEL","00000000");
		} else {
			
			if(ClientEnv.isTvClient(context)){
				
				try 
				{   Logger.d("EgameTvPayCore", "in Tv Client");
					String channelID = "00000000";
					String channel_Str ="00000000";
        	 
					//读取文件
					try{
						FileInputStream is = context.openFileInput("channel");
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						// Only the first line of the file is used as the channel.
						channel_Str = reader.readLine();
						reader.close();
						is.close();
					}catch (Exception e) {
						Logger.e("EgameTvPayCore", e.getMessage());
						
						try {   
						 //asset/channel.txt
						BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("channel.txt")));//读取assets下的txt文件
						channel_Str = reader.readLine();
		          	 
		           	Logger.d("EgameTvPayCore", "Directory ="+ PathConfig.baseDirectory+ "/channel/" );
		       		FileOutputStream os = context.openFileOutput("channel", Context.MODE_PRIVATE);
		       		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		         	writer.write(channel_Str);     
		           		         	       
		 	        reader.close();
		 	        writer.close();
					os.close();
		        	     
		               } catch (IOException ex) {   
		            	   Logger.erro(ex);
		            	   channel_Str = "00000000"; 
		               }
					}
					 
					// A null or empty first line falls back to the default "00000000".
					if (channel_Str == null || "".equals(channel_Str))
					{
						channel_Str = channelID;
					}
				        
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("CHANNEL", channel_Str);
					editor.commit();		
					Logger.d("EgameTvPayCore", "channel= "+ channel_Str);
				} catch (Exception ex){
					Logger.d("EgameTvPayCore", "in Tv Client , erro in get Channel , return default = 00000000");
					Logger.erro(ex);
					// Nothing was committed on this path, so this returns the default unless a
					// value was stored earlier.
					return sp.getString("CHANNEL","00000000");
				}
			} else {
				Logger.d("EgameTvPayCore", "not in client , set default  = 11111111");
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("CHANNEL", "11111111");
				editor.commit();
			}
			return sp.getString("CHANNEL","no value");
		}
	}

	/**
	 * Sends a fixed query with the caller's token appended to the end; the reply is handled by
	 * GdAuthCallback.
	 */
	public static void gdCheckAuth(String userToken) {
		String urlStr = "http://api.tvgame.example/api/v1/charge/tv/iptv/guangdong/check_request?user_id=1234&equip_code=eth460733b95bd3&timestamp=20160622185809&fromer=10000001&cost=20&validate_code=VALIDATE_CODE_PLACEHOLDER&iptv_user_id=088820150116125&userToken="
				+ userToken;
		Logger.lazy("#urlStr = " + urlStr);
		TubeOptions options = new TubeOptions.Builder().setHttpMethod(1).create();
		FastTube.getInstance().getString(urlStr, options, new GdAuthCallback());
	}

	/**
	 * Hands the three hosts straight to OrderParamsBuilder, which uses them when it builds request
	 * URLs.
	 */
	public static void setClientUserFeeHost(String hostT, String hostAction, String hostmm) {
		OrderParamsBuilder.setHosts(hostT, hostAction, hostmm);
	}
	
	@SuppressWarnings("rawtypes")
	public static void payForOldSdk(Context context, Map map, EgameTvPayListener listener) {
		Logger.lazy("##this is payForOldSdk method");
		errorCode = 0;
		
		// The dialog is shown before any check, and every failure below dismisses it through
		// notifyPayFailure.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("请稍候...");
		progressDialog.show();
		
	    try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(  
			         context.getPackageName(), PackageManager.GET_META_DATA);  
			 
			if(null!=applicationInfo){  
				if(null!=applicationInfo.metaData){  
					Logger.IS_DEBUG_MODE = applicationInfo.metaData.getBoolean("EGAME_SDK_DEBUG",false);
					ClientEnv.env = applicationInfo.metaData.getString("EGAME_SDK_ENV","");
				}  
			}  
		} catch (Exception e) {
			Logger.erro(e);
		}
		
		initialized = true;
		
		//最早设置 ，保证返回支付结果
		storage = StroageManager.ShareInstance();
		storage.listener = listener;
		storage.payParams = map;

		Logger.lazy("************ pay for OldSdk");
		if(context==null){
			errorCode = -100;
			notifyPayFailure();
			return;
		}
		
		// This path runs only inside the TV client; anywhere else it fails with -400.
		if(!ClientEnv.isTvClient(context))
		{
			errorCode = -400;
			notifyPayFailure();
			return;
		}
		
		storage = StroageManager.ShareInstance();

		Logger.lazy("************ init ImageLoader");
		initImageLoader(context);

		Logger.lazy("************ init netTube");
		TubeConfig config = new TubeConfig.Builder()
				.setDebugable(false).create();
		FastTube.getInstance().init(config);

		try
		{
			// The channel is fixed, so this parse always gives 0.
			String channelId = "00000000";
			storage.channelId = Integer.parseInt(channelId);
		} catch (Exception e1){
			Logger.lazy("EgamePayImpl initSDK error,reason:channelId not int");
			Logger.erro(e1);
			errorCode = -203;
			notifyPayFailure();
			return;
		}
		Logger.lazy("************ read old sdk value ");
		
		String cpCode = (String) map.get("EGAME_TV_CPCODE");
		String appKey = (String) map.get("EGAME_TV_GAMECODE");
		if(TextUtils.isEmpty(appKey)){
			errorCode = -101;
			notifyPayFailure();
			return;
		}
		
		String gameName = (String) map.get("EGAME_TV_APPNAME");
		String isDownLoad = (String) map.get("EGAME_TV_ID_DOWNLOAD");
		storage.isDownload =false;
		// Only the exact string "1" marks a download; any other value leaves isDownload false.
		if(!TextUtils.isEmpty(isDownLoad) && isDownLoad.equals("1")){
			storage.isDownload =true;
		}
		String toolsName = (String) map.get("EGAME_TV_TOOLDESC");
		String toolsAlias = (String) map.get("EGAME_TV_TOOLID");
		String price = (String) map.get("EGAME_TV_PRICE");
		
		//生成map
		String cpParams = (String) map.get("EGAME_TV_SERIAL");
		Map mapNew = new HashMap();
		mapNew.put(PAY_PARAMS_KEY_TOOLS_ALIAS, toolsAlias);
		mapNew.put(PAY_PARAMS_KEY_TOOLS_PRICE, price);
		// The game type defaults to 11, the alias route. Supplying a serial switches it to 12, the
		// price route, and the serial becomes cpParams, which doPay stores as the correlator.
		int gameType = 11;
		if(cpParams!=null){
			mapNew.put(PAY_PARAMS_KEY_CP_PARAMS, cpParams);
			gameType = 12;
		}
		
		// Optional IPTV values are copied only when non-empty, so the new map has no key for a
		// missing one.
		String guangdong = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_ACCOUNT);
		Logger.lazy("************ EgamePayTvPayCore GD guangdongUid="+ guangdong);
		if(!TextUtils.isEmpty(guangdong)){
			mapNew.put(PAY_PARAMS_KEY_GUANGDONG_ACCOUNT, guangdong);
		}
		
		String guangdongIsMonth = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_MONTH);
		Logger.lazy("************ EgamePayTvPayCore GD guangdongIsMonth="+ guangdongIsMonth);
		if(!TextUtils.isEmpty(guangdongIsMonth)){
			mapNew.put(PAY_PARAMS_KEY_GUANGDONG_MONTH, guangdongIsMonth);
		}
		
		String guangdongUserToken = (String) map.get(PAY_PARAMS_KEY_GUANGDONG_USER_TOKEN);
		Logger.lazy("************ EgamePayTvPayCore GD guangdongUserToken="+ guangdongUserToken);
		if(!TextUtils.isEmpty(guangdongUserToken)){
			mapNew.put(PAY_PARAMS_KEY_GUANGDONG_USER_TOKEN, guangdongUserToken);
		}
		
		String anhui = (String) map.get(PAY_PARAMS_KEY_ANHUI_ACCOUNT);
		if(!TextUtils.isEmpty(anhui)){
			mapNew.put(PAY_PARAMS_KEY_ANHUI_ACCOUNT, anhui);
		}
		
		String anhuiIsMonth = (String) map.get(PAY_PARAMS_KEY_ANHUI_MONTH);
		if(!TextUtils.isEmpty(anhuiIsMonth)){
			mapNew.put(PAY_PARAMS_KEY_ANHUI_MONTH, anhuiIsMonth);
		}
		
		
		Logger.lazy(" toolId = "+ toolsAlias);
		
		FeePoint feePoint = null;
		// A missing tool id becomes "-1", which then serves as both numeric ids and the alias.
		if(TextUtils.isEmpty(toolsAlias))
		    toolsAlias = "-1";
		try{
			
			// For example, tool id "7" and price "20" give ids 7 and money 20. A null or
			// non-numeric price throws, shows a toast and reports -106.
			feePoint =  new FeePoint(Long.parseLong(toolsAlias), Integer.parseInt(price), Long.parseLong(toolsAlias), toolsName, toolsAlias);
		}catch(Exception e){
			Logger.lazy(" create feePoint erro");
			Logger.erro(e);
			ToastUtil.show(context, "生成计费点错误，请检查参数");
			errorCode = -106;
			notifyPayFailure();
			return;
		}
		
		List<FeePoint> feePoints = new ArrayList<FeePoint>();
		feePoints.add(feePoint);//设置计费点
		
		
		long[] prices = new long[5];
		ArrayList<String> packageNames = new ArrayList<String>(); 
		Logger.lazy("*** create new feeInfo");
		storage.feeInfo = new FeeInfo(cpCode, "Pay_For_Old_Sdk", Long.parseLong(appKey), gameName, appKey, gameType, feePoints, prices, packageNames);
		// The converted map replaces the caller's map, so later failures report the new keys.
		storage.payParams = mapNew;
		
		
		AppKeeper.setAppKey(context,String.valueOf(storage.feeInfo.appId));
		// channelId is always 0 on this path, so an empty channel id is always stored.
		if (storage.channelId ==0) {
			AppKeeper.setChannelId(context, "");
		} else {
			AppKeeper.setChannelId(context, "00000000");
		}
		AppKeeper.setFrom(context, "tv_game");

		Logger.lazy("************ read feeInfo");
		// A qualified name is needed because the local gameType declared above hides the static
		// field.
		EgameTvPayCore.gameType = storage.feeInfo.gameType;
		try {
			TVBoxBMCManager.registService(context);
			new Thread(new KeepAliveTask((byte) 0)).start();
		} catch (Exception e1) {
			Logger.erro(e1);
		}
		updateUaInfo(context);
		requestSession(context, true);
		initDone =true;
	}
	
	/**
	 * Requires storage and its listener to be set. It reports the current errorCode with the
	 * stored params.
	 */
	static void notifyPayFailure()
	{
		storage.listener.payFailed(storage.payParams, errorCode);
		if(progressDialog!=null)
		    progressDialog.dismiss();
	}

	/**
	 * Dismisses the wait dialog and opens EgamePayViewCore. FLAG_ACTIVITY_NEW_TASK is added only
	 * inside the TV client when game info was supplied.
	 */
	static void startPayView(Context context)
	{
		Logger.lazy("*** startPay EgamePayViewCore");
		if(progressDialog!=null)
		    progressDialog.dismiss();
		Intent intent = new Intent(context, EgamePayViewCore.class);
		String gameInfo = (String) storage.payParams.get(PAY_PARAMS_KEY_GAME_INFO);
		if(ClientEnv.isTvClient(context) && !TextUtils.isEmpty(gameInfo)){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Works like init, but it shows a dialog, registers the listener first so failures are
	 * reported at once, and writes AppKeeper values. Unlike init, it accepts "00000000" and sends
	 * the session request with isOld true. It does not start a payment itself.
	 */
	@SuppressWarnings("rawtypes")
	public static void payWithInit(Context context, Map map,
			EgameTvPayListener listener, byte[] feeInfo, String channelID) {
		errorCode = 0;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("请稍候...");
		progressDialog.show();
		
	    try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(  
			         context.getPackageName(), PackageManager.GET_META_DATA);  
			 
			if(null!=applicationInfo){  
				if(null!=applicationInfo.metaData){  
					Logger.IS_DEBUG_MODE = applicationInfo.metaData.getBoolean("EGAME_SDK_DEBUG",false);
					ClientEnv.env = applicationInfo.metaData.getString("EGAME_SDK_ENV","");
				}  
			}  
		} catch (Exception e) {
			Logger.erro(e);
		}
		
		
		initialized = true;
		Logger.lazy("************ pay With Init in Core");
		
		//最早设置 ，保证返回支付结果
		storage = StroageManager.ShareInstance();
		storage.listener = listener;
		storage.payParams = map;

		Logger.lazy("************ init ImageLoader");
		initImageLoader(context);

		Logger.lazy("************ init netTube");
		TubeConfig config = new TubeConfig.Builder()
				.setDebugable(false).create();
		FastTube.getInstance().init(config);
		
		Logger.lazy("************ channelid === "+channelID);
		//获取渠道号
		try
		{
			// "00000000" parses to 0 here and is accepted, which leads to an empty channel id
			// being stored below.
			storage.channelId = Integer.parseInt(channelID);
		} catch (Exception e1){
			Logger.erro(e1);
			Logger.lazy("EgamePayImpl initSDK error,reason:channelId not int");
			errorCode = -203;
			notifyPayFailure();
			return;
		}
		storage.feeInfoByte = feeInfo;
		storage.feeInfo = SignUtil.parseFeeInfo(feeInfo);
		if (storage.feeInfo == null) {
			Logger.lazy("EgamePayImpl initSDK error,reason:feeInfo is null");
			errorCode = -101;
			notifyPayFailure();
			return;
		}
		// Same download-variant capture as in init.
		for(String packageName: storage.feeInfo.packageNames){
			if(packageName.equals("com.egame.tv")){
				Logger.lazy(" save TV FeeInfo here ===");
				storage.feeInfoByteDownLoad = feeInfo;
			}
		}
		AppKeeper.setAppKey(context,String.valueOf(storage.feeInfo.appId));
		if (storage.channelId ==0) {
			AppKeeper.setChannelId(context, "");
		} else {
			AppKeeper.setChannelId(context, channelID);
		}
		AppKeeper.setFrom(context, "tv_game");
		Logger.lazy("************ read FeeInfo");
		gameType = storage.feeInfo.gameType;
		try {
			TVBoxBMCManager.registService(context);
			new Thread(new KeepAliveTask((byte) 0)).start();
		} catch (Exception e1) {
			Logger.erro(e1);
		}
		updateUaInfo(context);
		requestSession(context, true);
		initDone =true;
	}

}
