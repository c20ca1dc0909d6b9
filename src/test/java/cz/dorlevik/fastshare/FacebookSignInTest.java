/*
 * Checks, under Robolectric, that a Facebook sign-in from the login screen opens the main screen
 * and leaves the user signed in. The test plants an account in LoginManager, taps the Facebook
 * button, then checks the next screen, the witness, UserManager's user and the stored logged_in
 * preference; the @After method clears the planted account for the next test.
 */
package cz.dorlevik.fastshare;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.ui.LoginActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static cz.dorlevik.fastshare.SignInTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @After
    public void forgetFacebookAccount() {
        LoginManager.clearAccount();
    }

    @Test
    public void facebookAccountSignsInAndOpensMain() {
        // A nanosecond timestamp gives each run its own uid, so the e-mail expected at the end
        // differs from one stored by an earlier run.
        String uid = String.valueOf(System.nanoTime());
        LoginManager.setAccount(uid, "Fb Tester", "fb" + uid + "@example.com");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Created before the click, so it is there to record the sign-in that the click causes;
        // its signedIn flag is checked below.
        SignInTest.Witness witness = new SignInTest.Witness();
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertTrue(witness.signedIn);
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals("fb" + uid + "@example.com", UserManager.getInstance().getUser().getEmail());
        assertTrue(App.getInstance().getPreferences().getBoolean("logged_in", false));
    }
}
