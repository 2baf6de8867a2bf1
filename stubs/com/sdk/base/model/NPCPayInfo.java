// Stand-in: one purchase request as passed to the channel SDK.
package com.sdk.base.model;

/**
 * Wraps the game's Pay arguments. Taken here as args[0] = total in fen and args[1] = extra data;
 * a missing or non-numeric total gives 0 and a missing extra "".
 */
public class NPCPayInfo {

	private final NPCRoleInfo roleInfo;
	private final Object[] payArgs;

	public NPCPayInfo(NPCRoleInfo roleInfo, Object[] payArgs) {
		this.roleInfo = roleInfo;
		this.payArgs = payArgs;
	}

	public NPCRoleInfo getRoleInfo() {
		return roleInfo;
	}

	public int getTotal() {
		try {
			return Integer.parseInt(String.valueOf(payArgs[0]).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public String getExt() {
		return payArgs != null && payArgs.length > 1 ? String.valueOf(payArgs[1]) : "";
	}
}
