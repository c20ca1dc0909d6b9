/*
 * Walks through the downloading, favourites and downloaded-files lists of the main screen with
 * helpers statically imported from DownloadTest. These helpers build the screen, open details, run
 * downloads and read rows and dialogs. The checks cover what each list shows, where a tap on a row
 * leads, and what removal leaves in the list, on disk and in DownloadStore.
 */
package cz.dorlevik.fastshare;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.FileInfo.DownloadState;
import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.ui.FileDetailActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static cz.dorlevik.fastshare.DownloadTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {

    @Test
    public void downloadingListFollowsTheDownload() {
        ActivityController<MainActivity> main = main(5);
        FileDetailActivity detail = detail(main, 0);
        FileInfo file = file(detail);
        // The floating button on the detail screen puts the file in the downloading list, first
        // shown as in queue.
        detail.findViewById(R.id.button_fab).performClick();
        RecyclerView list = open(main, R.id.nav_downloading);
        assertTrue(shows(row(list, file), text(R.string.in_queue)));
        // Once the download ends, the list shows its empty text, the file's row is gone and the
        // detail screen reports the downloaded state.
        run(null);
        Host.waitFor(() -> shows(main.get(), text(R.string.no_current_downloads)));
        settle();
        assertNull(row(list, file));
        assertNotNull(state(detail, DownloadState.DOWNLOADED));
    }

    @Test
    public void favouriteIsListedAndOpensItsDetail() {
        ActivityController<MainActivity> main = main(0);
        FileDetailActivity detail = detail(main, 0);
        FileInfo file = file(detail);
        // Marks the file as a favourite through the detail menu; its row in the favourites list
        // must start FileDetailActivity with an equal FileInfo under file_info.
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        RecyclerView list = open(main, R.id.nav_favorites);
        row(list, file).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file, next.getParcelableExtra("file_info"));
    }

    @Test
    public void downloadedFilesOpenAndAreRemoved() throws Exception {
        ActivityController<MainActivity> main = main(5);
        FileInfo first = download(main, 0), second = download(main, 1), third = download(main, 2);
        RecyclerView list = open(main, R.id.nav_downloaded_files);
        // Tapping a downloaded file opens it through a content URI of the app's provider with read
        // permission granted, and starts only one activity.
        row(list, first).performClick();
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("cz.dorlevik.fastshare.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/" + first.getFileName()));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        View removed = row(list, first);
        // Remove is tapped twice in a row, as a quick user would.
        removed.findViewById(R.id.button_remove).performClick();
        removed.findViewById(R.id.button_remove).performClick();
        assertEquals(text(R.string.remove_file_confirm), dialogMessage());
        confirm();
        // The quick second tap opened a second prompt; confirming it as well leaves the other rows.
        List<Dialog> prompts = ShadowDialog.getShownDialogs();
        ((AlertDialog) prompts.get(prompts.size() - 2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only the first file's row is gone; the second stays even though two prompts were
        // confirmed.
        assertNull(row(list, first));
        assertNotNull(row(list, second));
        // Taps that reach the removed row once it has left the list do nothing.
        removed.performClick();
        removed.performLongClick();
        removed.findViewById(R.id.button_remove).performClick();
        // These late taps start no activity and show no prompt, and the file and its store entry
        // stay removed.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertNull(dialogMessage());
        assertFalse(new File(first.getLocalPath()).exists());
        assertNull(DownloadStore.getInstance().findDownload(first));

        // A long press on the second row and a tap on the third pick both for the delete action,
        // which removes their files and store entries and leaves the empty-list text.
        row(list, second).performLongClick();
        settle();
        row(list, third).performClick();
        settle();
        main.get().findViewById(R.id.action_delete).performClick();
        settle();
        assertTrue(shows(main.get(), text(R.string.no_downloads)));
        assertFalse(new File(second.getLocalPath()).exists() || new File(third.getLocalPath()).exists());
        assertTrue(DownloadStore.getInstance().getDownloads(false).isEmpty());
    }

    @Test
    public void downloadedEntryWithoutItsFileIsOfferedForRemoval() throws Exception {
        ActivityController<MainActivity> main = main(5);
        FileInfo file = download(main, 0);
        // Deletes the downloaded file from disk; opening the list then prompts, naming the file,
        // to remove its entry, and confirming clears the row and the store entry.
        assertTrue(new File(file.getLocalPath()).delete());
        RecyclerView list = open(main, R.id.nav_downloaded_files);
        assertEquals(main.get().getString(R.string.not_exists_remove_file_confirm, file.getFileName()), dialogMessage());
        confirm();
        assertNull(DownloadStore.getInstance().findDownload(file));
        assertNull(row(list, file));
        assertTrue(shows(main.get(), text(R.string.no_downloads)));
    }
}
