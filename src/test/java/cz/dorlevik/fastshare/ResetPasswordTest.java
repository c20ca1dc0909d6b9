/*
 * Checks the forgot-password path of LoginActivity: the forgot button hides the password field, an
 * email is typed and the sign-in button sends the reset request, then the first dialog's message
 * is read. A known address shows check_email and turns the form back to login mode, with the
 * password shown, the email hidden and the button labelled action_login. An unknown address shows
 * email_not_found and keeps the email field visible. The activity is a field, so each test starts
 * on a fresh login screen.
 */
package cz.dorlevik.fastshare;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dorlevik.fastshare.ui.LoginActivity;

import static cz.dorlevik.fastshare.SignInTest.dialogMessage;
import static cz.dorlevik.fastshare.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    private void requestReset(String email) {
        activity.findViewById(R.id.button_forgot_password).performClick();
        // Reset mode is confirmed before typing, so a later visible password field can only come
        // from the reset finishing.
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());
        type(activity, R.id.email, email);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void sentEmailShowsCheckEmailAndReturnsToLogin() {
        requestReset("demo@example.com");
        // dialogMessage(1) waits for the first dialog shown in this test, since the reply arrives
        // asynchronously.
        assertEquals(activity.getString(R.string.check_email), dialogMessage(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        assertEquals(activity.getString(R.string.action_login),
                ((TextView) activity.findViewById(R.id.email_sign_in_button)).getText().toString());
    }

    @Test
    public void unknownEmailIsShown() {
        requestReset("nobody@example.com");
        assertEquals(activity.getString(R.string.email_not_found), dialogMessage(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
    }
}
