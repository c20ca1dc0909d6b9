/*
 * Helpers to convert dp to pixels, choose and create a download folder, measure the free space on
 * a path, and take a lowercase extension from a file path or URL. getDownloadDirectory uses
 * StorageLocations and getAvailableSpace to choose the volume.
 */
package cz.dorlevik.fastshare.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;

@SuppressWarnings("deprecation")
public class StorageUtils {

    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public static int dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 3 dp at density
        // 1.5 gives 5.
        return (int) (valueInDp * metrics.density + 0.5f);
    }

    //returns downloads directory, on the external SD card only when it has more free space
    public static File getDownloadDirectory() {
        File downloadDir;
        Map<String, File> externalLocations = StorageLocations.getAll();
        File externalSDCard = externalLocations.get("externalSdCard");
        File sdCard = externalLocations.get("sdCard");

        // When free space is equal, the public Downloads directory is used.
        if (externalSDCard == null || getAvailableSpace(externalSDCard) <= getAvailableSpace(sdCard)) {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            downloadDir = new File(externalSDCard, "downloads");
        }

        // mkdirs also creates missing parent folders; the File is returned whether or not creation
        // succeeded.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
            downloadDir.mkdir();
        }

        return downloadDir;
    }

    public static long getAvailableSpace(File path) {
        StatFs stat = new StatFs(path.getAbsolutePath());
        // API 18 and later report free bytes directly; older versions multiply free blocks by
        // block size, casting to long first so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getFreeBytes();
        } else {
            return (long) stat.getFreeBlocks() * stat.getBlockSize();
        }
    }

    public static String getFileExtension(String pathName) {
        // Drops any query string, keeps the text after the last dot, and cuts it at the first % or
        // /; for example, video.MP4?x=1 gives mp4, and a path without a dot gives null.
        if (pathName.contains("?")) {
            pathName = pathName.substring(0, pathName.indexOf("?"));
        }
        String extension = null;
        if (pathName.lastIndexOf(".") != -1) {
            extension = pathName.substring(pathName.lastIndexOf(".") + 1);
            if (extension.contains("%")) {
                extension = extension.substring(0, extension.indexOf("%"));
            }
            if (extension.contains("/")) {
                extension = extension.substring(0, extension.indexOf("/"));
            }

            extension = extension.toLowerCase();
        }

        return extension;
    }

}
