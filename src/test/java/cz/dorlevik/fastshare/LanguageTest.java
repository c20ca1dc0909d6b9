/*
 * Checks that choosing a language in the login screen's spinner is saved and applied. Position 2
 * is selected on start and position 3 is chosen; after one idle of the main looper the choice "pl"
 * is in the default shared preferences, the activity's views have been replaced by new ones still
 * at position 3, and both buttons show their Polish strings.
 */
package cz.dorlevik.fastshare;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import cz.dorlevik.fastshare.ui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void chosenLanguageIsKeptAndScreenShownInIt() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.lang);
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(3);
        // Runs the posted selection callback and any rebuild of the screen it starts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("pl", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("Locale.Helper.Selected.Language", null));
        Spinner recreated = activity.findViewById(R.id.lang);
        // A different Spinner instance shows the screen was rebuilt, not just relabelled.
        assertNotSame(spinner, recreated);
        assertEquals(3, recreated.getSelectedItemPosition());
        Configuration polish = new Configuration();
        polish.setLocale(new Locale("pl"));
        // The expected texts come from a context configured for the pl locale, so the test follows
        // the app's translations rather than fixed words.
        Context inPolish = activity.createConfigurationContext(polish);
        assertEquals(inPolish.getString(R.string.action_login),
                ((TextView) activity.findViewById(R.id.email_sign_in_button)).getText().toString());
        assertEquals(inPolish.getString(R.string.login_with_facebook),
                ((TextView) activity.findViewById(R.id.login_button)).getText().toString());
    }
}
