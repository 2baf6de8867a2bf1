// Stand-in: exit callbacks of the channel SDK.
package com.sdk.base.interfaces;

/** Tells whether the SDK shows its own exit dialog, and its answer. */
public interface NPCExitListener {

	void onNo3rdExiterProvide();

	void onHas3rdExiterProvide(int code);
}
