/*
 * Shows one of three lists drawn from the shared DownloadStore: favorites, finished downloads or
 * downloads in progress, picked by the ListType passed in the fragment arguments. reloadFiles
 * refills the files list from the store and toggles the empty placeholder. After every change (a
 * delete from the action mode, a confirm dialog or a broadcast) the code calls reloadFiles and
 * then hands the new list to the SelectableFileAdapter. A long press starts an action mode whose
 * delete item removes the selected rows through deleteFile, which acts differently for each list
 * type. For the in-progress list only, a local broadcast receiver is registered between onResume
 * and onPause, and it restyles visible rows as download states change.
 */
package cz.dorlevik.fastshare.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.DownloadManager;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.services.downloads.DownloadService;
import cz.dorlevik.fastshare.services.downloads.DownloadStore;
import cz.dorlevik.fastshare.services.downloads.exceptions.DownloadException;
import cz.dorlevik.fastshare.storage.FormatUtils;
import cz.dorlevik.fastshare.ui.BaseActivity;
import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.adapters.SelectableFileAdapter;
import cz.dorlevik.fastshare.ui.divider.SpacingItemDecoration;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyFilesFragment extends BaseFragment implements SelectableFileAdapter.OnFileActionListener
{
    private RecyclerView recyclerView;

    private SelectableFileAdapter adapter;
    /**
     * Set once in onCreate from the arguments, and every switch in this class keys on it, so it
     * must be set before onCreateView runs; switching on a null enum throws NullPointerException.
     */
    private ListType listType;
    /**
     * Created only for the DOWNLOADING list, in registerReceiver; unregisterReceiver acts only
     * when it is non-null.
     */
    private DownloadReceiver receiver;
    /**
     * Adapter positions index into this list. reloadFiles replaces it wholesale, and the only
     * in-place edits are the state and download info that DownloadReceiver copies into a listed
     * entry.
     */
    private ArrayList<FileInfo> files;

    /**
     * Nothing in this class changes it from 1, so onCreateView picks the linear layout.
     */
    private int columns = 1;
    private View emptyView;
    private TextView emptyText;
    private TextView emptyButton;
    /**
     * Non-null only while the contextual action bar is showing; onItemClick and onItemLongClick
     * use this to tell selection taps from normal taps.
     */
    private ActionMode actionMode;
    /**
     * Drives the contextual action bar opened by a long press: it inflates the delete menu, runs
     * the bulk delete and resets the selection when the bar closes.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode (ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.local_file_list_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode (ActionMode mode, Menu menu)
        {
            // False tells the framework the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked (ActionMode mode, MenuItem item)
        {
            boolean result = false;

            switch(item.getItemId())
            {
                case R.id.action_delete:
                    // Positions index the files list as it stood before any deletion, because
                    // files is only replaced by reloadFiles after the loop; the size check skips
                    // any selected position past the end of the list.
                    for(int position : adapter.getSelectedPositions())
                    {
                        if(files.size() > position)
                        {
                            deleteFile(files.get(position));
                        }
                    }

                    // The store is reloaded once after all deletions, then the fresh list is
                    // pushed to the adapter and all rows are redrawn.
                    reloadFiles();

                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();

                    // Finishing the mode calls onDestroyActionMode, which clears the selection and
                    // the actionMode field.
                    mode.finish();
                    result = true;
                    break;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode (ActionMode mode)
        {
            // Runs both after the delete item and when the user dismisses the bar, so selection
            // mode is always left cleanly either way.
            adapter.clearSelection();
            adapter.setSelectionMode(false);
            actionMode = null;
        }
    };

    public MyFilesFragment ()
    {
        //Required empty constructor
    }

    /**
     * The enum is stored by name in the arguments bundle, so onCreate can rebuild it with valueOf
     * when the fragment is recreated.
     */
    public static MyFilesFragment newInstance(ListType type)
    {
        Bundle args = new Bundle();
        args.putString("list_type", type.name());
        MyFilesFragment fragment = new MyFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // valueOf throws IllegalArgumentException for a name that matches no constant and
            // NullPointerException for a missing string.
            listType = ListType.valueOf(getArguments().getString("list_type"));
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_my_file_list, container, false);
        Context context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        emptyButton = (Button) emptyView.findViewById(R.id.button_action_empty);

        // Each list type sets the activity title, the empty-state text and whether the empty
        // button shows; only DOWNLOADS offers the button, which navigates to search through
        // MainActivity.
        switch(listType)
        {
            case FAVORITES:
                getActivity().setTitle(getString(R.string.menu_favorites).toUpperCase(Locale.getDefault()));
                emptyText.setText(R.string.no_favorite_files);
                emptyButton.setVisibility(View.GONE);

                break;
            case DOWNLOADS:
                getActivity().setTitle(getString(R.string.menu_downloaded_files).toUpperCase(Locale.getDefault()));
                emptyText.setText(R.string.no_downloads);
                emptyButton.setVisibility(View.VISIBLE);
                emptyButton.setText(R.string.nav_search);
                emptyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick (View view)
                    {
                        ((MainActivity)getActivity()).navigateToItem(R.id.nav_search);
                    }
                });
                break;
            case DOWNLOADING:
                getActivity().setTitle(getString(R.string.menu_downloading).toUpperCase(Locale.getDefault()));
                emptyText.setText(R.string.no_current_downloads);
                emptyButton.setVisibility(View.GONE);
                break;
        }

        if (columns <= 1)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        else
        {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        }

        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext()));
        // With no item animator, notify calls redraw rows at once; DownloadReceiver restyles a
        // holder right after calling notifyItemChanged on it.
        recyclerView.setItemAnimator(null);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // reloadFiles toggles emptyView, so it must run after onCreateView has found that view.
        // Missing files are prompted for once per view, not on every reload.
        reloadFiles();
        showMissingFileDialogs();

        // The adapter is created only when the first load returns rows; with an empty list the
        // RecyclerView keeps no adapter, which is why onResume and the missing-file dialog check
        // for one.
        if(files.size() > 0)
        {
            adapter = new SelectableFileAdapter(files, this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        // The receiver lives only from onResume to onPause, so broadcasts arriving while the
        // fragment is paused are not handled.
        registerReceiver();

        // Rebinding every row picks up state changes that happened while the fragment was paused.
        if(recyclerView != null && recyclerView.getAdapter() != null)
        {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    @Override
    public void onPause ()
    {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver()
    {
        // Only the in-progress list listens, for the same action string that onReceive checks
        // again.
        if(listType == ListType.DOWNLOADING)
        {
            receiver = new DownloadReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cz.dorlevik.fastshare:action_download_broad_cast");
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterReceiver()
    {
        if(receiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(receiver);
        }
    }

    /**
     * Each list type maps to one store query; DOWNLOADS and DOWNLOADING both call getDownloads and
     * differ only in the boolean flag. The result must be non-null because its size is read right
     * after.
     */
    private void reloadFiles()
    {
        switch(listType)
        {
            case FAVORITES:
                files = DownloadStore.getInstance().getFavorites();
                break;
            case DOWNLOADS:
                files = DownloadStore.getInstance().getDownloads(false);
                break;
            case DOWNLOADING:
                files = DownloadStore.getInstance().getDownloads(true);
                break;
        }

        // This touches emptyView, so it can only run once onCreateView has looked that view up.
        if(files.size() > 0)
        {
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each downloaded entry whose local path is set but no longer exists on disk gets its own
     * confirmation dialog, so three missing files stack three dialogs. Confirming one deletes that
     * entry through deleteFile, reloads the list and refreshes the adapter.
     */
    private void showMissingFileDialogs()
    {
        for(final FileInfo file : files)
        {
            if(file.getDownloadState() == FileInfo.DownloadState.DOWNLOADED
                    && file.getLocalPath() != null && !new File(file.getLocalPath()).exists())
            {

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.not_exists_remove_file_confirm, file.getFileName()))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick (DialogInterface dialog, int which) {
                                deleteFile(file);
                                reloadFiles();
                                // onViewCreated creates the adapter only for a non-empty first
                                // load, so it can be null here.
                                if(adapter != null)
                                {
                                    adapter.setFiles(files);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        }
    }

    /**
     * How a row is removed depends on the list type. A favorite loses only its store entry; a
     * finished download also has its file deleted from disk; an in-progress entry is dropped and
     * its transfer is cancelled through DownloadService with the application context.
     */
    private void deleteFile(FileInfo file)
    {
        switch(listType)
        {
            case FAVORITES:
                DownloadStore.getInstance().deleteFavorite(file);
                break;
            case DOWNLOADS:
                DownloadStore.getInstance().deleteDownload(file);
                // File.delete returns false rather than throwing when nothing exists at the path,
                // so a file already gone from disk, as in the missing-file dialog, causes no
                // error.
                new File(file.getLocalPath()).delete();
                break;
            case DOWNLOADING:
                DownloadStore.getInstance().deleteDownload(file);
                DownloadService.cancelDownload(App.getInstance(),
                        file.getDownloadUrl(), file);
                break;
        }
    }

    /**
     * In selection mode a tap toggles the row and retitles the bar from the plural resource.
     * Selecting a second row, for example, passes a count of 2 both as the quantity and as the
     * format argument. Outside selection mode, favorites open the detail screen and downloads open
     * the file; DOWNLOADING has no case, so a plain tap there does nothing.
     */
    @Override
    public void onItemClick (int position, final FileInfo file)
    {
        if(actionMode != null)
        {
            adapter.toggleSelected(position);

            actionMode.setTitle(getResources().getQuantityString(R.plurals.files_selected,
                    adapter.getSelectedCount(), adapter.getSelectedCount()));
        }
        else
        {
            switch(listType)
            {
                case FAVORITES:
                    ((MainActivity)getActivity()).openFileDetail(file, null);
                    break;
                case DOWNLOADS:
                    ((BaseActivity) getActivity()).openFile(file);
                    break;
            }
        }
    }

    /**
     * The first long press opens the action mode, puts the adapter into selection mode and selects
     * the pressed row, so the title starts at a count of 1; while the mode is already open, a long
     * press behaves like a tap.
     */
    @Override
    public void onItemLongClick (int position, FileInfo file)
    {
        if(actionMode != null) {
            adapter.toggleSelected(position);

            actionMode.setTitle(getResources().getQuantityString(R.plurals.files_selected,
                                                                 adapter.getSelectedCount(), adapter.getSelectedCount()));
        }
        else
        {
            // startSupportActionMode calls onCreateActionMode on the callback, which inflates the
            // delete menu.
            actionMode = ((BaseActivity) getActivity()).startSupportActionMode(actionModeCallback);

            adapter.setSelectionMode(true);
            adapter.toggleSelected(position);

            actionMode.setTitle(getResources().getQuantityString(R.plurals.files_selected,
                                                                 adapter.getSelectedCount(), adapter.getSelectedCount()));
        }
    }

    @Override
    public void onItemRemove (final int position, final FileInfo file)
    {
        // The row is looked up on confirm: rows may have left the list since the dialog opened,
        // and a second prompt for the same file finds it gone.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(R.string.remove_file_confirm)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick (DialogInterface dialog, int which) {
                        // indexOf relies on FileInfo equality and is read before reloadFiles
                        // replaces the list, so row is the position the adapter was showing.
                        int row = files.indexOf(file);
                        deleteFile(file);
                        reloadFiles();

                        adapter.setFiles(files);
                        if(row >= 0)
                        {
                            adapter.notifyItemRemoved(row);
                        }
                    }

                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The row's action button does one of three things by state: it pauses an active, connecting
     * or queued download, opens a finished file, or starts any other file through the store. A
     * DownloadException from starting is shown in an error dialog, and in that case the row's
     * buttons are left as they were.
     */
    @Override
    public void onItemDownload (int position, FileInfo file)
    {
        if(file.getDownloadState() == FileInfo.DownloadState.DOWNLOADING || file.getDownloadState() == FileInfo.DownloadState.CONNECTING ||
                file.getDownloadState() == FileInfo.DownloadState.ADDED_TO_QUEUE)
        {
            DownloadService.pauseDownload(App.getInstance().getApplicationContext(), file.getDownloadUrl());
            updateItemButtons(position);
        }
        else if(file.getDownloadState() == FileInfo.DownloadState.DOWNLOADED)
        {
            ((BaseActivity) getActivity()).openFile(file);
            updateItemButtons(position);
        }
        else
        {
            try
            {
                DownloadStore.getInstance().startDownload(file);
                updateItemButtons(position);
            }
            catch (DownloadException exception)
            {
                showErrorDialog(getString(R.string.error), exception.getMessage());
            }
        }
    }

    /**
     * The row is switched to its progress look at once, before any broadcast arrives.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and then
     * nothing changes.
     */
    private void updateItemButtons(int position)
    {
        SelectableFileAdapter.FileItemViewHolder holder = (SelectableFileAdapter.FileItemViewHolder)
                recyclerView.findViewHolderForAdapterPosition(position);

        if(holder != null)
        {
            holder.actionButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each matching broadcast carries a FileInfo, which is matched to the list by equality. Its
     * new state and download info are copied into the listed entry, so later binds show them, and
     * then the visible row's holder is restyled to suit that state. Rows that are not on screen
     * only get the data copy.
     */
    class DownloadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            FileInfo file;
            if(action != null && action.equals("cz.dorlevik.fastshare:action_download_broad_cast"))
            {
                Log.e("MyFilesFragment", "Id: " + intent.getIntExtra("extra_position", -1));

                file = intent.getParcelableExtra("extra_app_info");
                // ArrayList.indexOf accepts null and returns -1, so taking the index before the
                // null check is harmless.
                int i = files.indexOf(file);

                if(file != null)
                {
                    Log.d("MyFilesFragment", "Item index: " + i + ", state: " + file.getDownloadState().name());

                    if(i >= 0)
                    {
                        files.get(i).setDownloadState(file.getDownloadState());
                        files.get(i).setDownloadInfo(file.getDownloadInfo());
                        SelectableFileAdapter.FileItemViewHolder holder = (SelectableFileAdapter.FileItemViewHolder) recyclerView.findViewHolderForAdapterPosition(i);

                        if(holder != null)
                        {
                            // Most branches call notifyItemChanged and then set the holder's views
                            // directly, so the row shows the new state at once.
                            switch(file.getDownloadState())
                            {
                                case CONNECTING:
                                    adapter.notifyItemChanged(i);
                                    // falls through to show the download progress
                                case DOWNLOADING:
                                    holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                                    holder.thumb.setVisibility(App.getInstance().getResources().getBoolean(R.bool.is_tablet) ? View.VISIBLE : View.GONE);
                                    holder.actionButton.setVisibility(View.VISIBLE);
                                    holder.divider.setVisibility(View.VISIBLE);
                                    holder.info2.setVisibility(View.VISIBLE);
                                    holder.percent.setVisibility(View.VISIBLE);
                                    holder.actionButton.setImageResource(R.drawable.pause);

                                    // Without download info only the percent is cleared; info1 and
                                    // info2 keep their earlier text.
                                    if(file.getDownloadInfo() != null)
                                    {
                                        // info1 shows downloaded over total size and info2 the
                                        // speed with a per-second suffix. The percent is the
                                        // integer followed by a percent sign, since "%%" is the
                                        // escape for a literal percent in String.format.
                                        holder.info1.setText(String.format(Locale.getDefault(), "%s / %s", FormatUtils.formatSize(file.getDownloadInfo().getDownloaded(), false),
                                                FormatUtils.formatSize(file.getDownloadInfo().getTotal(), false)));
                                        holder.info2.setText(String.format(Locale.getDefault(), "%s/s", FormatUtils.formatSize(file.getDownloadInfo().getSpeed(), false)));
                                        holder.percent.setText(String.format(Locale.getDefault(), "%d %%", file.getDownloadInfo().getPercent()));
                                    }
                                    else
                                    {
                                        holder.percent.setText("");
                                    }
                                    break;
                                case ADDED_TO_QUEUE:
                                    adapter.notifyItemChanged(i);
                                    holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                                    holder.thumb.setVisibility(View.VISIBLE);
                                    holder.actionButton.setVisibility(View.GONE);
                                    holder.divider.setVisibility(View.GONE);
                                    holder.info2.setVisibility(View.GONE);
                                    holder.percent.setVisibility(View.GONE);
                                    holder.info1.setText(R.string.in_queue);
                                    break;
                                case PAUSED:
                                    adapter.notifyItemChanged(i);

                                    holder.rootView.setBackgroundColor(App.getInstance().getResources().getColor(R.color.gray_light));
                                    holder.thumb.setVisibility(App.getInstance().getResources().getBoolean(R.bool.is_tablet) ? View.VISIBLE : View.GONE);
                                    holder.actionButton.setVisibility(View.VISIBLE);
                                    holder.divider.setVisibility(View.GONE);
                                    holder.info2.setVisibility(View.GONE);
                                    holder.percent.setVisibility(View.VISIBLE);
                                    holder.actionButton.setImageResource(R.drawable.play);
                                    holder.info1.setText(App.getInstance().getString(R.string.paused).toUpperCase(Locale.getDefault()));

                                    // A paused row takes its progress from DownloadManager, looked
                                    // up by URL, not from the broadcast; when no task is found,
                                    // the percent keeps its previous text.
                                    DownloadInfo task = DownloadManager.getInstance().getDownloadProgress(file.getDownloadUrl());
                                    if(task != null)
                                    {
                                        holder.percent.setText(String.format(Locale.getDefault(), "%d %%", task.getProgress()));
                                    }
                                    break;
                                case DOWNLOAD_FAILED:
                                    adapter.notifyItemChanged(i);
                                    holder.rootView.setBackgroundColor(App.getInstance().getResources().getColor(R.color.error));
                                    holder.thumb.setVisibility(App.getInstance().getResources().getBoolean(R.bool.is_tablet) ? View.VISIBLE : View.GONE);

                                    holder.actionButton.setVisibility(View.VISIBLE);
                                    holder.divider.setVisibility(View.GONE);
                                    holder.info2.setVisibility(View.GONE);
                                    holder.percent.setVisibility(View.GONE);
                                    holder.actionButton.setImageResource(R.drawable.retry);
                                    break;
                                case CANCELED:
                                    // A cancelled or finished download leaves the in-progress
                                    // list, so the list is reloaded from the store and the row is
                                    // removed at the index it had in the old list.
                                    reloadFiles();
                                    adapter.setFiles(files);
                                    adapter.notifyItemRemoved(i);
                                    break;

                                case DOWNLOADED:
                                    reloadFiles();
                                    adapter.setFiles(files);
                                    adapter.notifyItemRemoved(i);
                                    Snackbar.make(recyclerView, getString(R.string.file_downloaded), Snackbar.LENGTH_SHORT).show();
                                    break;
                                // Any other state restores the normal file row: a preview button,
                                // the size parsed from the size amount and the upload date in the
                                // default date format.
                                default:
                                    adapter.notifyItemChanged(i);
                                    holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                                    holder.thumb.setVisibility(View.VISIBLE);
                                    holder.actionButton.setVisibility(View.VISIBLE);
                                    holder.divider.setVisibility(View.VISIBLE);
                                    holder.info2.setVisibility(View.VISIBLE);
                                    holder.percent.setVisibility(View.GONE);
                                    holder.actionButton.setImageResource(R.drawable.preview);
                                    holder.info1.setText(FormatUtils.formatSize(Long.valueOf(file.getFileSize().getAmount()), false));
                                    holder.info2.setText(DateFormat.getDateInstance().format(file.getUploadedDate()));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored by name in the fragment arguments; it picks the store query, the delete behaviour and
     * the texts on screen.
     */
    public enum ListType
    {
        FAVORITES,
        DOWNLOADS,
        DOWNLOADING
    }
}
