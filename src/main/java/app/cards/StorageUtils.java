/*
 * Chooses where app files go on external storage. A directory is returned only when the storage
 * state reads mounted, and null otherwise.
 */
package app.cards;

import android.os.Build;
import android.os.Environment;

import bys.app.TheApp;

import java.io.File;

public abstract class StorageUtils {

    /**
     * Returns 0 only when the state is "mounted". Every other state returns 1 from the first
     * check.
     */
    public static int getStorageState() {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            return 1;
        }
        if ("mounted_ro".equals(state)) {
            return 2;
        }
        return 0;
    }

    public static File getStorageDir(String strName, String strLocation) {
        if (getStorageState() == 0) {
            // API 29 and above uses the app's own external files directory, and older versions use
            // the storage root. Missing parent directories are created first.
            File dir = new File(Build.VERSION.SDK_INT >= 29 ? TheApp.getInstance().getExternalFilesDir(null) : Environment.getExternalStorageDirectory(), strName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, strLocation);
        }
        return null;
    }
}
