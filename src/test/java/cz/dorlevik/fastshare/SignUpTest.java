package cz.dorlevik.fastshare;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.ui.LoginActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static cz.dorlevik.fastshare.SignInTest.dialogMessage;
import static cz.dorlevik.fastshare.SignInTest.nextScreen;
import static cz.dorlevik.fastshare.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    private void register(String username, String email) {
        type(activity, R.id.username, username);
        type(activity, R.id.password, "secret1");
        type(activity, R.id.password_repeat, "secret1");
        type(activity, R.id.email, email);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void registersAndOpensMain() {
        // The switch button turns the form to register mode, which the submit button's
        // action_register label shows.
        activity.findViewById(R.id.button_sign_switch).performClick();
        assertEquals(activity.getString(R.string.action_register),
                ((TextView) activity.findViewById(R.id.email_sign_in_button)).getText().toString());
        String name = "new" + System.nanoTime();
        register(name, name + "@example.com");
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals(name + "@example.com", UserManager.getInstance().getUser().getEmail());
        assertTrue(App.getInstance().getPreferences().getBoolean("logged_in", false));
    }

    @Test
    public void takenLoginAndEmailAreShown() {
        activity.findViewById(R.id.button_sign_switch).performClick();
        register("demo", "someone" + System.nanoTime() + "@example.com");
        assertEquals(activity.getString(R.string.error_login_exists), dialogMessage(1));
        // The button is enabled again after the error, so the same screen can send the second
        // attempt.
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        register("new" + System.nanoTime(), "demo@example.com");
        assertEquals(activity.getString(R.string.error_email_exists), dialogMessage(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
