/*
 * Each test switches the login screen into its mode where needed, types into the fields through
 * SignInTest.type and submits. It then checks that the button stays enabled and which fields show
 * which error text. The last test calls ModelCallback.onResponse directly with a built Retrofit
 * error response and records the message passed to onError.
 */
package cz.dorlevik.fastshare;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dorlevik.fastshare.api.callback.ModelCallback;
import cz.dorlevik.fastshare.api.dto.response.PlainResponse;
import cz.dorlevik.fastshare.api.exception.ApiCallException;
import cz.dorlevik.fastshare.ui.LoginActivity;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static cz.dorlevik.fastshare.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Field checks of the login screen's three modes, and how an unreadable server error is reported. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /**
     * JUnit creates a new instance of the class for each test method, so each test gets a fresh
     * activity.
     */
    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * Returns the field's error as a String, or null when the field shows none.
     */
    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Submits; a sent request would disable the button until its answer. */
    private void submitIsRefused() {
        View submit = activity.findViewById(R.id.email_sign_in_button);
        submit.performClick();
        assertTrue(submit.isEnabled());
    }

    @Test
    public void loginNeedsUsernameAndPasswordOfFiveCharacters() {
        // The username is left empty and the password has four characters, so both fields must
        // show an error.
        type(activity, R.id.password, "1234");
        submitIsRefused();
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.username));
        assertEquals(activity.getString(R.string.error_invalid_password), error(R.id.password));
    }

    @Test
    public void signUpNeedsMatchingPasswordsAndValidEmail() {
        // Switches the screen to sign-up, whose repeat-password and e-mail fields are checked
        // below.
        activity.findViewById(R.id.button_sign_switch).performClick();
        type(activity, R.id.username, "newuser");
        type(activity, R.id.password, "secret1");
        type(activity, R.id.password_repeat, "secret2");
        type(activity, R.id.email, "newuser@");
        submitIsRefused();
        // The valid username and password show no error; only the mismatched repeat and the e-mail
        // lacking a domain are rejected.
        assertNull(error(R.id.username));
        assertNull(error(R.id.password));
        assertEquals(activity.getString(R.string.error_password_not_match), error(R.id.password_repeat));
        assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.email));
    }

    @Test
    public void resetNeedsValidEmail() {
        // Switches to reset mode, where an address without an @ must be rejected.
        activity.findViewById(R.id.button_forgot_password).performClick();
        type(activity, R.id.email, "demo.example.com");
        submitIsRefused();
        assertEquals(activity.getString(R.string.error_invalid_email), error(R.id.email));
    }

    @Test
    public void unreadableOrUnknownErrorAnswerGivesItsMessage() {
        // An HTML 502 body cannot be read as the JSON error, so the generic unexpected-response
        // text is expected.
        assertEquals(activity.getString(R.string.error_unexpected_server_response), errorMessage(502, "text/html", "<html>Bad gateway</html>"));
        // A code the app has no text for is shown as the server gave it.
        assertEquals("SERVER_BUSY", errorMessage(503, "application/json", "{\"response\":\"SERVER_BUSY\"}"));
    }

    /**
     * Builds a Retrofit error Response with the given code, media type and body and passes it to
     * onResponse with a null Call; the one-element array lets the anonymous callback pass the
     * message out.
     */
    private static String errorMessage(int code, String type, String body) {
        final String[] message = new String[1];
        new ModelCallback<PlainResponse>() {
            public void onSuccess(PlainResponse response) {
            }

            public void onError(ApiCallException e) {
                message[0] = e.getMessage();
            }
        }.onResponse(null, Response.<PlainResponse>error(code, ResponseBody.create(MediaType.get(type), body)));
        return message[0];
    }
}
