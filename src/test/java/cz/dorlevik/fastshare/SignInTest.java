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

import java.io.File;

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
        Host.waitFor(() -> ShadowDialog.getShownDialogs().size() >= n);
        Dialog dialog = ShadowDialog.getShownDialogs().get(n - 1);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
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
        LoginActivity activity = submit("demo", "demo123");
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
        assertTrue(App.getInstance().getPreferences().getBoolean("logged_in", false));
        assertTrue(new File(activity.getFilesDir(), "user").exists());
        assertEquals("demo@example.com", UserManager.getInstance().getUser().getEmail());
    }

    @Test
    public void wrongPasswordShowsServerError() {
        LoginActivity activity = submit("demo", "wrong123");
        assertEquals(activity.getString(R.string.error_invalid_login), dialogMessage(1));
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
