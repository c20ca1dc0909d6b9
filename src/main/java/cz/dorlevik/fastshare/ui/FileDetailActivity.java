/*
 * Shows one FileInfo passed in the "file_info" intent extra: its thumbnail, name, type, size,
 * duration, resolution and upload date. A floating button starts, pauses or opens the download,
 * and a menu item toggles the file as a favorite in DownloadStore. Download progress comes from
 * two sources: setupDownloadButton reads the stored download on create and on every resume, and
 * DownloadReceiver applies live local broadcasts while the activity is resumed. A related-files
 * fragment is inserted after a delay, and clicking one of its files reloads this screen in place
 * with that file. Collapsing the app bar past 60% fades the progress bar out.
 */
package cz.dorlevik.fastshare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.services.downloads.DownloadService;
import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.services.downloads.exceptions.DownloadException;
import cz.dorlevik.fastshare.storage.FormatUtils;
import cz.dorlevik.fastshare.ui.fragments.RelatedFilesFragment;
import cz.dorlevik.fastshare.ui.views.FileExtensionImageView;

import java.text.DateFormat;

public class FileDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, RelatedFilesFragment.FileClickListener {
    /**
     * Only local broadcasts with this action reach DownloadReceiver, which reads the updated file
     * from their "extra_app_info" extra.
     */
    private static final String NOTIFY = "cz.dorlevik.fastshare:action_download_broad_cast";
    private FloatingActionButton fabButton;
    private AppBarLayout appBar;
    private DownloadStore downloadStore;
    private ProgressBar progressBar;
    /**
     * Records which side of the 60% collapse threshold the bar was last faded to, so
     * onOffsetChanged animates only when that side changes; starting false makes the first
     * callback at low collapse fade it in.
     */
    private boolean progressVisible = false;
    private MenuItem favoriteMenuItem;
    private FileInfo fileInfo;
    private DownloadReceiver receiver;
    private TextView titleView;
    private TextView typeView;
    private TextView sizeView;
    private TextView lengthView;
    private TextView uploadedView;
    private TextView resolutionView;
    private FileExtensionImageView imageView;
    private View infoDividerView;
    private boolean initialized = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        downloadStore = DownloadStore.getInstance();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        fabButton = (FloatingActionButton) findViewById(R.id.button_fab);
        appBar.addOnOffsetChangedListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        // With no file there is nothing to show, so the activity finishes; the return matters
        // because loadDetails dereferences fileInfo.
        fileInfo = getIntent().getParcelableExtra("file_info");
        if (fileInfo == null) {
            finish();
            return;
        }
        // The toolbar title stays blank because titleView shows the name.
        setTitle("");
        imageView = (FileExtensionImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(R.id.title);
        typeView = (TextView) findViewById(R.id.type);
        sizeView = (TextView) findViewById(R.id.file_size);
        lengthView = (TextView) findViewById(R.id.length);
        resolutionView = (TextView) findViewById(R.id.resolution);
        uploadedView = (TextView) findViewById(R.id.uploaded);
        infoDividerView = findViewById(R.id.info_divider);

        // These names pair the views with same-named views of the launching screen in a
        // shared-element transition.
        ViewCompat.setTransitionName(imageView, "image");
        ViewCompat.setTransitionName(titleView, "title");
        ViewCompat.setTransitionName(sizeView, "size");
        ViewCompat.setTransitionName(lengthView, "length");
        ViewCompat.setTransitionName(infoDividerView, "info_divider");
        loadDetails();
    }

