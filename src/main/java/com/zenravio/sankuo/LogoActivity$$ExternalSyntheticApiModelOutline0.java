package com.zenravio.sankuo;

import android.view.WindowManager;

/**
 * Static helpers. One writes the display cutout mode field, and the other forwards a permission
 * request to the given activity.
 */
public final /* synthetic */ class LogoActivity$$ExternalSyntheticApiModelOutline0 {
    public final /* synthetic */ static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
    public final /* synthetic */ static void requestPermissions(LogoActivity logoActivity, String[] permissionArray, int i) {
        logoActivity.requestPermissions(permissionArray, i);
    }
}
