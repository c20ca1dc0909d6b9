/*
 * Checks sign-in through LoginActivity and holds helpers that the sign-up and reset tests import:
 * type fills a field, nextScreen waits for the next started activity and dialogMessage waits for
 * the n-th shown dialog. submit builds a fresh login screen, fills username and password and
 * presses the sign-in button. The success test also hangs a java.util.logging handler on OkHttp's
 * logger to catch request logs, and registers a Witness with UserManager to see the signed-in
 * state at the moment listeners are told. The failure test expects the server's error dialog and
 * no next screen.
 */
package cz.dorlevik.fastshare;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.account.task.LoginCallback;

import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.ui.LoginActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Casts to EditText, so id must name an EditText in the activity's layout.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the looper until the activity starts another one, and returns its class name. */
    static String nextScreen(Activity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        Host.waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs the looper until the n-th dialog of the test shows, and returns its message. */
    static String dialogMessage(int n) {
        // n counts from 1 over every dialog shown in the test, so a second error on the same
        // screen is read with n = 2.
        Host.waitFor(() -> ShadowDialog.getShownDialogs().size() >= n);
        Dialog dialog = ShadowDialog.getShownDialogs().get(n - 1);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A login listener that records whether the account was signed in when it heard. */
    static class Witness implements LoginCallback {
        /**
         * Boxed so it stays null if onLoggedIn never ran; assertTrue on null then throws and fails
         * the test.
         */
        Boolean signedIn;

        Witness() {
            // Registers itself on construction, so a witness has to be created before the login is
            // submitted.
            UserManager.getInstance().addLoginListener(this);
        }

        public void onLoggedIn() {
            // Both the flag and the user are checked at the moment of the call, so a listener
            // reading the user in onLoggedIn finds it set.
            signedIn = UserManager.getInstance().isLoggedIn() && UserManager.getInstance().getUser() != null;
        }

        public void onStarted(String taskId) {
        }

        public void onFailure(String taskId, AppException exception) {
        }

        public void onComplete(String taskId) {
        }
    }

    private static LoginActivity submit(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.username, username);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void signsInAndOpensMain() {
        List<String> httpLog = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                httpLog.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Collects every message logged under OkHttpClient's class name while the request runs;
        // the handler is removed once the next screen shows, so later logging doesn't reach this
        // list.
        Logger.getLogger(okhttp3.OkHttpClient.class.getName()).addHandler(handler);
        Witness witness = new Witness();
        LoginActivity activity = submit("demo", "demo123");
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        Logger.getLogger(okhttp3.OkHttpClient.class.getName()).removeHandler(handler);
        assertTrue(witness.signedIn);
        // The password must not appear in any captured line; the list's text doubles as the
        // failure message.
        assertFalse(httpLog.toString(), httpLog.toString().contains("demo123"));
        // The crash reports know the account.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.msg.equals("demo@example.com")));
        // The login screen finishes itself after opening the main screen.
        assertTrue(activity.isFinishing());
        assertTrue(App.getInstance().getPreferences().getBoolean("logged_in", false));
        // A signed-in account is kept both as the logged_in preference and as a "user" file in the
        // app's files folder.
        assertTrue(new File(activity.getFilesDir(), "user").exists());
        assertEquals("demo@example.com", UserManager.getInstance().getUser().getEmail());
    }

    @Test
    public void wrongPasswordShowsServerError() {
        LoginActivity activity = submit("demo", "wrong123");
        assertEquals(activity.getString(R.string.error_invalid_login), dialogMessage(1));
        // The button is enabled again after the failure, so the form can be sent again.
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
