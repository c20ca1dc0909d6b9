/*
 * Robolectric end-to-end tests of downloading. A test taps a file in the most downloaded grid,
 * opens its detail screen, presses the floating button, and hands the DownloadService intent the
 * app queued to a real service instance through run. Tests then poll DownloadStore through state
 * until the expected DownloadState appears, and check the bytes on disk, the notifications and the
 * dialogs. Timing is controlled by holding the stub server's lock and by step, which runs the main
 * looper one task at a time.
 */
package cz.dorlevik.fastshare;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.FileInfo.DownloadState;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.downloads.DownloadService;
import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.ui.FileDetailActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from the detail screen and the downloads list. The stub server answers a download
 * under its lock, so a test holding it (synchronized on Host.server()) keeps a started download
 * connecting until it lets go.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void detailButtonDownloadsTheFile() throws Exception {
        ActivityController<MainActivity> main = main(5);
        FileDetailActivity detail = detail(main, 0);
        FileInfo file = file(detail);
        detail.findViewById(R.id.button_fab).performClick();
        // The click only queues a service start in Robolectric; run(null) builds the service and
        // delivers the intent, and without it the download never begins.
        run(null);
        Host.waitFor(() -> state(detail, DownloadState.DOWNLOADED) != null);
        assertFile(state(detail, DownloadState.DOWNLOADED));
        // The test expects the completion notification under the file id cast to int.
        assertEquals(text(R.string.download_complete), notice((int) file.getFileId()));
        // The button now opens the file.
        detail.findViewById(R.id.button_fab).performClick();
        // Once the file is DOWNLOADED, the same floating button starts a VIEW intent instead of a
        // new download.
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());

        // Then made a favourite on the same screen.
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertEquals(text(R.string.remove_from_favorites), menu.findItem(R.id.action_favorite).getTitle().toString());
        // The favourites list, opened from the drawer on the main screen, must now have a row
        // showing the file's name.
        assertNotNull(row(open(main, R.id.nav_favorites), file));
    }

    @Test
    public void detailProgressBarFollowsTheDownload() throws Exception {
        // A file served in chunks over three seconds, so the throttled progress shows on the way.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.bin", exchange -> {
            // The content length is 40 × 4096 = 163840 bytes; with a 75 ms pause after each chunk,
            // the body takes about three seconds.
            exchange.sendResponseHeaders(200, 40 * 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 40; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(75);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        slow.start();
        try {
            Intent tap = tap(main(5), 0);
            FileInfo file = tap.getParcelableExtra("file_info");
            // downloadUrl is private, so reflection points the parcelled FileInfo at the local
            // slow server before the detail screen is built with it.
            Field url = FileInfo.class.getDeclaredField("downloadUrl");
            url.setAccessible(true);
            url.set(file, "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.bin");
            FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, tap.putExtra("file_info", file)).setup().get();
            ProgressBar bar = detail.findViewById(R.id.progressBar);
            assertTrue(bar.isShown());

            detail.findViewById(R.id.button_fab).performClick();
            run(null);
            // Every polled progress value is collected. The assertion needs at least one value
            // strictly between 0 and 100, which shows that updates reached the bar during the
            // download, and a final value of 100.
            Set<Integer> seen = new HashSet<>();
            Host.waitFor(() -> {
                seen.add(bar.getProgress());
                return state(detail, DownloadState.DOWNLOADED) != null;
            });
            assertTrue(seen.toString(), seen.stream().anyMatch(p -> p > 0 && p < 100));
            assertEquals(100, bar.getProgress());
        } finally {
            // stop(0) shuts the server down without a grace delay, and it runs even when an
            // assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void sameNameFromAnotherUrlKeepsBothFiles() throws Exception {
        ActivityController<MainActivity> main = main(5);
        Intent tap = tap(main, 1);
        FileInfo first = download(main, 0);
        FileInfo other = tap.getParcelableExtra("file_info");
        // Reflection gives the second file the first file's name, so two downloads from different
        // URLs aim at the same name in the same folder; both must keep their own bytes.
        Field name = FileInfo.class.getDeclaredField("fileName");
        name.setAccessible(true);
        name.set(other, first.getFileName());
        FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, tap.putExtra("file_info", other)).setup().get();
        detail.findViewById(R.id.button_fab).performClick();
        run(null);
        Host.waitFor(() -> state(detail, DownloadState.DOWNLOADED) != null);
        assertFile(state(detail, DownloadState.DOWNLOADED));
        assertFile(first);
    }

    @Test
    public void detailAwayWhileTheDownloadEndsOpensTheFileOnReturn() throws Exception {
        ActivityController<MainActivity> main = main(5);
        Intent next = tap(main, 0);
        ActivityController<FileDetailActivity> detail = Robolectric.buildActivity(FileDetailActivity.class, next).setup();
        detail.get().findViewById(R.id.button_fab).performClick();
        // The detail is paused before the service runs, so completion arrives while the screen is
        // not resumed; after resume, the button must still open the file.
        detail.pause();
        run(null);
        Host.waitFor(() -> state(detail.get(), DownloadState.DOWNLOADED) != null);
        detail.resume();
        detail.get().findViewById(R.id.button_fab).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void relatedFileWithoutDownloadShowsNoProgress() throws Exception {
        FileDetailActivity detail = detail(main(5), 0);
        detail.findViewById(R.id.button_fab).performClick();
        run(null);
        ProgressBar bar = detail.findViewById(R.id.progressBar);
        Host.waitFor(() -> bar.getProgress() == 100);
        // After a related file without a download is tapped, the same progress bar must drop back
        // to 0 instead of keeping the 100 of the previous file.
        FileDetailTest.tapRelated(detail, 0);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void queuedDownloadStartsWhenOneFinishes() throws Exception {
        App.getInstance().setDownloadSlots(1);
        ActivityController<MainActivity> main = main(5);
        FileDetailActivity first = detail(main, 0), second = detail(main, 1);
        first.findViewById(R.id.button_fab).performClick();
        ServiceController<DownloadService> service;
        // The lock is held only while the service starts the first download; step then runs
        // callbacks in order, so DOWNLOADING is seen before later ones.
        synchronized (Host.server()) {
            service = run(null);
        }
        step(() -> state(first, DownloadState.DOWNLOADING) != null);
        second.findViewById(R.id.button_fab).performClick();
        assertNotNull(state(second, DownloadState.ADDED_TO_QUEUE));
        // With the single slot in use, the second press queues the file and starts no service.
        assertNull(shadowOf(App.getInstance()).peekNextStartedService());
        // A new service start appears only once the first download ends, and the next line
        // confirms the first download is DOWNLOADED by then.
        Host.waitFor(() -> shadowOf(App.getInstance()).peekNextStartedService() != null);
        assertNotNull(state(first, DownloadState.DOWNLOADED));
        // The queued start is delivered to the same service instance.
        run(service);
        Host.waitFor(() -> state(second, DownloadState.DOWNLOADED) != null);
        assertFile(state(second, DownloadState.DOWNLOADED));
    }

    @Test
    public void downloadsListPausesResumesAndCancels() throws Exception {
        ActivityController<MainActivity> main = main(5);
        FileDetailActivity paused = detail(main, 0), canceled = detail(main, 1);
        paused.findViewById(R.id.button_fab).performClick();
        canceled.findViewById(R.id.button_fab).performClick();
        RecyclerView list = open(main, R.id.nav_downloading);
        FileInfo a = file(paused), b = file(canceled);
        // Removing the second download asks for confirmation; after confirming, its row is gone
        // from the list.
        row(list, b).findViewById(R.id.button_remove).performClick();
        assertEquals(text(R.string.remove_file_confirm), dialogMessage());
        confirm();
        assertNull(row(list, b));
        ServiceController<DownloadService> service;
        synchronized (Host.server()) {
            // Each run delivers the next intent the app queued. Holding the lock keeps a's
            // download connecting, so its action button can pause it before it finishes.
            service = run(null);
            run(service);
            run(service);
            Host.waitFor(() -> row(list, a).findViewById(R.id.button_download_action).isShown());
            row(list, a).findViewById(R.id.button_download_action).performClick();
            run(service);
        }
        Host.waitFor(() -> state(paused, DownloadState.PAUSED) != null && row(list, a) != null
                && shows(row(list, a), text(R.string.paused).toUpperCase()));
        assertEquals(text(R.string.download_paused), notice((int) a.getFileId()));
        Host.waitFor(() -> text(R.string.download_canceled).equals(notice((int) b.getFileId())));
        // After the cancel, the store holds no download for b.
        assertNull(DownloadStore.getInstance().findDownload(b));

        // Pressing the action button again resumes a, and a further service run takes it to
        // DOWNLOADED.
        row(list, a).findViewById(R.id.button_download_action).performClick();
        run(service);
        Host.waitFor(() -> state(paused, DownloadState.DOWNLOADED) != null);
        assertFile(state(paused, DownloadState.DOWNLOADED));
    }

    @Test
    public void refusalAndFailureAreShownOnTheDetail() throws Exception {
        // A new account: the server's accounts keep the credit other tests gave them.
        String name = "user" + System.nanoTime();
        UserManager.getInstance().register(name, "secret", name + "@example.com");
        Host.waitFor(() -> UserManager.getInstance().isLoggedIn());
        ActivityController<MainActivity> main = main(0);
        FileDetailActivity detail = detail(main, 0);
        int id = (int) file(detail).getFileId();
        detail.findViewById(R.id.button_fab).performClick();
        ServiceController<DownloadService> service = run(null);
        // With no credit, the download ends in NO_CREDIT, and the same message appears in a dialog
        // and in the file's notification.
        Host.waitFor(() -> state(detail, DownloadState.NO_CREDIT) != null);
        assertEquals(text(R.string.no_credit), dialogMessage());
        assertEquals(text(R.string.no_credit), notice(id));

        // With credit, but the download folder gone (storage taken away), the retry fails.
        Host.server().giveCredit(name, 1);
        // assertTrue makes sure the folder really was removed before the retry, which must then
        // end in DOWNLOAD_FAILED.
        assertTrue(App.getInstance().getDownloadDir().delete());
        detail.findViewById(R.id.button_fab).performClick();
        run(service);
        Host.waitFor(() -> state(detail, DownloadState.DOWNLOAD_FAILED) != null);
        assertEquals(text(R.string.download_error), dialogMessage());
    }

    // Helpers, also used by DownloadStoreRulesTest and MyFilesTest.

    /**
     * The main screen showing the most downloaded files, for the signed-in user ("demo" if none,
     * given the credit), on a device set up for downloads.
     */
    static ActivityController<MainActivity> main(int credit) {
        // Signs in only when no user is logged in, so a test that registered its own account keeps
        // that account.
        if (!UserManager.getInstance().isLoggedIn()) {
            Host.signIn();
        }
        Host.device();
        // Credit is given to the demo account whoever is signed in, and a value of 0 gives none.
        if (credit > 0) {
            Host.server().giveCredit("demo", credit);
        }
        // Makes the most downloaded grid visible, so that tap can find files in R.id.list.
        App.getInstance().setMostDownloadsVisible(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Taps the file at the position of the most downloaded grid and opens the detail screen it
     * starts; the main screen stops behind it.
     */
    static FileDetailActivity detail(ActivityController<MainActivity> main, int position) {
        Intent next = tap(main, position);
        // Pausing main before building the detail and stopping it afterwards follows the order
        // Android uses when one activity covers another.
        main.pause();
        FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, next).setup().get();
        main.stop();
        return detail;
    }

    /** Taps the file at the position of the most downloaded grid; returns the intent it starts. */
    static Intent tap(ActivityController<MainActivity> main, int position) {
        // The main screen may be stopped behind an earlier detail, so it is brought back before
        // the grid is used.
        back(main);
        RecyclerView grid = main.get().findViewById(R.id.list);
        // The grid fills asynchronously, so the test waits until there are more children than the
        // position; position 1 needs at least 2.
        Host.waitFor(() -> grid.getChildCount() > position);
        grid.getChildAt(position).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** The user comes back to the main screen. */
    static MainActivity back(ActivityController<MainActivity> main) {
        if (main.get().isPaused()) {
            // restart() then resume() brings a stopped activity back to the foreground; a resumed
            // one is left as it is.
            main.restart().resume();
        }
        return main.get();
    }

    /** Runs the download service with the intent the app started, on a new or the given instance. */
    static ServiceController<DownloadService> run(ServiceController<DownloadService> service) {
        // getNextStartedService takes the intent off Robolectric's queue, so each call uses up one
        // start. The assertion fails if that start is not for DownloadService.
        Intent intent = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1. A new controller is created before its
        // first command, while a given one only receives the new intent.
        return service == null ? Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 1);
    }

    /** The file the detail screen shows. */
    static FileInfo file(FileDetailActivity detail) {
        return detail.getIntent().getParcelableExtra("file_info");
    }

    /** The stored download of the detail screen's file when it is in the given state, else null. */
    static FileInfo state(FileDetailActivity detail, DownloadState state) {
        // The download is looked up in DownloadStore by the screen's FileInfo, so the state is the
        // store's and not the intent copy's.
        FileInfo stored = DownloadStore.getInstance().findDownload(file(detail));
        return stored != null && stored.getDownloadState() == state ? stored : null;
    }

    /** The file on disk holds the stub server's bytes of the file. */
    static void assertFile(FileInfo file) throws IOException {
        File local = new File(file.getLocalPath());
        // The file must lie directly in the app's download folder.
        assertEquals(App.getInstance().getDownloadDir(), local.getParentFile());
        byte[] bytes = Files.readAllBytes(local.toPath());
        assertEquals(Long.parseLong(file.getFileSize().getAmount()), bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // The byte at offset i must equal (fileId + i) % 251 cast to byte; for example, file
            // id 300 starts with 300 % 251 = 49, then 50 and 51.
            assertEquals((byte) ((file.getFileId() + i) % 251), bytes[i]);
        }
    }

    /** Opens the drawer entry and returns the list of the screen it shows. */
    static RecyclerView open(ActivityController<MainActivity> controller, int entry) {
        MainActivity main = back(controller);
        main.findViewById(entry).performClick();
        settle();
        // The list is taken from the fragment now in content_main, after settle has let the
        // fragment transaction and layout run.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView().findViewById(R.id.list);
    }

    /** Lets the screens lay themselves out. */
    static void settle() {
        // idleFor moves the paused main looper's clock forward 100 ms and runs the tasks due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The visible row of the list showing the file, or null. */
    static View row(RecyclerView list, FileInfo file) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the file name they show, so the first visible row with that name
            // is returned.
            if (shows(list.getChildAt(i), file.getFileName())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text of the notification posted under the id. */
    static String notice(int id) {
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Returns null when nothing was posted under the id; otherwise EXTRA_TEXT as a String,
        // which is "null" if that extra is absent, since String.valueOf turns a null object into
        // "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String text(int id) {
        return App.getInstance().getString(id);
    }

    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Whether the view or one inside it shows the text. */
    static boolean shows(View view, String text) {
        // A TextView counts only when its text is exactly equal and it is shown, meaning it and
        // its ancestors are visible and attached.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        // The search goes depth first through the children and stops at the first match.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing; otherwise
        // it returns the text of its android.R.id.message view.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper's tasks one by one (download callbacks come in order) until the condition holds. */
    static void step(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds. Each pass checks the condition, fails with "timed out" once
        // the deadline passes, runs one main-looper task, and sleeps 5 ms so background download
        // threads can post more work.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    /** Downloads the file at the grid position from its detail screen; returns the stored download. */
    static FileInfo download(ActivityController<MainActivity> main, int position) {
        FileDetailActivity detail = detail(main, position);
        detail.findViewById(R.id.button_fab).performClick();
        run(null);
        Host.waitFor(() -> state(detail, DownloadState.DOWNLOADED) != null);
        // Returns the stored FileInfo, which carries the local path that assertFile needs.
        return state(detail, DownloadState.DOWNLOADED);
    }
}
