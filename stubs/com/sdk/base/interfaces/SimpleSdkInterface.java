// Stand-in: channel SDK base that also receives the platform's global config.
package com.sdk.base.interfaces;

import com.sdk.PackInitializeConfig;

/** An SdkInterface that is handed the agent/channel config at start; a no-op here. */
public abstract class SimpleSdkInterface extends SdkInterface {

	public void setGlobalConfig(PackInitializeConfig config) {
	}
}
