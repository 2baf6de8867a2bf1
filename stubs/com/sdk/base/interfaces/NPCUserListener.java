// Stand-in: account callbacks from the channel SDK to the platform.
package com.sdk.base.interfaces;

import com.sdk.base.model.NPCUser;

/** Login and logout results. */
public interface NPCUserListener {

	void onLogout(Object data);

	void onLoginSuccess(NPCUser user, Object data);

	void onLoginSuccessSocket(NPCUser user, Object data);

	void onLoginFailed(String msg, Object data);
}
