/*
 * A process-wide singleton bridges the Listener callbacks to the UC game SDK. Each public call
 * stores the caller's listener in a field and then calls the SDK. The SDK answers through the
 * subscribed event receiver, which looks up that stored listener, so a newer call replaces the
 * listener of an earlier one. init must run first: it registers the receiver, keeps the activity
 * that login, logout and submitdata pass to the SDK, and reads pullUpInfo, which setPullUpInfo has
 * to set before init runs. onDestory unregisters the receiver again.
 */
package com.taltevel.channel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.open.UCLogLevel;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.taltevel.helper.Listener;
import com.taltevel.helper.utils.Helper;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.PrePayInfo;
import com.taltevel.helper.utils.Result;
import com.taltevel.helper.utils.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformState 
{
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static  PlatformState instance;
	/**
	 * Notified on init results and also on every logout success, alongside any logout listener.
	 */
	private Listener.InitListener ilistener;
	private Listener.LoginListener loginListener;
	private Listener.PayListener payListener ;
	private Listener.ExitListener mExitListener;
	private Listener.LogoutListener mLogoutListener;
	private Activity mActivity;
	/**
	 * Assigned only in pay's isKing branch, from metadata.
	 */
	private String SERVER_ID;
	private String pullUpInfo;
	private Long Ctime;
	private String mCustomInfo;
	/**
	 * The SDK delivers each event to the method whose Subscribe annotation carries the matching
	 * event number; the methods are private and are reached only through that dispatch.
	 */
	private SDKEventReceiver eventReceiver = new SDKEventReceiver() 
	{
		@Subscribe(event = 1)
		private void onInitSucc() 
		{
			Logger.d("onInitsucc...");
			Result.Init init = new Result.Init(false, true);
			ilistener.onInitSuccess(init.toString());
		}

		@Subscribe(event = 2)
		private void onInitFailed(String data) {
			Logger.d("init fail:"+data.toString());
			ilistener.onInitFailed();
		}

		@Subscribe(event = 4)
		private void onLoginSucc(String sid) 
		{
			Logger.d("uc login sid="+sid);
			if(loginListener==null){
				Logger.d("mLogoutListener is null!!");
				return;
			}
			// An empty or null sid is turned into a login failure with code -1 instead of a
			// success.
			if(TextUtils.isEmpty(sid))
			{
				Logger.d("sid  is null ");
				loginListener.onloginFailed(-1, "sid is null");
			}else{
				// The same sid, with a version marker appended, is passed as both constructor
				// arguments.
				loginListener.onLoginSuccess(new Result.Login(sid + "<SdkVersion>6.1.0", sid + "<SdkVersion>6.1.0").toString());
			}
		}

		@Subscribe(event = 5)
		private void onLoginFail(String desc) 
		{
			Logger.d("onLoginFail:"+desc);
			if(loginListener!=null){
				loginListener.onloginFailed(-1, desc);
			}else{
				Logger.d("mLogoutListener is null!!!");
			}
		}

		@Subscribe(event = 13)
		private void onLogoutSucc() 
		{
			Logger.d(" onLogoutSucc...");
			// The init listener is always told; the logout listener only when logout was requested
			// through logout().
			ilistener.onLogoutSuccess();
			if(mLogoutListener!=null)
				mLogoutListener.onLogoutSuccess();
		}

		@Subscribe(event = 14)
		private void onLogoutFail()
		{
			Logger.d(" onLogoutFailed...");
		}

		@Subscribe(event = 15)
		private void onExit(String desc)
		{
			Logger.d(" onExit...");
			if(mExitListener!=null)
				mExitListener.onExitSuccess();
			else{
				Logger.d("mExitListener is null !!");
			}


		}
		@Subscribe(event = 16)
		private void onExitCanceled(String desc) 
		{
			Logger.d(" onExitCanceled...");
			if(mExitListener!=null)
				mExitListener.onExitCancel();

		}


		// Order creation is only logged and produces no listener callback.
		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo orderInfo) 
		{
			if (orderInfo != null) {
			
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("'orderId':'%s'",orderInfo.getOrderId()));
				sb.append(String.format("'orderAmount':'%s'",orderInfo.getOrderAmount()));
				sb.append(String.format("'payWay':'%s'",orderInfo.getPayWay()));
				sb.append(String.format("'payWayName':'%s'",orderInfo.getPayWayName()));
				Logger.i("支付下单成功: callback orderInfo = " + sb);
				}
		}
		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo) 
		{
			if (orderInfo != null) {
				
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("'orderId':'%s'",orderInfo.getOrderId()));
				sb.append(String.format("'orderAmount':'%s'",orderInfo.getOrderAmount()));
				sb.append(String.format("'payWay':'%s'",orderInfo.getPayWay()));
				sb.append(String.format("'payWayName':'%s'",orderInfo.getPayWayName()));



				// When the pay screen closes with an order, payListener gets onPaySuccess with the
				// order amount; a null orderInfo produces no callback.
				Result.Payment payment = new Result.Payment();
				payment.setAmount(String.valueOf(orderInfo.getOrderAmount()));
				payListener.onPaySuccess(payment.toString());
				Logger.i("支付界面关闭: callback orderInfo = " + sb);
				}
		}

		   
		 
	};
	
	
 public static PlatformState getInstance(){
	 
	 if(instance==null){
		 instance = new PlatformState();
		 }
			 return instance;
		 }
	 
 public void init(Activity activity,Listener.InitListener ilis){
		Logger.d("init....");
		mActivity = activity;
		ilistener = ilis;
		String gameid = Helper.getMeteDataByKey(activity, "gameid");
		String env = Helper.getMeteDataByKey(activity, "env");
		Logger.d("  ,gameId  : " + gameid+"  ,env  : "+env);
		UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
		Logger.d("ucSdkInit");

		try
		{
			GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(0);
			// A missing or non-numeric gameid makes valueOf throw, which the catch below reports
			// as onInitFailed.
			gpi.setGameId(Integer.valueOf(gameid));
			gpi.setServerId(0);
			gpi.setEnablePayHistory(true);
			gpi.setEnableUserChange(true);
			String orientation = Helper.getMeteDataByKey(activity, "ali_screen_orientation");
			// Only the exact value "portrait" selects portrait orientation; any other value gives
			// landscape, and null metadata throws into the catch.
			if (orientation.equals("portrait")) {
					Logger.d("portrait.....");
				gpi.setOrientation(UCOrientation.PORTRAIT);
			} else {
					Logger.d("LANDSCAPE.....");
				gpi.setOrientation(UCOrientation.LANDSCAPE); // 横屏
			}

			SDKParams sdkParams = new SDKParams();
			// Null if setPullUpInfo was not called before init.
			sdkParams.put("pullup_info",pullUpInfo);
			sdkParams.put("logLevel", UCLogLevel.DEBUG);
			// Boolean.valueOf is true only for "true", ignoring case; a null or any other env
			// value turns debug mode off.
			sdkParams.put("debugMode", Boolean.valueOf(env));
			sdkParams.put("gameParams", gpi);
			Logger.d("sdkParams:"+sdkParams.toString());
			UCGameSdk.defaultSdk().initSdk(activity, sdkParams);
			} catch (Exception e) {
		        Logger.d("e:"+e.getMessage());
		        e.printStackTrace();
		        ilistener.onInitFailed();
			}
		
 }

 	public void setPullUpInfo(String pullUpInfo){
 		this.pullUpInfo = pullUpInfo;
		Logger.d("pullUpInfo:"+pullUpInfo);
	}

	
	/**
	 * The SDK login runs on the UI thread and uses the activity stored by init, not the activity
	 * passed in here.
	 */
	public void login(Activity activity,Listener.LoginListener listener){
		loginListener = listener;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ucSdkLogin();
								
			}
		}); 	
}
	private void ucSdkLogin(){
		Logger.d("login...");
		try
		{
			UCGameSdk.defaultSdk().login(mActivity, null);
		}
		catch (AliLackActivityException e)
		{
			e.printStackTrace();
		}
		catch (AliNotInitException e)
		{
			e.printStackTrace();
		}
	}


