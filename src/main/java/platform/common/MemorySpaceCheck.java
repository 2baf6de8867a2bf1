package platform.common;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space on the external storage.
 */
public class MemorySpaceCheck {

    /**
     * Bytes available to the app on external storage; 0 on any error.
     */
    public static long getSDAvailableSize() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
