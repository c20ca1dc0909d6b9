/*
 * Tests that the credit shown in the drawer header and on the account screen refreshes on resume
 * and on recreation, and that a rise in credit is logged as one purchase event. Each test signs
 * in, records the starting credit and builds MainActivity in the @Before method. The stub server
 * then adds credit, and the activity lifecycle is driven to trigger a refresh. Purchases are
 * counted from Robolectric's captured log entries under the AppEventsLogger tag.
 */
package cz.dorlevik.fastshare;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.account.task.CreditCallback;
import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {

    private int start;
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() {
        Host.device();
        Host.signIn();
        // The starting amount is parsed as an int, so later expectations are plain sums; for
        // example, a start of 10 plus 5 given is expected as "15 MB".
        start = Integer.parseInt(UserManager.getInstance().getUser().getCredit().getAmount());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForCredit(R.id.nav_view, start);
    }

    @Test
    public void resumeShowsCreditAndLogsRiseAsPurchase() {
        assertEquals(0, purchases().size());
        Host.server().giveCredit("demo", 5);
        controller.pause().resume();
        waitForCredit(R.id.nav_view, start + 5);
        assertEquals(1, purchases().size());
        // substring(0, 14) compares only the "purchase 5 CZK" prefix and ignores the rest of the
        // log message.
        assertEquals("purchase 5 CZK", purchases().get(0).substring(0, 14));

        // an unchanged credit logs nothing
        final int[] answers = {0};
        // The listener counts credit answers, so the test can wait for the second resume's refresh
        // to finish before checking that no second purchase was logged; without it the assertion
        // could pass before the refresh ran.
        UserManager.getInstance().addCreditListener(new CreditCallback() {
            public void onCredit(ValueInfo credit) { answers[0]++; }
            public void onStarted(String taskId) { }
            public void onFailure(String taskId, AppException exception) { }
            public void onComplete(String taskId) { }
        });
        controller.pause().resume();
        Host.waitFor(() -> answers[0] == 1);
        assertEquals(1, purchases().size());
    }

    @Test
    public void recreatedScreenComparesWithSavedCredit() {
        Host.server().giveCredit("demo", 3);
        controller.recreate();
        waitForCredit(R.id.nav_view, start + 3);
        assertEquals(1, purchases().size());
        assertEquals("purchase 3 CZK", purchases().get(0).substring(0, 14));
    }

    @Test
    public void recreatedScreenOpenedOnAnEntryComparesWithSavedCredit() {
        // The first activity is torn down fully before a new one opens on the downloads entry
        // through the "show_downloads" extra, so only one MainActivity is live when the recreated
        // screen compares credit.
        controller.pause().stop().destroy();
        Intent downloading = new Intent(App.getInstance(), MainActivity.class).putExtra("show_downloads", R.id.nav_downloading);
        controller = Robolectric.buildActivity(MainActivity.class, downloading).setup();
        waitForCredit(R.id.nav_view, start);
        Host.server().giveCredit("demo", 3);
        controller.recreate();
        waitForCredit(R.id.nav_view, start + 3);
        assertEquals(1, purchases().size());
    }

    @Test
    public void accountScreenShowsCreditOnResume() {
        controller.get().findViewById(R.id.nav_my_account).performClick();
        Host.waitFor(() -> controller.get().findViewById(R.id.email) != null);
        Host.server().giveCredit("demo", 2);
        controller.pause().resume();
        waitForCredit(R.id.content_main, start + 2);
    }

    private void waitForCredit(int parent, int megabytes) {
        Host.waitFor(() -> {
            MainActivity a = controller.get();
            // The drawer's credit view sits in the NavigationView's first header view, so it is
            // reached through getHeaderView(0); for other parents it is looked up inside the given
            // view.
            TextView credit = parent == R.id.nav_view
                    ? ((NavigationView) a.findViewById(parent)).getHeaderView(0).findViewById(R.id.credit)
                    : a.findViewById(parent).findViewById(R.id.credit);
            return shown(String.valueOf(megabytes)).equals(credit.getText().toString());
        });
    }

    private static List<String> purchases() {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            if (item.msg.startsWith("purchase")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** The credit text for an amount in MB below 1000, as the user sees it. */
    static String shown(String megabytes) {
        // For example, shown("0") gives "0 B" and shown("7") gives "7 MB".
        return megabytes.equals("0") ? "0 B" : megabytes + " MB";
    }
}