    private void loadDetails() {
        // The extension is the text after the last dot, lowercased; for example "Movie.Part1.MKV"
        // gives "mkv", and a name without a dot gives the whole name.
        String[] splits = fileInfo.getFileName().split("\\.");
        String ext = splits[splits.length - 1].toLowerCase();
        // Picasso shows the thumbnail drawable while loading and no_thumbnail on error; with no
        // URL, the placeholder image is labelled with the extension instead.
        if (fileInfo.getThumbnail() != null && !fileInfo.getThumbnail().isEmpty()) {
            Picasso.with(this)
                    .load(fileInfo.getThumbnail())
                    .error(R.drawable.no_thumbnail)
                    .placeholder(R.drawable.thumbnail)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.no_thumbnail);
            imageView.setText(ext);
        }
        titleView.setText(fileInfo.getFileName());
        typeView.setText(ext);
        // The size amount is a string parsed as a long, so a non-numeric value throws
        // NumberFormatException.
        sizeView.setText(FormatUtils.formatSize(Long.valueOf(fileInfo.getFileSize().getAmount()), false));
        if (!TextUtils.isEmpty(fileInfo.getDuration().getAmount())) {
            // The duration amount is multiplied by 1000 before formatting, so "90" passes 90000;
            // an empty amount shows N/A.
            lengthView.setText(FormatUtils.formatDuration(Integer.valueOf(fileInfo.getDuration().getAmount()) * 1000));
        } else {
            lengthView.setText("N/A");
        }
        resolutionView.setText(fileInfo.getResolution());
        uploadedView.setText(DateFormat.getDateInstance().format(fileInfo.getUploadedDate()));
        setupDownloadButton();

