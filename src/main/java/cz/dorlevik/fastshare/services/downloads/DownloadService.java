/*
 * Runs file downloads as a started Android service. Callers use the static helpers, which pack an
 * action string and extras into an intent. onStartCommand maps the action to a code and starts,
 * pauses or cancels downloads in the shared download manager by tag. Each started download gets
 * its own DownloadListener. That listener turns the manager's callbacks into one notification
 * keyed by list position, updates the file's download state, saves it to the download store and
 * sends a local broadcast with the position and file info.
 */
package cz.dorlevik.fastshare.services.downloads;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.aspsine.multithreaddownload.CallBack;
import com.aspsine.multithreaddownload.DownloadException;
import com.aspsine.multithreaddownload.DownloadManager;
import com.aspsine.multithreaddownload.DownloadRequest;
import com.aspsine.multithreaddownload.util.L;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileDownloadInfo;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.ui.MainActivity;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * The tag names the download to the download manager for later pause or cancel. position
     * becomes the notification id and is echoed in every broadcast, and fileInfo travels as a
     * parcelable extra.
     */
    public static void startDownload(Context context, int position, String tag, FileInfo fileInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.example.fastshare:action_download");
        intent.putExtra("extra_position", position);
        intent.putExtra("extra_tag", tag);
        intent.putExtra("extra_app_info", fileInfo);
        context.startService(intent);
    }


    /**
     * Only the tag is sent, so in onStartCommand position falls back to 0 and the file info to
     * null; pausing uses neither.
     */
    public static void pauseDownload(Context context, String tag) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.example.fastshare:action_pause");
        intent.putExtra("extra_tag", tag);
        context.startService(intent);
    }

    /**
     * The file info goes along for the cancel notice and the store removal done in
     * showCanceledNotification.
     */
    public static void cancelDownload(Context context, String tag, FileInfo fileInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.example.fastshare:action_cancel");
        intent.putExtra("extra_tag", tag);
        intent.putExtra("extra_app_info", fileInfo);
        context.startService(intent);
    }

    /**
     * Both are set once in onCreate, which the framework runs before any onStartCommand, and every
     * command shares them.
     */
    private DownloadManager downloader;
    private NotificationManagerCompat notificationManager;

    /**
     * A started-only service: binding returns null, so clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Two steps: the action string becomes a code from 0 to 4, or -1 for anything else, which
     * matches no case below and does nothing. Extras are read for every action whether it uses
     * them or not, with position defaulting to 0. A null intent, which the system can pass when it
     * restarts the service, is skipped. The return value is the base Service's default restart
     * mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action;
            switch (intent.getAction()) {
                case "com.example.fastshare:action_download":
                    action = 0;
                    break;
                case "com.example.fastshare:action_pause":
                    action = 1;
                    break;
                case "com.example.fastshare:action_cancel":
                    action = 2;
                    break;
                case "com.example.fastshare:action_pause_all":
                    action = 3;
                    break;
                case "com.example.fastshare:action_cancel_all":
                    action = 4;
                    break;
                default:
                    action = -1;
                    break;
            }
            int position = intent.getIntExtra("extra_position", 0);
            FileInfo info = intent.getParcelableExtra("extra_app_info");
            String tag = intent.getStringExtra("extra_tag");
            switch (action) {
                case 0:
                    startDownloadTask(position, info, tag);
                    break;
                case 1:
                    pauseTask(tag);
                    break;
                case 2:
                    // Cancel goes through showCanceledNotification, which itself calls
                    // downloader.cancel.
                    showCanceledNotification(info, tag);
                    break;
                case 3:
                    pauseAll();
                    break;
                case 4:
                    cancelAll();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * info must not be null, since its local path and download URL are read directly. Every
     * download is saved into the download manager's own folder.
     */
    private void startDownloadTask(
            int position,
            FileInfo info,
            String tag) {
        // the title is the file name, that of the stored local path
        DownloadRequest request = new DownloadRequest.Builder()
                .setTitle(new File(info.getLocalPath()).getName())
                .setUri(info.getDownloadUrl())
                .setFolder(DownloadManager.getInstance().getDownloadDir())
                .build();
        // A new listener for each request, holding this position and info; it receives every
        // callback for the download registered under tag.
        DownloadListener listener = new DownloadListener(position, info, notificationManager, getApplicationContext());
        downloader.download(request, tag, listener);
    }

    private void pauseTask(String tag) {
        downloader.pause(tag);
    }

    /**
     * Acts only when downloader.cancel(tag) is false. It posts a cancel notice keyed by the file id
     * cast to int, unlike DownloadListener, which keys by position. The notice is removed after
     * one second, and the stored download is deleted.
     */
    private void showCanceledNotification(FileInfo info, String tag) {
        if (!downloader.cancel(tag)) {
            L.d(TAG, "onDownloadCanceled()");
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.putExtra("show_downloads", R.id.nav_downloading);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT matches DownloadListener, so these
            // notifications share one PendingIntent whose extras are replaced by the latest. The
            // extras are the same each time.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentIntent(contentIntent);
            builder.setContentText(getString(R.string.download_canceled));
            builder.setTicker(String.format(Locale.getDefault(), "%s %s", info.getFileName(), getString(R.string.download_canceled)));
            // The cast keeps only the low 32 bits of the file id.
            notificationManager.notify((int) info.getFileId(), builder.build());

            // A Handler made here uses the calling thread's looper, the main thread for
            // onStartCommand, so the delayed removal runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel((int) info.getFileId());
                }
            }, 1000);
            DownloadStore.getInstance().deleteDownload(info);
        }
    }

    private void pauseAll() {
        downloader.pauseAll();
    }

    private void cancelAll() {
        downloader.cancelAll();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same shared manager that startDownloadTask asks for the download directory.
        downloader = DownloadManager.getInstance();
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
    }

    /**
     * Makes the same downloader.pauseAll() call as pauseAll.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        downloader.pauseAll();
    }

    /**
     * Created for each download. As a non-static inner class it uses the service's getString for
     * its texts. The single builder is kept across callbacks and each update reposts it under the
     * position id, so the notification changes in place rather than multiplying.
     */
    public class DownloadListener implements CallBack {

        private int position;
        private FileInfo info;
        private NotificationManagerCompat notificationManager;
        private LocalBroadcastManager broadcastManager;
        /**
         * Time in ms of the last progress update that was shown; 0 means none yet.
         */
        private long lastProgressTime;
        private NotificationCompat.Builder builder;

        public DownloadListener(int position, FileInfo info, NotificationManagerCompat notificationManager, Context context) {
            this.position = position;
            this.info = info;
            this.notificationManager = notificationManager;

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("show_downloads", R.id.nav_downloading);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            broadcastManager = LocalBroadcastManager.getInstance(context);
            builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(contentIntent);
        }

        @Override
        public void onStarted() {
            L.d(TAG, "onStart()");
            // The progress bar stays indeterminate until the first throttled progress update.
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setGroup("fastshare_downloads")
                    .setContentTitle(info.getFileName())
                    .setContentText(getString(R.string.starting_download))
                    .setProgress(100, 0, true)
                    .setTicker(String.format(Locale.getDefault(), "%s %s", getString(R.string.starting_download), info.getFileName()));
            updateNotification();

            // ADDED_TO_QUEUE is broadcast but not written to the store.
            info.setDownloadState(FileInfo.DownloadState.ADDED_TO_QUEUE);
            sendBroadcast(info);
        }

        @Override
        public void onConnecting() {
            L.d(TAG, "onConnecting()");
            builder.setContentText(getString(R.string.connecting))
                    .setProgress(100, 0, true);
            updateNotification();

            // Connecting is both stored and broadcast.
            info.setDownloadState(FileInfo.DownloadState.CONNECTING);
            DownloadStore.getInstance().updateDownload(info);
            sendBroadcast(info);
        }

        @Override
        public void onConnected(long total, boolean isRangeSupport) {
            L.d(TAG, "onConnected()");
            builder.setContentText(getString(R.string.connected))
                    .setProgress(100, 0, true);
            updateNotification();

            // Stored as DOWNLOADING but not broadcast; receivers hear of it with the first shown
            // progress update.
            info.setDownloadState(FileInfo.DownloadState.DOWNLOADING);

            DownloadStore.getInstance().updateDownload(info);
        }


        @Override
        public void onProgress(long finished, long total, int progress) {
            // The first call only records a baseline and shows nothing, since its elapsed time is
            // 0. Updates are then throttled: with a baseline at 10,000 ms, a call at 10,300 is
            // skipped, and one at 10,600 is shown and moves the baseline to 10,600.
            if (lastProgressTime == 0) {
                lastProgressTime = System.currentTimeMillis();
            }
            long timeNow = System.currentTimeMillis();
            if (timeNow - lastProgressTime > 500) {
                L.d(TAG, "onProgress()");

                // bytes since the last update, per second of the time since it
                FileDownloadInfo downloadInfo = info.getDownloadInfo();
                long speed = 0;
                if (downloadInfo != null) {
                    // With downloadInfo.getDownloaded() at 1,000,000, finished at 1,600,000 and 500 ms
                    // passed, speed becomes 1,200,000. Without earlier download info it stays 0.
                    speed = (finished - downloadInfo.getDownloaded()) * 1000 / (timeNow - lastProgressTime);
                }

                // Progress goes to the notification and the broadcast only. The store is written
                // by the state callbacks, not here.
                info.setDownloadState(FileInfo.DownloadState.DOWNLOADING);
                info.setDownloadInfo(new FileDownloadInfo(finished, total, progress, speed));
                info.setProgress(progress);

                builder.setContentTitle(info.getFileName());
                builder.setContentText(getString(R.string.downloading));
                builder.setProgress(100, progress, false);
                updateNotification();

                sendBroadcast(info);
                lastProgressTime = timeNow;
            }
        }


        @Override
        public void onCompleted() {
            L.d(TAG, "onCompleted()");

            builder.setContentText(getString(R.string.download_complete));
            // A max and progress of zero remove the bar from the finished notification.
            builder.setProgress(0, 0, false);
            builder.setTicker(String.format(Locale.getDefault(), "%s %s", info.getFileName(), getString(R.string.download_complete)));
            updateNotification();

            info.setDownloadState(FileInfo.DownloadState.DOWNLOADED);
            info.setCompletedDate(new Date());
            info.setProgress(100);

            sendBroadcast(info);

            // The DOWNLOADED state is stored before startQueuedDownloads runs.
            DownloadStore.getInstance().updateDownload(info);
            DownloadStore.getInstance().startQueuedDownloads();
        }

        @Override
        public void onDownloadPaused() {
            L.d(TAG, "onDownloadPaused()");

            builder.setContentText(getString(R.string.download_paused));
            builder.setTicker(String.format(Locale.getDefault(), "%s %s", info.getFileName(), getString(R.string.download_paused)));
            // Keeps the bar at the last stored percent instead of making it indeterminate.
            builder.setProgress(100, info.getProgress(), false);
            updateNotification();

            info.setDownloadState(FileInfo.DownloadState.PAUSED);

            sendBroadcast(info);
            DownloadStore.getInstance().updateDownload(info);
        }

        @Override
        public void onDownloadCanceled() {
            L.d(TAG, "onDownloadCanceled()");
            builder.setContentText(getString(R.string.download_canceled));
            builder.setTicker(String.format(Locale.getDefault(), "%s %s", info.getFileName(), getString(R.string.download_canceled)));
            updateNotification();

            // The same one-second delayed removal as in showCanceledNotification, but keyed by
            // position.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(position);
                }
            }, 1000);

            // Progress and transfer info are cleared; then the entry is broadcast as canceled and
            // deleted from the store.
            info.setDownloadState(FileInfo.DownloadState.CANCELED);
            info.setProgress(0);
            info.setDownloadInfo(null);

            sendBroadcast(info);
            DownloadStore.getInstance().deleteDownload(info);
        }

        @Override
        public void onFailed(DownloadException e) {
            L.d(TAG, "onFailed()");
            e.printStackTrace();

            // Missing credit arrives as an error message equal to the enum name "NO_CREDIT",
            // matched ignoring case. Any other message, possibly null, is shown as it is, with the
            // state DOWNLOAD_FAILED.
            if (e.getErrorMessage() != null && e.getErrorMessage().equalsIgnoreCase(FileInfo.DownloadState.NO_CREDIT.name())) {
                builder.setContentText(getString(R.string.no_credit));
                info.setDownloadState(FileInfo.DownloadState.NO_CREDIT);
            } else {
                builder.setContentText(e.getErrorMessage());
                info.setDownloadState(FileInfo.DownloadState.DOWNLOAD_FAILED);
            }
            builder.setTicker(String.format(Locale.getDefault(), "%s %s", info.getFileName(), getString(R.string.download_failed)));
            builder.setProgress(100, info.getProgress(), false);
            updateNotification();

            sendBroadcast(info);
            DownloadStore.getInstance().updateDownload(info);
        }

        /**
         * Reposts under the position id, replacing the previous notification for this download.
         */
        private void updateNotification() {
            notificationManager.notify(position, builder.build());
        }

        /**
         * Sent through LocalBroadcastManager, so only receivers in this app process get it. It
         * uses the same extra keys as the start intent.
         */
        private void sendBroadcast(FileInfo info) {
            Intent intent = new Intent();
            intent.setAction("cz.dorlevik.fastshare:action_download_broad_cast");
            intent.putExtra("extra_position", position);
            intent.putExtra("extra_app_info", info);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
