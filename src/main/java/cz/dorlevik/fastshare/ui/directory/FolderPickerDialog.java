/*
 * Lets the user browse folders and choose one as the app's download directory, as a dialog or as
 * an embedded fragment. onCreate picks the start path, either the configured download dir or the
 * path saved in state. onCreateView wires the buttons and the list and opens that path through
 * changeDirectory. changeDirectory rebuilds the shared entries and subDirs, updates the path text,
 * swaps the FileObserver and re-checks Confirm. Observer events call refreshDirectory on the UI
 * thread, and onPause and onResume stop and restart the observer. Confirm stores currentDir
 * through App only when it is readable and writable, and the new-folder dialog creates a subfolder
 * inside currentDir.
 */
package cz.dorlevik.fastshare.ui.directory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.storage.StorageLocations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FolderPickerDialog extends DialogFragment {
    private static final String LOG_TAG = FolderPickerDialog.class.getSimpleName();

    private TextView selectedFolderText;
    private ListView directoryList;
    private Button cancelButton;
    private Button confirmButton;
    private ImageButton createFolderButton;

    private ArrayAdapter<String> adapter;

    /**
     * Set from the input just before createFolder runs; createFolder reads this field instead of
     * taking a parameter.
     */
    private String newFolderName;
    /**
     * Path tried first by onCreateView: the download dir, or the restored path, which is null when
     * no directory was current at save time.
     */
    private String startDirectory;
    /**
     * Backing list of the adapter, changed in place and followed by notifyDataSetChanged. Row 0 is
     * always ".." or a blank placeholder, so row p maps to subDirs[p - 1].
     */
    private List<String> entries;
    /**
     * Directories behind rows 1..n. In the storage fallback it can end with null slots that no row
     * points at.
     */
    private File[] subDirs;
    /**
     * Directory last shown and the one Confirm saves; null until the first successful
     * changeDirectory.
     */
    private File currentDir;
    /**
     * Watches currentDir only, and is replaced on every directory change.
     */
    private FileObserver observer;

    private DialogInterface.OnDismissListener dismissListener;

    public static FolderPickerDialog newInstance() {
        return new FolderPickerDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without a current directory the key is absent, so onCreate's getString returns null, and
        // onCreateView treats that as empty and falls back to public Downloads.
        if (currentDir != null)
            outState.putString("CURRENT_DIRECTORY", currentDir.getAbsolutePath());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startDirectory = App.getInstance().getDownloadDir().getAbsolutePath();

        // The restored value overrides the download dir even when it is null.
        if (savedInstanceState != null) {
            startDirectory = savedInstanceState.getString("CURRENT_DIRECTORY");
        }

        // In dialog mode it hides the title bar; when embedded it takes part in the host's options
        // menu instead.
        if (getShowsDialog()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        assert getActivity() != null;

        View v = inflater.inflate(R.layout.dialog_directory_chooser, container, false);

        confirmButton = (Button) v.findViewById(R.id.btnConfirm);
        cancelButton = (Button) v.findViewById(R.id.btnCancel);
        createFolderButton = (ImageButton) v.findViewById(R.id.btnCreateFolder);
        selectedFolderText = (TextView) v.findViewById(R.id.txtvSelectedFolder);
        directoryList = (ListView) v.findViewById(R.id.directoryList);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirm does nothing unless the folder can be both read and written, so an
                // unusable folder keeps the dialog open.
                if (isWritableDirectory(currentDir)) {
                    if (currentDir != null) {
                        App.getInstance().setDownloadDir(currentDir);
                    }
                    FolderPickerDialog.this.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderPickerDialog.this.dismiss();

            }
        });

        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                logDebug("Selected index: %d", position);

                // Navigate to the parent or into a sub-directory

                if (position == 0 && entries.get(0).equals("..")) {
                    // clicked on ".." entry

                    File parentDir = currentDir.getParentFile();
                    // A root has no parent; the click then falls through to the subDirs check,
                    // where position 0 matches nothing.
                    if (parentDir != null) {
                        if (currentDir != null) {

                            Log.d(LOG_TAG, parentDir.getAbsolutePath());

                            changeDirectory(parentDir);
                        }
                        return;
                    }


                }

                // Rows after the first map onto subDirs offset by the row-0 entry; for example,
                // row 3 opens subDirs[2]. The bounds check ignores row 0 and any row past the
                // array.
                if (subDirs != null && position > 0 && position <= subDirs.length) {
                    changeDirectory(subDirs[position - 1]);
                }
            }
        });

        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFolderDialog();
            }
        });

        // Don't show the "new folder" button if we're not in dialog mode
        if (!getShowsDialog())
            createFolderButton.setVisibility(View.GONE);

        // Runs after createFolderButton is looked up, since it may swap that button's image.
        updateCreateIcon();

        // The adapter wraps this very list, so changeDirectory must edit it in place rather than
        // assign a new list.
        entries = new ArrayList<>();
        adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, entries);
        directoryList.setAdapter(adapter);

        // The saved or configured folder is used only if it is readable and writable; otherwise
        // the shared public Downloads folder opens. For example, a saved path that was deleted
        // fails isDirectory and lands in Downloads.
        changeDirectory((!TextUtils.isEmpty(startDirectory) && isWritableDirectory(new File(startDirectory))) ? new File(startDirectory)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

        return v;
    }

    /**
     * Switches to the light create-folder icon on dark themes, judged from the theme's
     * colorBackground.
     */
    private void updateCreateIcon() {

        final Resources.Theme theme = getActivity().getTheme();

        if (theme != null) {
            final TypedArray a = theme.obtainStyledAttributes(new int[]{
                    android.R.attr.colorBackground,
            });

            // 0xffffff (transparent white) marks "attribute not resolved"; an opaque white theme
            // gives 0xFFFFFFFF, which differs and is still measured.
            int backgroundColor = 0xffffff;

            if (a != null) {
                backgroundColor = a.getColor(0, 0xffffff);
                a.recycle();
            }
            // color is usually 0xFFFFFFFF when it`s white and 0xFF000000 when it`s black
            if (backgroundColor != 0xffffff) {
                // Weighted luminance on 0..255: black gives 0 and switches to the light icon, and
                // white gives 0.21*255 + 0.72*255 + 0.07*255 = 255, keeping the default icon.
                double luminance = 0.21 * Color.red(backgroundColor) + 0.72 * Color.green(backgroundColor) + 0.07 * Color.blue(backgroundColor);
                if (luminance < 128.0) {
                    createFolderButton.setImageResource(R.drawable.ic_action_create_light);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // File events are not watched while the fragment is paused; onResume restarts the same
        // observer.
        if (observer != null)
            observer.stopWatching();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (observer != null)
            observer.startWatching();
    }

    /**
     * Asks for a name in an AlertDialog; on confirm it creates the folder inside currentDir and
     * toasts the outcome.
     */
    private void showNewFolderDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_new_folder, null);
        final TextView msgText = (TextView) v.findViewById(R.id.msgText);
        final EditText editText = (EditText) v.findViewById(R.id.editText);

        // Shows the name in the input, empty at first; the text watcher rewrites it on every edit.
        msgText.setText(getString(R.string.create_folder_msg, editText.getText().toString()));

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_folder)
                .setView(v)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                                newFolderName = editText.getText().toString();
                                // createFolder returns a string resource id, which the toast shows
                                // directly.
                                int result = createFolder();
                                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                            }
                        }).show();

        // getButton only yields the buttons after show() has built the dialog, so this styling
        // must follow show().
        final int accentColor = ContextCompat.getColor(getActivity(),
                R.color.colorAccent);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);

        // Confirm starts disabled for the empty input, and the watcher toggles it on each edit, so
        // a blank name cannot be confirmed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                editText.getText().length() != 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        s.length() != 0);
                msgText.setText(getString(R.string.create_folder_msg, s.toString()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setVisibility(View.VISIBLE);

    }

    private static void logDebug(String format, Object... args) {
        Log.d(LOG_TAG, String.format(format, args));
    }

    /**
     * Makes dir current and rebuilds the list. A null dir or a non-directory is only logged and
     * leaves state unchanged. A directory that cannot be listed shows the storage roots instead.
     * Every call ends by re-evaluating Confirm.
     */
    private void changeDirectory(File dir) {
        if (dir == null) {
            logDebug("Could not change folder: dir was null");
        } else if (!dir.isDirectory()) {
            logDebug("Could not change folder: dir is no directory");
        } else {
            final File[] contents = dir.listFiles();
            // listFiles returns null when the directory cannot be read, for example without
            // permission.
            if (contents != null) {
                int numDirectories = 0;
                for (final File f : contents) {
                    if (f.isDirectory()) {
                        ++numDirectories;
                    }
                }

                // Counting first sizes the array; the fill loop below stops as soon as that many
                // are found, or at the end of contents if one was deleted meanwhile.
                subDirs = new File[numDirectories];
                entries.clear();

                // Offer a ".." entry unless this directory has no parent; a placeholder then keeps
                // row p aligned with subDirs[p - 1].
                if (dir.getParentFile() != null) {
                    entries.add("..");
                } else {
                    entries.add(""); // empty parent entry
                }

                for (int i = 0, idx = 0; idx < numDirectories && i < contents.length; ++i) {
                    final File file = contents[i];
                    if (file.isDirectory()) {
                        subDirs[idx] = file;
                        entries.add(file.getName());
                        ++idx;
                    }
                }
                // Cut to the sub-directories found (entries holds them after row 0).
                subDirs = Arrays.copyOf(subDirs, entries.size() - 1);

                // Sort the entries (after row 0) and directories alphabetically
                Arrays.sort(subDirs);
                // Both sorts order by name, because every path shares dir as its prefix, so row p
                // still matches subDirs[p - 1]. subList(1, …) leaves the row-0 entry in place.
                Collections.sort(entries.subList(1, entries.size()));

                currentDir = dir;
                selectedFolderText.setText(dir.getAbsolutePath());

                adapter.notifyDataSetChanged();

                if (observer != null)
                    observer.stopWatching();
                // The old observer is stopped before being replaced, so only the shown directory
                // sends events.
                observer = createObserver(dir.getAbsolutePath());
                observer.startWatching();

                logDebug("Changed directory to %s", dir.getAbsolutePath());
            } else {
                logDebug("Could not change folder: contents of dir were null");

                // empty list! lets show available storages!

                Map<String, File> externalLocations = StorageLocations.getAll();

                // Holds one slot per storage location plus one for internal Downloads. For
                // example, with 2 locations of which 1 is a directory, entries become blank, "SD
                // card", "Internal storage", subDirs[1] is Downloads and slot 2 stays null.
                subDirs = new File[externalLocations.size() + 1];

                entries.clear();
                entries.add(""); // empty parent entry

                int i = 0;

                for (File location : externalLocations.values()) {
                    if (location.isDirectory()) {
                        subDirs[i] = location;
                        entries.add("SD card");
                        i++;
                    }
                }

                subDirs[i] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                entries.add("Internal storage");

                // currentDir still becomes the unlistable dir, so the path text and Confirm's
                // check refer to it, not to the listed storages.
                currentDir = dir;
                selectedFolderText.setText(dir.getAbsolutePath());

                adapter.notifyDataSetChanged();

                if (observer != null)
                    observer.stopWatching();
                observer = createObserver(dir.getAbsolutePath());
                observer.startWatching();

                logDebug("Changed directory to %s", dir.getAbsolutePath());
            }
        }

        updateConfirmButton();
    }

    /**
     * Does nothing before attachment or before a directory is current; invalidateOptionsMenu makes
     * the activity rebuild its menu.
     */
    private void updateConfirmButton() {
        if (getActivity() != null && currentDir != null) {
            confirmButton.setEnabled(isWritableDirectory(currentDir));

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Re-lists currentDir after a file event; changeDirectory also replaces the observer.
     */
    private void refreshDirectory() {
        if (currentDir != null)
            changeDirectory(currentDir);
    }

    /**
     * Reacts only to entries created, deleted or moved in or out of path. FileObserver delivers
     * events on its own thread, so the refresh is posted to the UI thread, and events that arrive
     * while detached are dropped.
     */
    private FileObserver createObserver(String path) {
        return new FileObserver(path, FileObserver.CREATE
                | FileObserver.DELETE | FileObserver.MOVED_FROM
                | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                logDebug("FileObserver received event %d", event);

                final Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDirectory();
                        }
                    });
            }
        };
    }

    /**
     * Returns a string resource id: success, already exists, no write access, or the generic error
     * when the name or directory is null or mkdir fails.
     */
    private int createFolder() {
        int result = R.string.create_folder_error;

        if (newFolderName != null && currentDir != null && currentDir.canWrite()) {
            final File newFolder = new File(currentDir, newFolderName);
            if (newFolder.exists()) {
                result = R.string.create_folder_error_already_exists;
            } else {
                if (newFolder.mkdir()) {
                    result = R.string.create_folder_success;
                }
            }
        } else if (currentDir != null && !currentDir.canWrite()) {
            result = R.string.create_folder_error_no_write_access;
        }

        return result;
    }

    /**
     * Gates both the start folder and Confirm; null gives false.
     */
    private boolean isWritableDirectory(File file) {
        return file != null && file.isDirectory() && file.canRead() && file.canWrite();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
    }

    /**
     * Forwards the dismissal to the listener from setOnDismissListener after the fragment's own
     * handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }
    }
}
