// Stand-in: pay result callback of the channel SDK.
package com.sdk.base.interfaces;

/** Code 0 is paid, 1 and 2 are failures. */
public interface NPCPayResultListener {

	void onPayResult(int code, String msg);
}
