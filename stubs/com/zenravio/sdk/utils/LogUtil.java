// Replacement: the SDK's log helper, writing to the Android log.
package com.zenravio.sdk.utils;

import android.util.Log;

/** Info messages go to Log.i. */
public class LogUtil {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
