/*
 * Static helpers that set a window's display cutout mode and have LogoActivity request runtime
 * permissions, each passing straight through to the Android call.
 */
package com.zenravio.sankuo;

import android.view.WindowManager;

public final class LogoActivityApiHelper {
    /**
     * The layoutInDisplayCutoutMode field exists only from API 28, so callers must check the SDK
     * level before calling this.
     */
    public final static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
    public final static void requestPermissions(LogoActivity logoActivity, String[] permissionArray, int requestCode) {
        logoActivity.requestPermissions(permissionArray, requestCode);
    }
}
