// Stand-in: exit-dialog callback of the store's game SDK.
package com.xiaomi.gamecenter.sdk;

/** 10001 means the player chose to exit; 10000 means stay. */
public interface OnExitListner {

	void onExit(int code);
}
