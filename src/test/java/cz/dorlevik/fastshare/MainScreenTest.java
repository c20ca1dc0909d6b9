/*
 * Checks the main screen's navigation drawer for a user signed in to the stub server's account.
 * The @Before method sets up the device and signs in before building MainActivity, so every test
 * starts on the screen a signed-in user sees. The tests read the drawer header's credit, username
 * and counters, tap each drawer entry and check the fragment, title and activated state it brings,
 * and follow the external links and logout.
 */
package cz.dorlevik.fastshare;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.ui.LoginActivity;
import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.fragments.AccountFragment;
import cz.dorlevik.fastshare.ui.fragments.FileListFragment;
import cz.dorlevik.fastshare.ui.fragments.MyFilesFragment;
import cz.dorlevik.fastshare.ui.fragments.TrendingsFragment;
import cz.dorlevik.fastshare.ui.fragments.UserSettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;

    @Before
    public void start() {
        Host.device();
        Host.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void drawerShowsUserCreditAndCounters() {
        // The expected credit text is the user's amount formatted by CreditTest.shown; the header
        // may fill in after setup, so the test polls for it.
        String credit = CreditTest.shown(UserManager.getInstance().getUser().getCredit().getAmount());
        Host.waitFor(() -> credit.equals(header(R.id.credit).getText().toString()));
        // Before any entry is chosen, the screen starts with the downloaded-files title.
        assertEquals("DOWNLOADED FILES", activity.getTitle().toString());
        openDrawer();
        assertEquals("demo", header(R.id.username).getText().toString());
        TextView downloading = header(R.id.count_downloading);
        TextView favorites = header(R.id.count_favorites);
        // With no downloads or favourites stored, both counters are hidden.
        assertEquals(View.GONE, downloading.getVisibility());
        assertEquals(View.GONE, favorites.getVisibility());

        // Stores two downloads and one favourite; the counters are checked only after the drawer
        // is closed and opened again, and must then show 2 and 1.
        DownloadStore.getInstance().insertDownload(file(1001));
        DownloadStore.getInstance().insertDownload(file(1002));
        DownloadStore.getInstance().insertFavorite(file(1003));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        openDrawer();
        assertEquals(View.VISIBLE, downloading.getVisibility());
        assertEquals("2", downloading.getText().toString());
        assertEquals(View.VISIBLE, favorites.getVisibility());
        assertEquals("1", favorites.getText().toString());

        // The buy-credit link carries the user's hash and the app language.
        header(R.id.button_buy_credit).performClick();
        assertEquals("http://fastshare.cz/api/l.php?h=" + UserManager.getInstance().getUser().getHash() + "&lang=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void everyEntryOpensItsScreen() {
        // Turns the most-downloaded setting on and applies it to the drawer that already exists,
        // so its entry can be tapped below.
        App.getInstance().setMostDownloadsVisible(true);
        activity.updateTrendingVisibility();
        // Each row holds the drawer item id, the fragment class it must put in content_main, and
        // the title it must set.
        Object[][] entries = {
                {R.id.nav_trendings, TrendingsFragment.class, "MOST DOWNLOADED"},
                {R.id.nav_search, FileListFragment.class, "SEARCH"},
                {R.id.nav_downloading, MyFilesFragment.class, "DOWNLOADING"},
                {R.id.nav_favorites, MyFilesFragment.class, "FAVOURITES"},
                {R.id.nav_downloaded_files, MyFilesFragment.class, "DOWNLOADED FILES"},
                {R.id.nav_my_account, AccountFragment.class, "MY ACCOUNT"},
                {R.id.nav_manage, UserSettingsFragment.class, "SETTINGS"},
        };
        for (Object[] entry : entries) {
            View item = activity.findViewById((Integer) entry[0]);
            // The drawer is opened again before every tap, so each entry is clicked from an open
            // drawer.
            openDrawer();
            item.performClick();
            // The fragment swap may happen after the click, so the test polls until content_main
            // holds the expected class.
            Host.waitFor(() -> entry[1].equals(activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass()));
            assertEquals(entry[2], activity.getTitle().toString());
            // The tapped item must be marked activated as the current entry.
            assertTrue(item.isActivated());
        }
    }

    @Test
    public void aboutOpensWebPageAndLogoutReturnsToLogin() {
        // About starts a VIEW intent for the website instead of one of the app's screens.
        activity.findViewById(R.id.nav_about).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://fastshare.cz", web.getDataString());

        // Logout starts LoginActivity, finishes this activity and clears UserManager; reading
        // logged_in with a default of true means the last check passes only if the flag is stored
        // as false.
        activity.findViewById(R.id.nav_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertFalse(App.getInstance().getPreferences().getBoolean("logged_in", true));
    }

    /**
     * Opens without animation, then waitFor with an always-true condition runs the main looper
     * once, so queued work finishes.
     */
    private void openDrawer() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Host.waitFor(() -> true);
    }

    private TextView header(int id) {
        // Finds a view in the drawer's first header view.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /**
     * A small download entry whose URL points at the stub server; only the id, name, size, URL,
     * one date and the duration are set.
     */
    private static FileInfo file(int id) {
        return new FileInfo(id, "file" + id + ".mkv", new ValueInfo("1000", "B"), Host.server().baseUrl() + "f/" + id,
                null, new Date(), new ValueInfo("1", "s"), null, null, null, null);
    }
}