        // Related files are added 500 ms later and only if the activity is not paused at that
        // moment. replace swaps in a fresh fragment on each call, including after a related-file
        // click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!FileDetailActivity.this.isPaused())
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.layout_related_files, RelatedFilesFragment.newInstance(fileInfo, getResources().getInteger(R.integer.square_columns_count))).commit();
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_detail, menu);
        // Kept so that updateFavoriteIcon can refresh the icon after toggles and related-file
        // clicks.
        favoriteMenuItem = menu.findItem(R.id.action_favorite);
        updateFavoriteIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_favorite:
                // The stored favorite state decides whether this press removes or adds the file,
                // and the icon is then refreshed from the store.
                if (downloadStore.isFavorite(fileInfo)) {
                    downloadStore.deleteFavorite(fileInfo);
                } else {
                    downloadStore.insertFavorite(fileInfo);
                }
                updateFavoriteIcon();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are received only while resumed. Changes made while paused are picked up from
        // the store by setupDownloadButton.
        registerReceiver();
        setupDownloadButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver() {
        // A new receiver is made on each resume; the previous one was unregistered in onPause.
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        // receiver is null only if onResume never ran.
        if (receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void updateFavoriteIcon() {
        if (downloadStore.isFavorite(fileInfo)) {
            favoriteMenuItem.setTitle(R.string.remove_from_favorites);
            favoriteMenuItem.setIcon(R.drawable.fav_fill);
        } else {
            favoriteMenuItem.setTitle(R.string.add_to_favorites);
            favoriteMenuItem.setIcon(R.drawable.fav);
        }
    }

    private void setupDownloadButton() {
        // findDownload returns the stored download for this file, or null when there is none.
        final FileInfo downloadFileInfo = DownloadStore.getInstance().findDownload(fileInfo);

        if (downloadFileInfo != null) {
            fileInfo.setProgress(downloadFileInfo.getProgress());
            progressBar.setProgress(downloadFileInfo.getProgress());
            progressBar.setVisibility(View.VISIBLE);
            // Only the DOWNLOADED state is copied from the stored entry; for other states fileInfo
            // keeps its own state, though progress is always copied.
            if (downloadFileInfo.getDownloadState() == FileInfo.DownloadState.DOWNLOADED) {
                fileInfo.setDownloadState(FileInfo.DownloadState.DOWNLOADED);
                fabButton.setImageResource(android.R.drawable.checkbox_on_background);
            }
        } else {
            // With no stored download, progress resets and the button offers a download.
            progressBar.setProgress(0);
            fabButton.setImageResource(android.R.drawable.stat_sys_download);
        }

        // The listener reads the fileInfo field when clicked, not when set, so it follows
        // onFileClick swaps and receiver updates.
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DOWNLOADING pauses by download URL, DOWNLOADED opens the file, and any other
                // state starts a download through the store.
                if (fileInfo.getDownloadState() == FileInfo.DownloadState.DOWNLOADING) { // Pause download
                    DownloadService.pauseDownload(FileDetailActivity.this, fileInfo.getDownloadUrl());
                } else if (fileInfo.getDownloadState() == FileInfo.DownloadState.DOWNLOADED) {
                    openFile(fileInfo);
                } else {
                    try {
                        // startDownload signals refusal with DownloadException, whose message is
                        // shown in a dialog instead of the snackbar.
                        downloadStore.startDownload(fileInfo);
                        Snackbar.make(findViewById(R.id.main_content), R.string.starting_download, Snackbar.LENGTH_LONG).show();
                    } catch (DownloadException e) {
                        showMessageDialog(getString(R.string.error), e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The collapse ratio runs from 0 (expanded) to 1 (collapsed): offset -120 with range 200
        // gives 0.6, which fades the bar out. A zero range with offset 0 gives NaN, which takes
        // the visible branch.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = Math.abs(verticalOffset) / (float) maxScroll;

        if (percentage >= 0.6f) {
            if (progressVisible) {
                setViewVisibility(progressBar, 200, View.INVISIBLE);
                progressVisible = false;
            }
        } else {
            if (!progressVisible) {
                setViewVisibility(progressBar, 200, View.VISIBLE);
                progressVisible = true;
            }
        }
    }

    public static void setViewVisibility(View view, long duration, int visibility) {
        // Only alpha is animated and setFillAfter keeps the end alpha, so the view's visibility
        // never changes and a faded-out bar still takes up its space.
        AlphaAnimation anim = (visibility == View.VISIBLE) ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    @Override
    public void onFileClick(FileInfo fileInfo) {
        // The clicked related file replaces the one shown; loadDetails re-reads its stored
        // download state and swaps in a new related-files fragment for it.
        this.fileInfo = fileInfo;
        loadDetails();
        updateFavoriteIcon();
    }

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null || !action.equals(NOTIFY))
                return;
            final FileInfo updatedFile = intent.getParcelableExtra("extra_app_info");
            // Broadcasts about other downloads are ignored by matching the download URL against
            // the file shown.
            if (updatedFile == null || !updatedFile.getDownloadUrl().equals(fileInfo.getDownloadUrl()))
                return;
            // These values are copied into fileInfo first, so the floating button's next click
            // acts on the new state.
            fileInfo.setDownloadState(updatedFile.getDownloadState());
            fileInfo.setProgress(updatedFile.getProgress());
            fileInfo.setDownloadInfo(updatedFile.getDownloadInfo());
            switch (updatedFile.getDownloadState()) {
                case DOWNLOADING:
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(updatedFile.getProgress());
                    fabButton.setImageResource(android.R.drawable.ic_media_pause);
                    break;
                case DOWNLOADED:
                    Snackbar.make(findViewById(R.id.main_content), R.string.file_downloaded, Snackbar.LENGTH_LONG).show();
                    fabButton.setImageResource(android.R.drawable.checkbox_on_background);
                    progressBar.setProgress(100);
                    break;
                case DOWNLOAD_FAILED:
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    showMessageDialog(getString(R.string.error), getString(R.string.download_error));
                    fabButton.setImageResource(R.drawable.retry);
                    break;
                case PAUSED:
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(updatedFile.getProgress());
                    fabButton.setImageResource(android.R.drawable.ic_media_play);
                    break;
                // CANCELED updates only the progress and leaves the button icon as it was.
                case CANCELED:
                    progressBar.setProgress(updatedFile.getProgress());
                    break;
                case NO_CREDIT:
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    showNoCreditDialog();
                    fabButton.setImageResource(R.drawable.retry);
                    break;
            }
        }
    }
}
