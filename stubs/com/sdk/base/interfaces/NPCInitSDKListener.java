// Stand-in: init callback of the channel SDK.
package com.sdk.base.interfaces;

/** Status 0 means the SDK is ready. */
public interface NPCInitSDKListener {

	void onInitFinish(int statusCode, String message);
}
