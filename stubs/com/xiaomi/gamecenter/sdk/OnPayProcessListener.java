// Stand-in: billing callback of the store's game SDK.
package com.xiaomi.gamecenter.sdk;

/** Code 0 is paid; -18003 fail, -18004 cancel, -18006 busy. */
public interface OnPayProcessListener {

	void finishPayProcess(int code);
}
