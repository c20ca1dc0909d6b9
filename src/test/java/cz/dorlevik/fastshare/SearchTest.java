/*
 * Checks search in MainActivity, opened from the drawer and from the toolbar. Each test gets the
 * expanded SearchView through searchView, types a query without submitting to get a suggestion
 * cursor, then submits to fill the RecyclerView list; Host.waitFor polls for each asynchronous
 * result. The drawer test also checks paging: "i" first shows 30 rows and scrolling to the last
 * one loads 9 more, 39 in all. The toolbar test taps a suggestion through tapSuggestion, which
 * reaches the drop-down by reflection, then opens a result's detail screen.
 */
package cz.dorlevik.fastshare;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.ui.FileDetailActivity;
import cz.dorlevik.fastshare.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void signIn() {
        Host.signIn();
        Host.device();
    }

    @Test
    public void drawerSearchSuggestsThenPagesSubmittedResults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_search).performClick();
        SearchView search = searchView(activity);
        search.setQuery("a", false);
        // Suggestions arrive asynchronously; the adapter's cursor stays null until they do.
        Host.waitFor(() -> search.getSuggestionsAdapter().getCursor() != null);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        // Ten suggestions for "a"; column 1 holds the file name, and the first row is the holiday
        // video.
        assertEquals(10, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Holiday video 2019.mp4", suggestions.getString(1));

        search.setQuery("holiday", true);
        RecyclerView list = activity.findViewById(R.id.list);
        // The adapter is checked for null first because the list has none until the first results
        // arrive; "holiday" yields 7.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        search.setQuery("i", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 30);
        // Position 29 is the last of the first 30 rows; reaching it loads the next page, 30 + 9 =
        // 39.
        list.scrollToPosition(29);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 39);
    }

    @Test
    public void toolbarSearchSuggestionTapSearchesItAndFileTapOpensDetail() {
        App.getInstance().setMostDownloadsVisible(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_go_to_search, 0);
        SearchView search = searchView(activity);
        search.setQuery("holiday v", false);
        Host.waitFor(() -> search.getSuggestionsAdapter().getCursor() != null);
        // The longer query "holiday v" narrows the suggestions to 2.
        assertEquals(2, search.getSuggestionsAdapter().getCount());
        tapSuggestion(search, 0);
        // Tapping the suggestion puts its text in the query and searches it, which leaves one
        // result row.
        assertEquals("Holiday video 2019.mp4", search.getQuery().toString());

        RecyclerView list = activity.findViewById(R.id.list);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Holiday video 2019.mp4", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        row.itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen gets the tapped row's FileInfo as a parcelable under "file_info", read
        // back here to compare its id.
        assertEquals(1001, ((FileInfo) next.getParcelableExtra("file_info")).getFileId());
    }

    /** The toolbar's search field, expanded, as the fragment on screen prepared it. */
    static SearchView searchView(Activity activity) {
        // Invalidating the menu and idling the main looper lets the fragment on screen rebuild the
        // toolbar menu before action_search is looked up, so the item found is the one it
        // prepared.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Taps a row of the suggestion drop-down the search field shows. */
    static void tapSuggestion(SearchView search, int position) {
        AutoCompleteTextView text = search.findViewById(R.id.search_src_text);
        // showDropDown builds the popup; idling the looper lays out its rows so
        // getChildAt(position) returns a view.
        text.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // mPopup is a private field of AutoCompleteTextView, and reflection is how the test
            // reaches the drop-down's ListView; a failure is rethrown unchecked so callers declare
            // nothing.
            Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListView rows = ((ListPopupWindow) popup.get(text)).getListView();
            rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
