/*
 * Shows the download settings stored in the App singleton and writes each change back as soon as
 * the user makes it. onViewCreated loads the stored values into the views before it attaches the
 * change listeners. The download folder is chosen in a FolderPickerDialog that is created once in
 * onCreate. When that dialog is dismissed, onDismiss re-reads the folder path from App, so the
 * label shows whatever the picker stored.
 */
package cz.dorlevik.fastshare.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.directory.FolderPickerDialog;

import java.util.Locale;

public class UserSettingsFragment extends BaseFragment implements DialogInterface.OnDismissListener {

    private TextView folderName;
    private Spinner downloadsAtOnceSpinner, threadsSpinner;
    private SwitchCompat mobileDataSwitch, showMostDownloadsSwitch;
    /**
     * Created once per fragment instance and shown again on each tap, with this fragment as its
     * dismiss listener.
     */
    private FolderPickerDialog folderPicker;
    private View folderLayout;

    public static UserSettingsFragment newInstance() {
        Bundle args = new Bundle();
        UserSettingsFragment fragment = new UserSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dismiss listener is set at creation time, so every later showing of the dialog
        // reports back to onDismiss.
        folderPicker = FolderPickerDialog.newInstance();
        folderPicker.setOnDismissListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_settings, container, false);

        folderLayout = view.findViewById(R.id.layout_download_folder);
        folderName = (TextView) view.findViewById(R.id.folder_name);
        mobileDataSwitch = (SwitchCompat) view.findViewById(R.id.switch_mobile_data_downloads);
        showMostDownloadsSwitch = (SwitchCompat) view.findViewById(R.id.switch_show_most_downloads);
        downloadsAtOnceSpinner = (Spinner) view.findViewById(R.id.spinner_downloads_at_once);
        threadsSpinner = (Spinner) view.findViewById(R.id.spinner_download_threads);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.menu_settings).toUpperCase(Locale.getDefault()));

        // Fills the label from App rather than from the dialog, so it matches the stored folder.
        folderName.setText(App.getInstance().getDownloadDir().getAbsolutePath());
        String[] slotCounts = getResources().getStringArray(R.array.downloads_counts_values);
        String[] threadCounts = getResources().getStringArray(R.array.downloads_threads_values);

        downloadsAtOnceSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, slotCounts));
        threadsSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, threadCounts));

        // The stored count minus one is used as the spinner position; a stored value of 3 selects
        // the third entry, at index 2.
        downloadsAtOnceSpinner.setSelection(App.getInstance().getDownloadSlots() - 1);
        threadsSpinner.setSelection(App.getInstance().getDownloadThreads() - 1);
        mobileDataSwitch.setChecked(App.getInstance().isMobileDataDownloads());
        showMostDownloadsSwitch.setChecked(App.getInstance().isMostDownloadsVisible());

        downloadsAtOnceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected entry's text is parsed as an integer, so every entry in the values
                // array must be numeric or Integer.valueOf throws.
                App.getInstance().setDownloadSlots(Integer.valueOf(parent.getSelectedItem().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        threadsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                App.getInstance().setDownloadThreads(Integer.valueOf(parent.getSelectedItem().toString()));
                // The downloader is rebuilt after the new thread count is stored, so it is created
                // with the updated value.
                App.getInstance().initDownloader();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null tag, the dialog is shown without a name to find it by in the
                // fragment manager.
                folderPicker.show(getFragmentManager(), null);
            }
        });
        mobileDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.getInstance().setMobileDataDownloads(isChecked);
            }
        });
        showMostDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The activity is cast to MainActivity, so this fragment works only when it is
                // hosted there; the activity then refreshes the trending section from the new
                // setting.
                App.getInstance().setMostDownloadsVisible(isChecked);
                ((MainActivity) getActivity()).updateTrendingVisibility();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs whether or not a folder was picked, so it also refreshes the label after a
        // cancelled dialog.
        folderName.setText(App.getInstance().getDownloadDir().getAbsolutePath());
    }
}
