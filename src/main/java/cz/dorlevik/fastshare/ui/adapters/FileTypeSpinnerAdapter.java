/*
 * Spinner adapter for FileType values that shows each entry as 14sp text with the type's icon on
 * its left, padded by 10dp. The drop-down list is built by the same getView, so the open list and
 * the closed spinner look alike.
 */
package cz.dorlevik.fastshare.ui.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorlevik.fastshare.storage.StorageUtils;
import cz.dorlevik.fastshare.models.FileType;

import java.util.List;

public class FileTypeSpinnerAdapter extends ArrayAdapter<FileType> {

    public FileTypeSpinnerAdapter(final Context context, final int resource,
                                  final List<FileType> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(final int position, final View convertView,
                                final ViewGroup parent) {
        return getView(position, convertView, parent);
    }


    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {

        // The cast only holds if the layout passed as resource has a TextView as its root.
        TextView view = (TextView) super.getView(position, convertView,parent);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    int padding = StorageUtils.dpToPx(10, getContext());
            view.setCompoundDrawablePadding(padding);
            // Only the left drawable is set; zeros leave the other sides without icons.
            view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIconResId(), 0, 0, 0);

        return view;
    }
}