/**
 * Builds the SDK order params, gets a signature from a pre-pay request, and only then calls the
 * SDK pay. The isKing metadata picks the custom info format: for example, serverId "s1", userId
 * "u1", customInfo "c" and SERVER_ID "9" give "s1:u1:c:9", while otherwise customInfo is used as
 * it stands.
 */
public void pay(final Activity activity,String customInfo,String amount,Listener.PayListener payListener){
	this.payListener = payListener;
	//产生订单号
	String orderId = Helper.getOrderId();
	// 组装订单信息
	final SDKParams sdkParams = new SDKParams();
	sdkParams.put("amount",amount);
	sdkParams.put("cpOrderId",orderId );
	sdkParams.put("callbackInfo",User.serverId);
	Logger.d("accountid:"+User.userId);
	sdkParams.put("accountId", User.userId);
	sdkParams.put("signType","MD5");

	String isKing = Helper.getMeteDataByKey(activity, "isKing");//判断是否需要区服支付
	
	if(!Boolean.valueOf(isKing)){ 
		//普通支付
		mCustomInfo = customInfo;
	}else{
		//区服支付
		Logger.d("isKing...");
		Logger.d("SERVER_ID is :" + SERVER_ID);
		SERVER_ID = Helper.getMeteDataByKey(activity, "SERVER_ID");
		sdkParams.put("serverId",SERVER_ID);
		mCustomInfo = User.serverId + ":" + User.userId + ":"+customInfo+":"+SERVER_ID;
	}

	Logger.i("mCustomInfo  : " + mCustomInfo);
	
	PrePayInfo prePayInfo = new PrePayInfo(activity,mCustomInfo,amount,orderId);
	String prePayUrl = prePayInfo.getPrePayUrl("pre_pay_url");
	Logger.d("SERVER_ID : "+SERVER_ID +"  ,prePayUrl : " + prePayUrl);
	// The pre-pay reply must be JSON. An empty or unparsable reply reports onPayFailed and never
	// reaches the SDK.
	Helper.prePayRequest(prePayUrl,prePayInfo, new Helper.PrePayListener() {
		
		@Override
		public void onPrePayFinish(String result) {
			if(TextUtils.isEmpty(result))
			{
				Logger.d("getSign failed....");
				payListener.onPayFailed();
			}else{
			//支付签名的获取,需要通过后台获取
				JSONObject js = null;
				try {
					js = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (js == null) {
					Logger.d("getSign failed....");
					payListener.onPayFailed();
					return;
				}
				// optString returns an empty string when the sign key is missing, and payment
				// still goes ahead with that value.
				String sign = js.optString("sign");
				Logger.d("sign:" + sign);
				//调用支付接口
				Logger.d("pay....");
				sdkParams.put("sign", sign);
				Logger.d("SDKParams:"+sdkParams.toString());
				try
				{
					UCGameSdk.defaultSdk().pay(activity, sdkParams);
				}
				catch (AliLackActivityException e)
				{
					e.printStackTrace();
				}
				catch (AliNotInitException e)
				{
					e.printStackTrace();
				}
														
											
				} 
								}
							});
	
}
/**
 * The SDK's answer arrives as event 15 or 16, which calls the listener stored here.
 */
public void exit(final Activity activity, Listener.ExitListener exitListener){
	Logger.d("exit");
	mExitListener = exitListener;
	activity.runOnUiThread(new Runnable() {
		
		@Override
		public void run() {		
					try
					{
						UCGameSdk.defaultSdk().exit(activity, null);//退出SDK
					}
					catch (AliLackActivityException e)
					{
						e.printStackTrace();
					}
					catch (AliNotInitException e)
					{
						e.printStackTrace();
					}
				
			}
		});
	
	
	
}

/**
 * Sends role data from the shared User fields to the SDK. The creation time and role level are
 * parsed as longs; a parse failure skips the submit and is only logged by the outer catch, while
 * SDK errors are logged by the inner one.
 */
public void submitdata() {

	Logger.d("enterGame uc submit data");
		try {
			Ctime = Long.valueOf(User.createRoleTime);
			Logger.d("Ctime:"+Ctime);
		SDKParams params = new SDKParams();
		params.put("roleId", User.roleId);
		params.put("roleName", User.roleName);
		params.put("roleLevel", Long.valueOf(User.roleLevel));
		params.put("roleCTime", Ctime);
		params.put("zoneId", User.serverId);
		params.put("zoneName", User.serverName);
		


		try {
			UCGameSdk.defaultSdk().submitRoleData(mActivity, params);
			Logger.d("tijiao........");
		} catch (IllegalArgumentException e) {
			Logger.d("传入参数错误---------------");
		} catch (Exception e) {
			Logger.d("提交错误---------------");
		}

		} catch (Exception e) {
		Logger.d("错误-----------------------");
		e.printStackTrace();

		}

}

/**
 * Success comes back as event 13, which notifies both the init listener and this listener.
 */
public void logout(Activity activity,Listener.LogoutListener listener){
	mLogoutListener = listener;
	activity.runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
			Log.d("TAG","call logout method!");
			try
			{
				UCGameSdk.defaultSdk().logout(mActivity, null);
			}
			catch (AliLackActivityException e)
			{
				e.printStackTrace();
			}
			catch (AliNotInitException e)
			{
				e.printStackTrace();
			}
		
		}
	});
	
}


	/**
	 * Should be paired with init, which registered the same receiver instance.
	 */
	public void onDestory(){
		Logger.d("onDestory....");
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
	 }


}
