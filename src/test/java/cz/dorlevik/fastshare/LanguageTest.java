package cz.dorlevik.fastshare;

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
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("sk", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("Locale.Helper.Selected.Language", null));
        Spinner recreated = activity.findViewById(R.id.lang);
        assertNotSame(spinner, recreated);
        assertEquals(1, recreated.getSelectedItemPosition());
        Configuration slovak = new Configuration();
        slovak.setLocale(new Locale("sk"));
        assertEquals(activity.createConfigurationContext(slovak).getString(R.string.action_login),
                ((TextView) activity.findViewById(R.id.email_sign_in_button)).getText().toString());
    }
}
