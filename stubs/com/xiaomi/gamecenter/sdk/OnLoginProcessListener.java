// Stand-in: sign-in callback of the store's game SDK.
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/** Code 0 is signed in; -12 cancel, -102 fail, -18006 busy. */
public interface OnLoginProcessListener {

	void finishLoginProcess(int code, MiAccountInfo account);
}
