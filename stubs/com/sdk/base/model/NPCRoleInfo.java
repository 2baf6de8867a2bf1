// Stand-in: the game's role data as passed to the channel SDK.
package com.sdk.base.model;

/** Keeps the raw argument arrays of each role event; their layout is the game's. */
public class NPCRoleInfo {

	private Object[] createRoleArgs;
	private Object[] registerArgs;
	private Object[] levelupArgs;
	private Object[] submitArgs;
	private Object[] balance;

	public void setCreateRoleArgs(Object[] args) {
		createRoleArgs = args;
	}

	public void setRegisterArgs(Object[] args) {
		registerArgs = args;
	}

	public void setLevelupArgs(Object[] args) {
		levelupArgs = args;
	}

	public void setSubmitArgs(Object[] args) {
		submitArgs = args;
	}

	public void setBalance(Object[] args) {
		balance = args;
	}
}
