/*
 * Checks the settings screen opened from MainActivity's drawer: the download-folder picker, the
 * download count and thread spinners, and two switches. Before each test Host sets up the device
 * and sign-in, the activity is built, nav_manage is clicked and the test waits for folder_name to
 * exist before taking content_main as settings. The picker is looked up among the support
 * fragments on each use through picker, since it shows and goes away asynchronously. Stored
 * choices are checked in App, in its preferences and in the DownloadManager singleton of the
 * download library, whose private config field is read by reflection.
 */
package cz.dorlevik.fastshare;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.directory.FolderPickerDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;
    private View settings;

    @Before
    public void openSettings() {
        Host.device();
        Host.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_manage).performClick();
        // Settings is taken only after this wait, so its children are found in the laid-out
        // settings view.
        Host.waitFor(() -> activity.findViewById(R.id.folder_name) != null);
        settings = activity.findViewById(R.id.content_main);
    }

    @Test
    public void folderPickerBrowsesCreatesFolderAndConfirms() throws Exception {
        File start = App.getInstance().getDownloadDir();
        TextView folderName = settings.findViewById(R.id.folder_name);
        assertEquals(start.getAbsolutePath(), folderName.getText().toString());
        // "(old)" is made before the picker opens, so the first listing already holds it.
        assertTrue(new File(start, "(old)").mkdir());
        settings.findViewById(R.id.layout_download_folder).performClick();
        Host.waitFor(() -> picker() != null && picker().getView() != null);
        View picker = picker().getView();
        TextView selected = picker.findViewById(R.id.txtvSelectedFolder);
        ListView list = picker.findViewById(R.id.directoryList);
        assertEquals(start.getAbsolutePath(), selected.getText().toString());

        picker.findViewById(R.id.btnCreateFolder).performClick();
        // The create-folder button opens a name dialog; its EditText and positive button are used
        // as a user would.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editText)).setText("Movies");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.create_folder_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(start, "Movies").isDirectory());
        // Three entries: the ".." parent entry first, then the two folders.
        Host.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("(old)", list.getAdapter().getItem(1));
        assertEquals("Movies", list.getAdapter().getItem(2));

        // Clicking "(old)" enters it and ".." at position 0 leads back to start; the
        // selected-folder text follows each move.
        click(list, 1);
        assertEquals(new File(start, "(old)").getAbsolutePath(), selected.getText().toString());
        click(list, 0);
        assertEquals(start.getAbsolutePath(), selected.getText().toString());
        // Only the folder shown is watched: a folder made in it is one event, not one per visit.
        int logged = ShadowLog.getLogsForTag("FolderPickerDialog").size();
        // "Series" is made behind the picker's back, so it can only show up through the folder
        // watch: the count goes to 4.
        assertTrue(new File(start, "Series").mkdir());
        Host.waitFor(() -> list.getAdapter().getCount() == 4);
        // The pause leaves time for any extra events to be logged; skip(logged) counts only
        // entries written after the folder visits.
        Thread.sleep(500);
        assertEquals(1, ShadowLog.getLogsForTag("FolderPickerDialog").stream().skip(logged)
                .filter(log -> log.msg.startsWith("FileObserver received event")).count());
        // Position 2 is still "Movies" once "Series" has joined the list.
        click(list, 2);
        picker.findViewById(R.id.btnConfirm).performClick();
        // Waiting for the fragment to go away makes sure the choice is applied before the checks
        // below.
        Host.waitFor(() -> picker() == null);
        File movies = new File(start, "Movies");
        assertEquals(movies, App.getInstance().getDownloadDir());
        assertEquals(movies.getAbsolutePath(), App.getInstance().getPreferences().getString("download_path", null));
        assertEquals(movies.getAbsolutePath(), folderName.getText().toString());
        // The chosen folder is handed to the download library as well as stored in the app and its
        // preferences.
        assertEquals(movies, DownloadManager.getInstance().getDownloadDir());
    }

    @Test
    public void downloadCountsAndThreadsAreStored() throws Exception {
        Spinner atOnce = settings.findViewById(R.id.spinner_downloads_at_once);
        Spinner threads = settings.findViewById(R.id.spinner_download_threads);
        // Defaults: 10 downloads at once and 1 thread.
        assertEquals("10", atOnce.getSelectedItem());
        assertEquals("1", threads.getSelectedItem());
        Object config = downloaderConfig();

        // Index 2 stores 3 slots and index 3 stores 4 threads, as the asserts below show.
        atOnce.setSelection(2);
        threads.setSelection(3);
        Host.waitFor(() -> App.getInstance().getDownloadThreads() == 4);
        assertEquals(3, App.getInstance().getDownloadSlots());
        // A changed setting gives the library a new config object instead of editing the old one,
        // so the reference taken before must differ; the new one's "threads" field then holds 4.
        assertNotSame(config, downloaderConfig());
        Field count = config.getClass().getDeclaredField("threads");
        count.setAccessible(true);
        assertEquals(4, count.getInt(downloaderConfig()));
    }

    @Test
    public void switchesStoreMobileDataAndShowMostDownloaded() {
        View trendings = activity.findViewById(R.id.nav_trendings);
        // The most-downloaded drawer entry starts hidden.
        assertEquals(View.GONE, trendings.getVisibility());
        SwitchCompat mobile = settings.findViewById(R.id.switch_mobile_data_downloads);
        SwitchCompat most = settings.findViewById(R.id.switch_show_most_downloads);
        assertFalse(mobile.isChecked());
        mobile.performClick();
        assertTrue(App.getInstance().isMobileDataDownloads());
        most.performClick();
        assertTrue(App.getInstance().isMostDownloadsVisible());
        assertEquals(View.VISIBLE, trendings.getVisibility());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity opens on the most-downloaded screen once the switch is on, seen in
        // its title.
        Host.waitFor(() -> "MOST DOWNLOADED".equals(next.getTitle().toString()));
    }

    private FolderPickerDialog picker() {
        // Returns null when no picker fragment is attached, which the waits for it to appear and
        // disappear rely on.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderPickerDialog) {
                return (FolderPickerDialog) f;
            }
        }
        return null;
    }

    private static void click(ListView list, int position) {
        // The row view comes from the adapter instead of the list's children, so a row that isn't
        // laid out yet can still be clicked; the id passed equals the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Object downloaderConfig() throws Exception {
        // The library keeps its config in a private field; if it is renamed this throws
        // NoSuchFieldException and the test fails.
        Field config = DownloadManager.class.getDeclaredField("config");
        config.setAccessible(true);
        return config.get(DownloadManager.getInstance());
    }
}
