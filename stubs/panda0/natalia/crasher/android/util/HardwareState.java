// Replacement: network type and root check of the device.
package panda0.natalia.crasher.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Network: 0 none, 1 Wi-Fi, 2 mobile or other. Root: 1 if an su binary is found, else 0. */
public class HardwareState {

	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"
	};

	public static int getNetwrokState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static int getRootState(Context context) {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return 1;
			}
		}
		return 0;
	}
}
