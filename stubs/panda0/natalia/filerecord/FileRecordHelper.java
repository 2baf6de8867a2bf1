// Replacement: one persisted slot for the last pay message (game and server order ids).
package panda0.natalia.filerecord;

import android.content.Context;
import android.content.SharedPreferences;

import platform.Platform;

/** Stored in the app's SharedPreferences, using Platform.activity as the context. */
public class FileRecordHelper {

	private static SharedPreferences prefs() {
		return Platform.activity.getSharedPreferences("pay_message", Context.MODE_PRIVATE);
	}

	public static void savePayMessage(String gameOrderId, String serverOrderId) {
		prefs().edit().putString("g", gameOrderId).putString("s", serverOrderId).commit();
	}

	/** {gameOrderId, serverOrderId}, or an empty array when nothing is saved. */
	public static Object[] readPayMesssage() {
		SharedPreferences prefs = prefs();
		if (!prefs.contains("g")) {
			return new Object[0];
		}
		return new Object[]{prefs.getString("g", null), prefs.getString("s", null)};
	}

	public static void deletePayMessage() {
		prefs().edit().clear().commit();
	}
}
