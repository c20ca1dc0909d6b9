/*
 * Robolectric test of the account screen. It signs in, opens the My Account drawer entry and waits
 * for the user's details and credit to load. It checks the title, username, email and credit text,
 * then checks that the buy-credit button starts a VIEW intent whose URL carries the user's hash
 * and lang=en.
 */
package cz.dorlevik.fastshare;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void myAccountShowsUserAndBuysCredit() {
        Host.device();
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_my_account).performClick();
        // The screen fills in asynchronously, so the test first polls until the email view exists
        // and then until the credit text matches, instead of asserting at once.
        Host.waitFor(() -> activity.findViewById(R.id.email) != null);
        View account = activity.findViewById(R.id.content_main);
        // The expected text comes from CreditTest.shown, so a credit of "0" is expected as "0 B"
        // and any other amount, such as "12", as "12 MB".
        String credit = CreditTest.shown(UserManager.getInstance().getUser().getCredit().getAmount());
        Host.waitFor(() -> credit.equals(text(account, R.id.credit)));
        assertEquals("MY ACCOUNT", activity.getTitle().toString());
        assertEquals("demo", text(account, R.id.username));
        assertEquals("demo@example.com", text(account, R.id.email));

        account.findViewById(R.id.button_buy_credit).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://fastshare.cz/api/l.php?h=" + UserManager.getInstance().getUser().getHash() + "&lang=en",
                web.getDataString());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
