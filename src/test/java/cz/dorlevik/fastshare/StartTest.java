/*
 * Checks where the splash screen leads. screenAfterSplash builds SplashScreenActivity, checks that
 * nothing has started yet, idles the main looper for one second and returns the class of the
 * activity started then: LoginActivity when signed out, MainActivity after Host.signIn. Pressing
 * back and then destroying the splash must leave nothing started after the delay. A "url" extra
 * makes the splash open that address at once with ACTION_VIEW and finish.
 */
package cz.dorlevik.fastshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cz.dorlevik.fastshare.ui.LoginActivity;
import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String screenAfterSplash() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Nothing may start during setup, so the move to the next screen has to wait for the
        // delay.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signedOutStartOpensLogin() {
        // The downloader is set up with the download folder when the app starts.
        assertEquals(App.getInstance().getDownloadDir(), com.aspsine.multithreaddownload.DownloadManager.getInstance().getDownloadDir());
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void signedInStartOpensMain() {
        Host.signIn();
        assertEquals(MainActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void backDuringSplashOpensNothing() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash.get().onBackPressed();
        // Taking the splash through pause, stop and destroy before idling checks that its delayed
        // start doesn't fire once it is gone.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    @Test
    public void urlExtraOpensThatAddress() {
        Intent start = new Intent(App.getInstance(), SplashScreenActivity.class).putExtra("url", "http://127.0.0.1/news");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, start).setup().get();
        // No idling here: the view intent is already recorded right after setup, so the url path
        // doesn't wait for the splash delay.
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
        assertTrue(splash.isFinishing());
    }
}
