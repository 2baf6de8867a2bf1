// Stand-in: purchase order of the store's game SDK.
package com.xiaomi.gamecenter.sdk.entry;

/** Order id, the game's user data and the amount. */
public class MiBuyInfo {

	private String cpOrderId;
	private String cpUserInfo;
	private int amount;

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public void setCpUserInfo(String cpUserInfo) {
		this.cpUserInfo = cpUserInfo;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
