// Stand-in: plugin host of the channel SDK; no plugins are shipped, so every call is a no-op.
package com.sdk.plugin;

import android.app.Activity;

import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

/** Singleton that receives the platform's lifecycle and action calls and ignores them. */
public class PluginManager {

	private static final PluginManager instance = new PluginManager();

	public static PluginManager getInstance() {
		return instance;
	}

	public void initPlugins(String plugins) {
	}

	public void onCreate(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onStart(Activity activity) {
	}

	public void doAction(String action, Object[] args) {
	}

	public void Initialize(Activity activity, Object[] args) {
	}

	public void CreateRole(Activity activity, Object[] args) {
	}

	public void Register(Activity activity, Object[] args) {
	}

	public void Level_up(Activity activity, Object[] args) {
	}

	public void login(Activity activity, Object[] args) {
	}

	public void logout(Activity activity, Object[] args) {
	}

	public void EnableDataTrack(Activity activity, Object[] args) {
	}

	public void exit(Activity activity, NPCExitListener listener) {
	}

	public void pay(Activity activity, NPCPayInfo info, NPCPayResultListener listener) {
	}

	public void submitGameInfo(Activity activity, int actionType, NPCRoleInfo info) {
	}
}
