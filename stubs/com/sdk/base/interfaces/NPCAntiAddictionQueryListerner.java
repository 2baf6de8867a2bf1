// Stand-in: anti-addiction query callback of the channel SDK.
package com.sdk.base.interfaces;

/** Receives the player's anti-addiction type. */
public interface NPCAntiAddictionQueryListerner {

	void onAntiAddictionQuery(int type);
}
