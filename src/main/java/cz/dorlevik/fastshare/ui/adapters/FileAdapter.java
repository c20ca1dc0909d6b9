/*
 * Shows a growing list of FileInfo items in a RecyclerView, where one null entry stands for a
 * loading footer at the end. The constructor copies the given files into the adapter's own list.
 * addItems appends a page and announces the inserted range, and addLoadingFooter and
 * removeLoadingFooter add or drop the null marker. getItemViewType maps null to type 2 and files
 * to type 1; onCreateViewHolder inflates the footer or square file layout by that type, and
 * onBindViewHolder fills only file rows and forwards clicks to the listener. Because addItems
 * appends after whatever is last, a footer still present when it is called ends up between the old
 * and new files.
 */
package cz.dorlevik.fastshare.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.storage.FormatUtils;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.ui.fragments.TrendingsFragment;
import cz.dorlevik.fastshare.ui.views.FileExtensionImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    /**
     * The adapter's own list. It holds at most one null, the footer marker, because both footer
     * methods check contains(null) first.
     */
    private final List<FileInfo> items = new ArrayList<>();
    /**
     * May be null; the click handler checks it before each call.
     */
    private final TrendingsFragment.FileClickListener listener;

    /**
     * addAll copies the element references into the adapter's list, so later changes to the
     * caller's list do not reach the adapter.
     */
    public FileAdapter(List<FileInfo> items, TrendingsFragment.FileClickListener listener) {
        this.items.addAll(items);
        this.listener = listener;
    }


    public void addItems(List<FileInfo> newItems) {
        // Read before addAll, since afterwards the count would include the new items. With 20
        // items and 10 new ones, positions 20 to 29 are announced as inserted.
        int lastItemPosition = getItemCount();
        int newItemsSize = newItems.size();

        this.items.addAll(newItems);
        notifyItemRangeInserted(lastItemPosition, newItemsSize);
    }


    public void addLoadingFooter() {
        // A second call while a footer exists does nothing, so only one footer is ever shown.
        if (!items.contains(null)) {
            items.add(null);
            // The footer was just appended, so it sits at the last position.
            notifyItemInserted(getItemCount() - 1);
        }
    }


    public void removeLoadingFooter() {
        if (items.contains(null)) {
            // indexOf returns the first null. Since only one null is kept, that is the footer
            // wherever it sits.
            int footerPosition = items.indexOf(null);
            items.remove(footerPosition);
            notifyItemRemoved(footerPosition);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // An out-of-range position is logged and reported as a file row rather than letting
        // items.get throw.
        if (position >= items.size()) {
            Log.w("FilesAdapter", String.format(Locale.getDefault(), "Invalid index %d, size is %d", position, items.size()));
            return 1;
        }

        if (items.get(position) == null) {
            return 2;// progress
        } else {
            return 1;// file
        }
    }


    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 2 gets the footer layout; every other type gets the file layout.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_footer_loader, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file_square, parent, false);

        }
        return new FileViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        // Footer rows bind nothing and show the layout as inflated.
        if (getItemViewType(position) == 2) {
            //progressbar footer
        } else { // File

            // The click listener reads holder.fileInfo when clicked, so a recycled holder reports
            // the file it was last bound to.
            holder.fileInfo = items.get(position);

            holder.titleText.setText(items.get(position).getFileName());
            if (holder.fileInfo.getThumbnail() == null || holder.fileInfo.getThumbnail().isEmpty()) {
                // The extension is the text after the last dot, lowercased: "Movie.MKV" gives
                // "mkv". A name with no dot yields the whole name.
                String nameParts[] = holder.fileInfo.getFileName().split("\\.");
                String extension = nameParts[nameParts.length - 1].toLowerCase();
                // A load still pending for the holder's previous file must not land on this row.
                Picasso.with(App.getInstance().getApplicationContext()).cancelRequest(holder.thumb);
                holder.thumb.setImageResource(R.drawable.no_thumbnail);
                holder.thumb.setText(extension);

            } else {
                Picasso.with(App.getInstance().getApplicationContext())
                        .load(holder.fileInfo.getThumbnail())
                        .error(R.drawable.no_thumbnail)
                        .placeholder(R.drawable.thumbnail)
                        .into(holder.thumb);
                // Clears any extension text left from an earlier file without a thumbnail that
                // this recycled view showed.
                holder.thumb.setText(null);
            }


            // The size amount is a string parsed to long; non-numeric text throws
            // NumberFormatException.
            holder.sizeText.setText(FormatUtils.formatSize(Long.valueOf(holder.fileInfo.getFileSize().getAmount()), false));
            if (!TextUtils.isEmpty(holder.fileInfo.getDuration().getAmount())){
                // The duration amount is multiplied by 1000 before formatting, so "90" is passed
                // as 90000. An empty amount writes an empty string, clearing text from the row's
                // previous file.
                holder.lengthText.setText(FormatUtils.formatDuration(Integer.valueOf(holder.fileInfo.getDuration().getAmount()) * 1000));
            }else{
                holder.lengthText.setText("");
            }





            // A new listener is set on each bind and replaces the previous one on this view.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onFileClick(holder.fileInfo, holder);
                    }
                }
            });


        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Used for both footer and file rows; its fields are read only when binding file rows.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {

        public FileInfo fileInfo;
        public final View rootView;
        public final TextView sizeText;
        public final TextView lengthText;
        public final TextView titleText;
        public final View divider;
        public final FileExtensionImageView thumb;

        public FileViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.sizeText = ((TextView) view.findViewById(R.id.size));
            this.lengthText = ((TextView) view.findViewById(R.id.length));
            this.titleText = ((TextView) view.findViewById(R.id.title));
            this.divider = view.findViewById(R.id.info_divider);
            this.thumb = (FileExtensionImageView) view.findViewById(R.id.thumb);
        }


        @Override
        public String toString() {
            // Adds the shown title to the default text, which helps tell holders apart in logs.
            return super.toString() + " '" + titleText.getText() + "'";
        }
    }

}
