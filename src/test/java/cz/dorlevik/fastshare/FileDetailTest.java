/*
 * Drives the app from the main grid into a file's detail screen and checks what that screen shows.
 * It checks the tapped file's fields, the related files placed in the view flipper, and the
 * favourite toggle in the toolbar menu, whose title and the DownloadStore favourites follow each
 * tap. tapFirstTopFile signs in through Host, sets up the device, shows the most-downloaded files,
 * taps the first row and returns the intent that tap started; each test builds the detail activity
 * from that intent. Related files arrive later, so the tests run the main looper and wait for the
 * flipper to gain a page before reading or tapping it.
 */
package cz.dorlevik.fastshare;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.ui.FileDetailActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDetailTest {

    @Test
    public void showsTappedFileWithRelatedFilesAndTogglesFavourite() {
        FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, tapFirstTopFile()).setup().get();
        // These are the values of the first row of the grid, as the detail screen formats them.
        assertEquals("Concert Prague 2018.mp4", text(detail, R.id.title));
        assertEquals("mp4", text(detail, R.id.type));
        assertEquals("270 KB", text(detail, R.id.file_size));
        assertEquals("01:10:10", text(detail, R.id.length));
        assertEquals("1920x1080", text(detail, R.id.resolution));
        assertEquals("Nov 11, 2018", text(detail, R.id.uploaded));

        // Moves the main looper 500 ms of virtual time ahead so work the screen posted with a
        // delay is run; waitFor's idle() alone only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewFlipper flipper = detail.findViewById(R.id.view_flipper);
        Host.waitFor(() -> flipper.getChildCount() > 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.related_files_title).getVisibility());
        // Page 0 of the flipper holds the related files as child views, in list order.
        ViewGroup page = (ViewGroup) flipper.getChildAt(0);
        assertEquals("Prague city tour.avi", ((TextView) page.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Prague photos.zip", ((TextView) page.getChildAt(1).findViewById(R.id.title)).getText().toString());

        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        // The first tap adds the file to favourites: the title switches to the remove text and the
        // file is the first stored favourite.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertEquals("Remove from favourites", menu.findItem(R.id.action_favorite).getTitle().toString());
        assertEquals("Concert Prague 2018.mp4", DownloadStore.getInstance().getFavorites().get(0).getFileName());
        // A second tap undoes the first, leaving no favourites at all.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertEquals("Add to favourites", menu.findItem(R.id.action_favorite).getTitle().toString());
        assertTrue(DownloadStore.getInstance().getFavorites().isEmpty());
    }

    @Test
    public void relatedFileShowsItsOwnFavouriteState() {
        FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, tapFirstTopFile()).setup().get();
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        // Marks the opened file as a favourite, then opens a related file on the same screen; the
        // menu title must show the new file's own state, not the previous file's.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        tapRelated(detail, 0);
        assertEquals("Prague city tour.avi", text(detail, R.id.title));
        assertEquals("Add to favourites", menu.findItem(R.id.action_favorite).getTitle().toString());
    }

    /** Taps the related file at the position, once the list of them has arrived. */
    static void tapRelated(FileDetailActivity detail, int position) {
        // Same wait as in the first test: advance the clock, then poll until page 0 of the flipper
        // exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewFlipper flipper = detail.findViewById(R.id.view_flipper);
        Host.waitFor(() -> flipper.getChildCount() > 0);
        ((ViewGroup) flipper.getChildAt(0)).getChildAt(position).performClick();
    }

    /** The user's way to a detail: the most downloaded file tapped in the grid. */
    private static Intent tapFirstTopFile() {
        // Sign-in and device setup are done before MainActivity is built, so its first load sees a
        // signed-in user with Wi-Fi, storage permission and free space.
        Host.signIn();
        Host.device();
        // Turns on the most-downloaded grid that the first row is taken from.
        App.getInstance().setMostDownloadsVisible(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        // Holder 0 exists only once the adapter has data and the list has laid it out, so the test
        // polls for it.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the caller builds the
        // detail activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads a TextView's text by id as a String.
     */
    private static String text(FileDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
