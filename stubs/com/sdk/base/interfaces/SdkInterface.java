// Stand-in: base class of the channel SDK implementation (com.sdk.agent.Agent_impl).
package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;

import com.sdk.PackInitializeConfig;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

/**
 * Every method is a no-op that a channel class may override. appAttachBaseContext keeps the
 * activity and setUserListener the listener, for the subclass to use.
 */
public abstract class SdkInterface {

	protected Activity activity;
	protected NPCUserListener userListener;

	public SdkInterface() {
	}

	public void appAttachBaseContext(Activity activity) {
		this.activity = activity;
	}

	/** Receives the platform object that owns this SDK. */
	public void appOnCreate(Object platform) {
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public void setUserListener(NPCUserListener userListener) {
		this.userListener = userListener;
	}

	public void doAction(String action, Object[] args) {
	}

	/** True means the SDK handled the action itself and the built-in handling is skipped. */
	public boolean doAction_cover(String action, Object[] args) {
		return false;
	}

	public void reInitialize() {
	}

	public void Initialize(boolean debug, boolean socketDebug, NPCInitSDKListener listener) {
	}

	public void doAntiAddictionQuery(NPCAntiAddictionQueryListerner listener) {
	}

	public void exit(NPCExitListener listener) {
	}

	public void enterUserCenter() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onStart() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onCreateRole(NPCRoleInfo info) {
	}

	public void onRegister(NPCRoleInfo info) {
	}

	public void onLevelUP(NPCRoleInfo info) {
	}

	public void login() {
	}

	public void logout() {
	}

	public void pay(NPCPayInfo info, NPCPayResultListener listener) {
	}

	public void submitGameInfo(int actionType, NPCRoleInfo info) {
	}

	/** Returns the given config's array: no SDK variables of its own. */
	public String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel) {
		return config.toArray();
	}
}
