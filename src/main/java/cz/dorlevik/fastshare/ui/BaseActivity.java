/*
 * Shared base for the app's activities. It applies the stored default locale on creation and
 * tracks whether the activity sits between onResume and onPause. It also offers helpers that swap
 * fragments into a container, show alert dialogs, and hand URLs or downloaded files to other apps
 * through ACTION_VIEW intents. The no-credit dialog builds its purchase link from the current
 * user's hash and the device language, then passes it to openUrl.
 */
package cz.dorlevik.fastshare.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.storage.LocaleHelper;
import cz.dorlevik.fastshare.storage.StorageUtils;

import java.io.File;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Starts true, so the activity counts as paused until its first onResume; onResume and onPause
     * then keep it in step with the lifecycle.
     */
    private boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the locale is in place before subclasses such as
        // MainActivity set their content view.
        LocaleHelper.applyDefaultLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Replaces the container's content without a back stack entry, so pressing back does not
     * return to the previous fragment.
     */
    public void showFragment(Fragment newFragment, int containerId) {
        showFragmentWithBackStack(newFragment, containerId, false);
    }

    public void showFragmentWithBackStack(Fragment newFragment, int containerId, boolean addToBackstack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // replace removes every fragment currently added to containerId before adding newFragment.
        ft.replace(containerId, newFragment);

        if (addToBackstack) {
            // The back stack entry is named after the fragment's class, so entries for fragments
            // of the same class share a name.
            ft.addToBackStack(newFragment.getClass().getName());
        }

        // commit throws IllegalStateException once the activity's state has been saved; the error
        // is only logged, and the fragment is not shown.
        try {
            ft.commit();
        } catch (IllegalStateException ex) {
            Log.e("BaseActivity", ex.getMessage(), ex);
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    public void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(BaseActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    public void showNoCreditDialog() {
        new AlertDialog.Builder(BaseActivity.this)
                .setTitle(R.string.warning)
                .setMessage(R.string.no_credit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.buy_credit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The link carries the logged-in user's hash and the device's language
                        // code, such as "cs" or "en", as query parameters.
                        openUrl(String.format(
                                Locale.getDefault(), "http://fastshare.cz/api/l.php?h=%s&lang=%s",
                                UserManager.getInstance().getUser().getHash(),
                                Locale.getDefault().getLanguage()));
                    }
                })
                .create()
                .show();
    }

    /**
     * Lets the system pick an app for the Uri's scheme, for example a browser for http links.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void openFile(FileInfo fileInfo) {
        // A FileInfo without a local path is ignored with no feedback to the user.
        if (fileInfo.getLocalPath() != null) {
            File file = new File(fileInfo.getLocalPath());

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String fileExtension = StorageUtils.getFileExtension(file.getAbsolutePath());
            // A known extension maps to its standard type (for example "pdf" to application/pdf);
            // an unknown one yields null, which is handled below.
            String mimeType = mime.getMimeTypeFromExtension(fileExtension);
            // Unknown extension: fall back to a wildcard type with the extension as subtype
            if (mimeType == null) {
                mimeType = String.format(Locale.getDefault(),
                        "*/%s",
                        StorageUtils.getFileExtension(file.getAbsolutePath()));
            }
            // The authority string must match a FileProvider declared for the app, and the file
            // must lie under a path that provider exposes; otherwise getUriForFile throws
            // IllegalArgumentException.
            intent.setDataAndType(
                    FileProvider.getUriForFile(this, "cz.dorlevik.fastshare.provider", file),
                    mimeType);
            // The viewer is started in its own task and is allowed to read the Uri.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The message includes the extension, so the user sees which file type had no
                // viewer.
                Toast.makeText(
                        BaseActivity.this,
                        getString(R.string.error_no_handler_for_ext_type,
                                fileExtension),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
