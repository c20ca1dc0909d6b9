/*
 * Lists FileInfo entries with their download status and keeps a set of selected positions for a
 * selection mode. onBindViewHolder first resets the parts of a row that differ between states,
 * then switches on the file's download state to choose the background, which views are visible and
 * what text they show. After that, selection mode decides between a checkbox and a remove button.
 * The row's click, long-click, remove and action handlers are wired once per holder. Each reports
 * the holder's current adapter position and the file at that position to OnFileActionListener.
 * Selection is stored by position, not by file, and toggleSelected, clearSelection and
 * setSelectionMode each notify so checkboxes are redrawn.
 */
package cz.dorlevik.fastshare.ui.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.DownloadManager;
import com.squareup.picasso.Picasso;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.storage.FormatUtils;
import cz.dorlevik.fastshare.models.FileInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SelectableFileAdapter extends RecyclerView.Adapter<SelectableFileAdapter.FileItemViewHolder> {

    private final OnFileActionListener listener;
    /**
     * Positions into files, not file identities. Nothing in this class adjusts or clears them when
     * setFiles replaces the list.
     */
    private Set<Integer> selectedPositions;
    /**
     * False until setSelectionMode is called. While true, rows show a checkbox instead of the
     * remove button.
     */
    private boolean selectionMode;

    /**
     * Kept by reference, not copied, so the caller's list and this adapter share the same list.
     */
    private ArrayList<FileInfo> files;

    public SelectableFileAdapter(ArrayList<FileInfo> files, OnFileActionListener listener) {

        this.files = files;
        this.listener = listener;


        selectedPositions = new HashSet<>();

    }

    @Override
    public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        return new FileItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FileItemViewHolder holder, final int position) {

        // The state switch reads this field. The click handlers instead look up files at click
        // time by adapter position.
        holder.fileInfo = files.get(position);
        holder.title.setText(files.get(position).getFileName());
        // Both colors are reset on every bind because DOWNLOAD_FAILED turns them white, and a
        // recycled holder would otherwise keep white text on a normal row.
        holder.info1.setTextColor(App.getInstance().getResources().getColor(R.color.text_gray));
        holder.title.setTextColor(App.getInstance().getResources().getColor(R.color.text_black));

        // Hidden by default before the switch. Only DOWNLOAD_FAILED shows the status icon again,
        // and no branch below shows the progress bar.
        holder.progressBar.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);
        // On phones, queued, active, paused and failed rows hide the thumbnail; the default branch
        // shows it on every device.
        boolean tablet = App.getInstance().getResources().getBoolean(R.bool.is_tablet);
        // Loaded before the switch, even for rows whose thumbnail the switch then hides.
        loadThumbnail(holder.thumb, holder.fileInfo.getThumbnail());


        // Every branch sets the background and the visibility of thumb, actionButton, divider,
        // info2 and percent, so nothing carries over from a recycled holder's earlier state.
        switch (holder.fileInfo.getDownloadState()) {
            case ADDED_TO_QUEUE:

                holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                holder.thumb.setVisibility(
                        !tablet ?
                                View.GONE
                                : View.VISIBLE
                );
                holder.actionButton.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);

                holder.info2.setVisibility(View.GONE);

                holder.percent.setVisibility(View.GONE);
                // Queued rows show only the title and the "in queue" text.
                holder.info1.setText(R.string.in_queue);


                break;
            case CONNECTING:
            case DOWNLOADING:


                holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                holder.thumb.setVisibility(
                        !tablet ?
                                View.GONE
                                : View.VISIBLE
                );
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.info2.setVisibility(View.VISIBLE);
                holder.percent.setVisibility(View.VISIBLE);

                holder.actionButton.setImageResource(R.drawable.pause);
                // With live download data, info1 shows downloaded over total, info2 the speed and
                // percent the progress, for example "42 %". Without it, the row falls back to the
                // file size and upload date, like the default branch.
                if (holder.fileInfo.getDownloadInfo() != null) {
                    holder.info1.setText(
                            String.format(Locale.getDefault(),
                                    "%s / %s",
                                    FormatUtils.formatSize(holder.fileInfo.getDownloadInfo().getDownloaded(), false),
                                    FormatUtils.formatSize(holder.fileInfo.getDownloadInfo().getTotal(), false)
                            ));
                    holder.info2.setText(
                            String.format(Locale.getDefault(),
                                    "%s/s",
                                    FormatUtils.formatSize(holder.fileInfo.getDownloadInfo().getSpeed(), false)
                            ));


                    holder.percent.setText(
                            String.format(Locale.getDefault(),
                                    "%d %%",
                                    holder.fileInfo.getDownloadInfo().getPercent()
                            ));


                } else {
                    // The size amount is a string parsed to long; non-numeric text throws
                    // NumberFormatException.
                    holder.info1.setText(FormatUtils.formatSize(Long.valueOf(files.get(position).getFileSize().getAmount()), false));
                    holder.info2.setText(DateFormat.getDateInstance().format(files.get(position).getUploadedDate()));
                    holder.percent.setText("");
                }

                break;
            case PAUSED:

                holder.rootView.setBackgroundColor(App.getInstance().getResources().getColor(R.color.gray_light));
                holder.thumb.setVisibility(
                        !tablet ?
                                View.GONE
                                : View.VISIBLE
                );
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);

                holder.info2.setVisibility(View.GONE);
                holder.percent.setVisibility(View.VISIBLE);


                holder.actionButton.setImageResource(R.drawable.play);

                holder.info1.setText(App.getInstance().getString(R.string.paused).toUpperCase(Locale.getDefault()));

                // Paused rows look up progress in DownloadManager by download URL rather than
                // using the file's own DownloadInfo. With no record, the percent text is blank.
                DownloadInfo downloadInfo = DownloadManager.getInstance().getDownloadProgress(holder.fileInfo.getDownloadUrl());
                if (downloadInfo != null) {
                    holder.percent.setText(
                            String.format(Locale.getDefault(), "%d %%", downloadInfo.getProgress())

                    );
                } else {
                    holder.percent.setText("");
                }


                break;
            case DOWNLOAD_FAILED:

                holder.rootView.setBackgroundColor(App.getInstance().getResources().getColor(R.color.error));
                holder.thumb.setVisibility(
                        !tablet ?
                                View.GONE
                                : View.VISIBLE
                );
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.icon_error);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);

                holder.info2.setVisibility(View.GONE);
                holder.percent.setVisibility(View.GONE);
                // White text on the error background. The top of onBindViewHolder restores the
                // normal colors on the next bind.
                holder.info1.setTextColor(App.getInstance().getResources().getColor(R.color.white));
                holder.title.setTextColor(App.getInstance().getResources().getColor(R.color.white));

                holder.info1.setText(App.getInstance().getString(R.string.download_failed).toUpperCase(Locale.getDefault()));
                // The retry icon still reports through onItemDownload when tapped.
                holder.actionButton.setImageResource(R.drawable.retry);

                break;
            // Covers NONE and every state not named above. The action button shows the preview
            // icon for any of these except NONE, where it is hidden.
            default:
                holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                holder.thumb.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.info2.setVisibility(View.VISIBLE);
                holder.percent.setVisibility(View.GONE);


                if (holder.fileInfo.getDownloadState() != FileInfo.DownloadState.NONE) {
                    holder.actionButton.setImageResource(R.drawable.preview);
                    holder.actionButton.setVisibility(View.VISIBLE);
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                }

                holder.info1.setText(FormatUtils.formatSize(Long.valueOf(files.get(position).getFileSize().getAmount()), false));
                holder.info2.setText(DateFormat.getDateInstance().format(files.get(position).getUploadedDate()));
                break;
        }


        // The checked state comes from selectedPositions on each bind, so a recycled checkbox
        // shows the state of its current position.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.GONE);
            holder.checkBox.setChecked(selectedPositions.contains(position));
            Log.d("MyFilesAdapter", "Checkbox " + position + ": " + (!selectedPositions.contains(position) ? "un" : "") + "checked");
        } else {
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }


    }

    /**
     * A null or empty URL shows no_thumbnail directly, without a Picasso request; a request still
     * pending for the recycled view is cancelled.
     */
    private void loadThumbnail(ImageView thumbnail, String url) {
        if (url == null || url.isEmpty()) {
            Picasso.with(thumbnail.getContext()).cancelRequest(thumbnail);
            thumbnail.setImageResource(R.drawable.no_thumbnail);
        } else {
            // Picasso shows the thumbnail drawable while loading and no_thumbnail if the load
            // fails.
            Picasso.with(thumbnail.getContext())
                    .load(url)
                    .error(R.drawable.no_thumbnail)
                    .placeholder(R.drawable.thumbnail)
                    .into(thumbnail);
        }

    }

    /**
     * Set only has remove(Object), so the int is boxed and the value itself is removed, not an
     * element at an index.
     */
    public void toggleSelected(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        Log.d("MyFilesAdapter", "toggleSelected: " + position);

        // Only this row is rebound, which is enough to redraw its checkbox.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        // A full refresh, since any row may have been checked.
        notifyDataSetChanged();
    }


    /**
     * Returns the live set, not a copy; changes made through it bypass the notify calls here.
     */
    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }


    /**
     * Sends no notify, so the caller must refresh the view after replacing the list. The selected
     * positions are kept and then refer to the new list.
     */
    public void setFiles(ArrayList<FileInfo> files) {
        this.files = files;
    }


    /**
     * Each callback receives the adapter position at the moment of the event and the file at that
     * position in the current list.
     */
    public interface OnFileActionListener {
        void onItemClick(int position, FileInfo fileInfo);

        void onItemLongClick(int position, FileInfo fileInfo);

        void onItemRemove(int position, FileInfo fileInfo);

        void onItemDownload(int position, FileInfo fileInfo);
    }

    public class FileItemViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public FileInfo fileInfo;
        public final TextView info1;
        public final TextView info2;
        public final TextView divider;
        public final TextView percent;
        public final TextView title;
        public final ImageView thumb;
        public final ImageView statusIcon;
        public final CheckBox checkBox;
        public final ImageView removeButton;
        public final ImageView actionButton;
        public final View progressBar;


        public FileItemViewHolder(final View view) {
            super(view);
            this.rootView = view;
            this.info1 = (TextView) view.findViewById(R.id.info1);
            this.title = (TextView) view.findViewById(R.id.title);
            this.info2 = (TextView) view.findViewById(R.id.info2);
            this.percent = (TextView) view.findViewById(R.id.percent);
            this.divider = (TextView) view.findViewById(R.id.info_divider);
            this.thumb = (ImageView) view.findViewById(R.id.thumb);
            this.statusIcon = (ImageView) view.findViewById(R.id.icon_status);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            this.removeButton = (ImageView) view.findViewById(R.id.button_remove);
            this.actionButton = (ImageView) view.findViewById(R.id.button_download_action);
            this.progressBar = view.findViewById(R.id.progressBar);


            // Attached once when the holder is created, so the position is resolved at click time.
            // A negative adapter position, such as during a removal or before layout, skips the
            // call.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener && getAdapterPosition() >= 0) {
                        listener.onItemClick(getAdapterPosition(), files.get(getAdapterPosition()));
                    }
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != listener && getAdapterPosition() >= 0) {
                        listener.onItemLongClick(getAdapterPosition(), files.get(getAdapterPosition()));
                    }

                    // Returning true consumes the long press, so a click is not also delivered for
                    // it.
                    return true;
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener && getAdapterPosition() >= 0) {
                        listener.onItemRemove(getAdapterPosition(), files.get(getAdapterPosition()));
                    }
                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener  && getAdapterPosition() >= 0) {
                        listener.onItemDownload(getAdapterPosition(), files.get(getAdapterPosition()));
                    }
                }
            });


        }


        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }

    /**
     * Every row switches between checkbox and remove button, so all rows are rebound. The
     * selection set itself is not cleared here.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();

    }
}
