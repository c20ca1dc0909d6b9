/*
 * Robolectric tests of the checks made before a download starts. The first test trips the Wi-Fi
 * rule and then the free-space rule from a detail screen, expecting each error dialog, a
 * DOWNLOAD_FAILED state and no service start; it then allows mobile data and sees the service
 * start. The second test checks that a paused download stays PAUSED when a full slot, missing
 * Wi-Fi or low space stops its resume. Screen, service and store helpers come from DownloadTest.
 */
package cz.dorlevik.fastshare;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import cz.dorlevik.fastshare.models.FileInfo.DownloadState;
import cz.dorlevik.fastshare.services.downloads.DownloadService;
import cz.dorlevik.fastshare.ui.FileDetailActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static cz.dorlevik.fastshare.DownloadTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** DownloadStore's checks before a download starts: network setting, free space, free slots. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreRulesTest {

    @Test
    public void failedCheckShowsItsErrorAndMarksTheDownloadFailed() {
        FileDetailActivity detail = detail(main(0), 0);
        View button = detail.findViewById(R.id.button_fab);
        Host.setWifi(false);
        button.performClick();
        assertEquals(text(R.string.error_no_mobile_data_enabled), dialogMessage());
        assertNotNull(state(detail, DownloadState.DOWNLOAD_FAILED));

        Host.setWifi(true);
        lowSpace();
        button.performClick();
        assertEquals(text(R.string.error_not_enough_space_for_download), dialogMessage());
        assertNotNull(state(detail, DownloadState.DOWNLOAD_FAILED));
        // No DownloadService start is queued after either failed check, so the checks stop the
        // download before the service is asked to run.
        assertNull(shadowOf(App.getInstance()).peekNextStartedService());

        // Mobile data allowed in the settings: the download starts without Wi-Fi.
        Host.device();
        Host.setWifi(false);
        App.getInstance().setMobileDataDownloads(true);
        button.performClick();
        assertNotNull(shadowOf(App.getInstance()).peekNextStartedService());
    }

    @Test
    public void pausedDownloadKeepsItsStateWhenACheckStopsIt() throws Exception {
        App.getInstance().setDownloadSlots(1);
        ActivityController<MainActivity> main = main(5);
        FileDetailActivity paused = detail(main, 0), other = detail(main, 1);
        View button = paused.findViewById(R.id.button_fab);
        button.performClick();
        ServiceController<DownloadService> service;
        // Holding the server lock keeps the download connecting while the pause intent is sent and
        // delivered, so the pause reaches a running download.
        synchronized (Host.server()) { // keeps the download connecting (see DownloadTest)
            service = run(null);
            DownloadService.pauseDownload(paused, file(paused).getDownloadUrl());
            run(service);
        }
        Host.waitFor(() -> state(paused, DownloadState.PAUSED) != null);

        // The other download takes the only slot.
        other.findViewById(R.id.button_fab).performClick();
        synchronized (Host.server()) {
            run(service);
        }
        // The lock is released, so the other download may finish quickly. Stepping main-looper
        // tasks one at a time lets the test see DOWNLOADING before later callbacks move the state
        // on.
        step(() -> state(other, DownloadState.DOWNLOADING) != null);
        button.performClick();
        // With the only slot taken, pressing the paused file's button starts no service, and the
        // test expects the file to keep PAUSED.
        assertNull(shadowOf(App.getInstance()).peekNextStartedService());
        assertNotNull(state(paused, DownloadState.PAUSED));

        Host.setWifi(false);
        button.performClick();
        assertEquals(text(R.string.error_no_mobile_data_enabled), dialogMessage());
        assertNotNull(state(paused, DownloadState.PAUSED));

        Host.setWifi(true);
        lowSpace();
        button.performClick();
        assertEquals(text(R.string.error_not_enough_space_for_download), dialogMessage());
        assertNotNull(state(paused, DownloadState.PAUSED));
        Host.waitFor(() -> state(other, DownloadState.DOWNLOADED) != null);
    }

    /** One block free in the download folder. */
    private static void lowSpace() {
        // ShadowStatFs reports 100 blocks in total with 1 free and 1 available, so the download
        // folder seems almost full.
        ShadowStatFs.registerStats(App.getInstance().getDownloadDir(), 100, 1, 1);
    }
}
