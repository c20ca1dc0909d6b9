package cz.dorlevik.fastshare.storage;

import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import cz.dorlevik.fastshare.App;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StorageLocations {

    /**
     * "sdCard" is the primary external storage; "externalSdCard" is the app's folder on a
     * removable card, present only when the device has one.
     */
    public static Map<String, File> getAll() {
        Map<String, File> locations = new HashMap<>();
        locations.put("sdCard", Environment.getExternalStorageDirectory());
        File[] dirs = ContextCompat.getExternalFilesDirs(App.getInstance(), null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(dirs[i])) {
                locations.put("externalSdCard", dirs[i]);
                break;
            }
        }
        return locations;
    }
}
