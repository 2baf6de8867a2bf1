// Stand-in: signed-in account of the store's game SDK.
package com.xiaomi.gamecenter.sdk.entry;

/** The account id and the session id of one sign-in. */
public class MiAccountInfo {

	private final String uid;
	private final String sessionId;

	public MiAccountInfo(String uid, String sessionId) {
		this.uid = uid;
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}
}
