/*
 * Checks the rate-this-app prompt by writing the rating library's counters into its
 * SharedPreferences file and then starting MainActivity and looking at the latest dialog. Host
 * sets up the device and sign-in before each test so the main screen opens. The prompt is expected
 * with an install date 3 days back, 4 launches and a last "later" 2 days back, and not when any
 * one of these is one step short.
 */
package cz.dorlevik.fastshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private SharedPreferences rate;

    @Before
    public void signIn() {
        Host.device();
        Host.signIn();
        rate = App.getInstance().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartShowsNoPrompt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The first start counts itself as launch 1 and stamps the install date; the 60000 ms
        // bound leaves room for the time the start takes.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertTrue(System.currentTimeMillis() - rate.getLong("android_rate_install_date", 0) < 60000);
    }

    @Test
    public void promptShowsOnceConditionsArePassed() {
        start(daysAgo(3), 4, daysAgo(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void noPromptBeforeEachCondition() {
        start(daysAgo(2), 4, daysAgo(2));
        // Each start writes all three values again, so each line has exactly one condition short
        // while the other two pass; a dialog from any of them would make getLatestDialog non-null.
        start(daysAgo(3), 3, daysAgo(2));
        start(daysAgo(3), 4, daysAgo(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Starts the main screen on the rating library's state: install date, launches so far, last "later". */
    private void start(long installed, int launches, long remindedAt) {
        rate.edit().putLong("android_rate_install_date", installed).putInt("android_rate_launch_times", launches)
                .putLong("android_rate_remind_interval", remindedAt).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static long daysAgo(int days) {
        // The extra minute keeps the value past the day boundary: daysAgo(3) is 3 × 86400000 +
        // 60000 ms before now, so the time between writing and the library's check can't drop it
        // under 3 days.
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - 60000;
    }
}
