// Replacement: callback of the terms dialog.
package com.zenravio.sdk.protocol;

/** Called on the main thread once the player has agreed to the terms. */
public interface IProtocolListener {

	void onAgreed();
}
