// Stand-in: account of a signed-in player.
package com.sdk.base.model;

/** The user id and the login token handed to the game. */
public class NPCUser {

	private final String uid;
	private final String token;

	public NPCUser(String uid, String token) {
		this.uid = uid;
		this.token = token;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}
}
