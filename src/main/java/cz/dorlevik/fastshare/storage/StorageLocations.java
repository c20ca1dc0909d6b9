package cz.dorlevik.fastshare.storage;

import android.os.Environment;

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
        File[] dirs = App.getInstance().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                locations.put("externalSdCard", dirs[i]);
                break;
            }
        }
        return locations;
    }
}
