// Stand-in: online purchase order of the store's game SDK.
package com.xiaomi.gamecenter.sdk.entry;

/** Order id, the game's user data and the amount in store coins. */
public class MiBuyInfoOnline {

	private String cpOrderId;
	private String cpUserInfo;
	private int miBi;

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public void setCpUserInfo(String cpUserInfo) {
		this.cpUserInfo = cpUserInfo;
	}

	public void setMiBi(int miBi) {
		this.miBi = miBi;
	}
}
