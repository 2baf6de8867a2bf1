/*
 * Maps the host SDK's login, payment, logout and exit calls onto the Xiaomi game center SDK. Each
 * method calls MiCommplatform with the inherited activity. It then turns the asynchronous result
 * code into a call on userListener or on the result listener it was given.
 */
package com.sdk.agent;

import android.util.Log;

import com.zenravio.sdk.utils.LogUtil;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.UUID;

public class Agent_impl extends SdkInterface {

	/**
	 * Stores the pack and channel and adds three global flags, then returns the contents in the
	 * form config.toArray() produces.
	 */
	@Override
	public String[] getGlobalVarStr(PackInitializeConfig config, String gamePack, String gamePackChannel) {
		config.setAgent(gamePack); 
		config.setChannel(gamePackChannel);
		
		config.AppWillCheckExit(false);
		
		config.addGlobalVar("AppCustomUI", "Boolean", "true");
		config.addGlobalVar("AppWillCheckExit", "Boolean", "true");
		config.addGlobalVar("AppUserCenter", "Boolean", "false");
		return config.toArray();
	}

	@Override
	public void Initialize(boolean Debug, boolean SocketDebug, NPCInitSDKListener listener) {
		
		// Reports completion with code 0 at once, without calling the platform.
		listener.onInitFinish(0, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MiCommplatform.getInstance().onUserAgreed(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void login() {
		MiCommplatform.getInstance().miLogin(activity,new OnLoginProcessListener(){

			@Override
			public void finishLoginProcess(int code, MiAccountInfo account) {
				// Only code 0 produces a user. Codes -102 and -12 and any code not listed call
				// onLoginFailed, while -18006 only logs and sends no callback.
				switch(code){
					case -18006:
						Log.d("SdkInvoker", "的管理操作正在进行中");
					break;
					case -102:
						Log.d("SdkInvoker", "登录失败");
						userListener.onLoginFailed("", null);
					break;
					case -12:
						Log.d("SdkInvoker", "取消登陆");
						userListener.onLoginFailed("", null);
					break;
					case 0:
						//登录成功
						String uid = account.getUid();
						String session = account.getSessionId();
						// The login data is the session id followed by "||2.0.2".
						String data = session + "||2.0.2";
						LogUtil.info("SdkInvoker", "finishLoginProcess: uid:" + uid);
						userListener.onLoginSuccessSocket(new NPCUser(uid + "", data), null);//登录回调
					break;
					default:
						Log.d("SdkInvoker", "登录失败");
						userListener.onLoginFailed("", null);
						Log.i("SdkInvoker", "log failed " + code);
				}
			}
			
		});
	}

	@Override
	public void exit(final NPCExitListener listener) {
		MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
			
			@Override
			public void onExit(int code) {
				// Only result 10001 acts, by ending the process; any other code leads to nothing
				// further.
				if(code == 10001){
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
	}

	@Override
	public void doAction(String methodName, Object[] methodArgs) {
		
	}

	@Override
	public void submitGameInfo(int actionType, NPCRoleInfo info) {
		super.submitGameInfo(actionType, info);
	}

	@Override
	public void pay(NPCPayInfo info, final NPCPayResultListener resultListener) {
		//购买物品信息
		info.getRoleInfo();
		// Integer division truncates: a total of 650 gives 6, and any total below 100 gives 0.
		int fee = info.getTotal()/100;//得到金额
		//向CP服务器申请的用户信息
		String accountInfo = info.getExt();
		
		MiBuyInfoOnline onlineInfo = new MiBuyInfoOnline();
		onlineInfo.setCpOrderId(UUID.randomUUID().toString());//订单号
		onlineInfo.setCpUserInfo(accountInfo);//向CP服务器申请的用户信息
		onlineInfo.setMiBi(fee);
		
		MiBuyInfo info1 = new MiBuyInfo();
		info1.setCpOrderId(UUID.randomUUID().toString());
		info1.setCpUserInfo(accountInfo);
		info1.setAmount(fee);
		
		MiCommplatform.getInstance().miUniPay(activity, info1, new OnPayProcessListener() {
			
			@Override
			public void finishPayProcess(int code) {
				// Every code other than 0 leaves the switch and reaches onPayResult(1), so each
				// callback reports once, 0 on success and 1 otherwise.
				switch (code) {
				case -18003:
					Log.i("SdkInvoker", "购买失败");
				break;
				case -18004:
					Log.i("SdkInvoker", "取消购买");
				break;
				case -18006:
					Log.i("SdkInvoker", "操作正在进行中");
				break;
				case 0:
					resultListener.onPayResult(0, null);
					Log.i("SdkInvoker", "buy suc");
				return;
				default:
					Log.i("SdkInvoker", "购买失败" );
				break;
				}
				resultListener.onPayResult(1, null);
				Log.i("SdkInvoker", "buy failed");
			}
		});
		
	}

	@Override
	public void logout() {
		// Makes the same platform call as exit(). Code 10001 kills the process, and any other code
		// reaches userListener as a logout with 0.
		MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
			
			@Override
			public void onExit(int code) {
				if(code == 10001){
					android.os.Process.killProcess(android.os.Process.myPid());
				}else{
					userListener.onLogout(0);
				}
			}
		});
	} 
}
