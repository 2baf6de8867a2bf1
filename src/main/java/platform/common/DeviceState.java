package platform.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

import platform.Platform;

/**
 * Fills Platform.deviceInfo with devid, imei, mac and resolution ("WxH").
 */
public class DeviceState {

    public static long getPhoneProductionTime() {
        return Build.TIME;
    }

    /**
     * Synchronous, so the keys are there when it returns. devid is ANDROID_ID, or a UUID kept in
     * the app's preferences when there is none. imei is "" on API 29 and later or without
     * permission.
     */
    public void initState(Activity activity) {
        Platform.deviceInfo.put("devid", getDevid(activity));
        Platform.deviceInfo.put("imei", getImei(activity));
        Platform.deviceInfo.put("mac", getMac(activity));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Platform.deviceInfo.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
    }

    private String getDevid(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences sp = activity.getSharedPreferences("device_state", Context.MODE_PRIVATE);
        id = sp.getString("devid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("devid", id).apply();
        }
        return id;
    }

    private String getImei(Activity activity) {
        if (Build.VERSION.SDK_INT >= 29) {
            return "";
        }
        try {
            String imei = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    private String getMac(Activity activity) {
        try {
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            if (mac != null) {
                return mac;
            }
        } catch (Exception e) {
            // No Wi-Fi service or permission.
        }
        return "00:00:00:00:00:00";
    }
}
