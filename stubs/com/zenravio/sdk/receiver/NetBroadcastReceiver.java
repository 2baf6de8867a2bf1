// Replacement: receiver for Wi-Fi and connectivity broadcasts.
package com.zenravio.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Registered by the platform at start; logs each network change. */
public class NetBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("NetBroadcastReceiver", "network change: " + intent.getAction());
	}
}
