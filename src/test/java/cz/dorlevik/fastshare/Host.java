package cz.dorlevik.fastshare;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import cz.dorlevik.fastshare.services.account.UserManager;
import stubserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers for the host: answers from the stub server and the downloader arrive on the main
 * looper, so tests run it until what they wait for has happened.
 */
public class Host {

    public static ApiServer server() {
        return TestApp.server;
    }

    /** Signs the stub server's account "demo" in through the app's own UserManager. */
    public static void signIn() {
        UserManager.getInstance().login("demo", "demo123");
        waitFor(() -> UserManager.getInstance().isLoggedIn());
    }

    /**
     * The device's part: storage permission granted, Wi-Fi connected, and free space in the
     * download folder.
     */
    public static void device() {
        App app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        setWifi(true);
        ShadowStatFs.registerStats(app.getDownloadDir(), 100000, 100000, 100000);
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("timed out");
    }
}
