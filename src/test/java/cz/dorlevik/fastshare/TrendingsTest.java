/*
 * Robolectric tests of MainActivity's top-files list and its toolbar search, run against the local
 * stub API that TestApp starts. openTrendings signs in, turns the most-downloads list on and
 * brings the activity up, keeping the controller, the activity and the list view in fields for the
 * tests. Each test drives the screen by scrolling, typing, submitting, tapping or recreating. It
 * waits for the adapter or the suggestions cursor to reach an expected count before asserting.
 * Detail screens are checked through the intent recorded by Robolectric's shadow, not by launching
 * them.
 */
package cz.dorlevik.fastshare;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.ui.FileDetailActivity;
import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.fragments.TrendingsFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrendingsTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecyclerView list;

    @Before
    public void openTrendings() {
        Host.signIn();
        Host.device();
        App.getInstance().setMostDownloadsVisible(true);
        // setup() takes the activity through create, start, resume and visible, so the list view
        // can be looked up right away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    @Test
    public void pagesTopFilesOnScrollAndOpensTappedFile() {
        // 30 rows is one full first page; the null check is needed because the adapter may not be
        // attached yet.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        // Bringing the last row into view loads the next page: 42 means it added 12 rows to the
        // first 30.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 42);
        list.scrollToPosition(0);
        // After scrolling back, row 0 has no view holder until a layout pass has run.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Concert Prague 2018.mp4", ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        first.itemView.performClick();
        // Robolectric records the started intent instead of opening FileDetailActivity; the tapped
        // file travels as the parcelable file_info extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1009, ((FileInfo) next.getParcelableExtra("file_info")).getFileId());
    }

    @Test
    public void toolbarSearchListsMatchesAndSuggestionTapOpensThatFile() {
        Host.waitFor(() -> list.getAdapter() != null);
        SearchView search = SearchTest.searchView(activity);
        search.setQuery("holiday", false);
        // Typing without submitting only asks for suggestions; the cursor appears once they
        // arrive, 5 of them for holiday.
        Host.waitFor(() -> search.getSuggestionsAdapter().getCursor() != null);
        assertEquals(5, search.getSuggestionsAdapter().getCount());
        search.setQuery("holiday", true);
        // Submitting replaces the list with the 7 matching files.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Typed, its suggestions shown, then submitted (the typed text asks for page 1 too).
        Cursor typed = search.getSuggestionsAdapter().getCursor();
        search.setQuery("i", false);
        // Waiting for a cursor other than the holiday one makes sure the suggestions for i have
        // arrived before the submit.
        Host.waitFor(() -> search.getSuggestionsAdapter().getCursor() != typed);
        search.setQuery("i", true);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        // 39 is the first 30 matches plus 9 more from page 2.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 39);

        search.setQuery("holiday v", false);
        Host.waitFor(() -> search.getSuggestionsAdapter().getCount() == 2);
        // Tapping the second of the 2 suggestions opens that file's detail directly instead of
        // listing results.
        SearchTest.tapSuggestion(search, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Holiday video 2020.mp4", ((FileInfo) next.getParcelableExtra("file_info")).getFileName());
    }

    @Test
    public void closingSearchOpenedWithQueryShowsTopFiles() throws Exception {
        openWithQuery("holiday");
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        // search_close_btn is the SearchView's own close button; closing it must bring back the 30
        // top files in place of the 7 matches.
        SearchTest.searchView(activity).findViewById(R.id.search_close_btn).performClick();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 30);
    }

    @Test
    public void searchOpenedWithQueryKeepsItsPagesOnRotation() throws Exception {
        openWithQuery("i");
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 39);
        // recreate() destroys and rebuilds the activity, so the old list view is stale and has to
        // be looked up again in the new one.
        controller.recreate();
        list = controller.get().findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter() != null);
        // 39 rows after recreation shows that both loaded pages are kept, not only page 1.
        assertEquals(39, list.getAdapter().getItemCount());
    }

    /** The screen opened with a search, once the top files it replaces have arrived. */
    private void openWithQuery(String query) throws ReflectiveOperationException {
        Host.waitFor(() -> list.getAdapter() != null);
        Fragment trendings = TrendingsFragment.newInstance(2, query);
        // getDeclaredField throws NoSuchFieldException if MainActivity's field is renamed, which
        // fails every test that calls this method.
        Field current = MainActivity.class.getDeclaredField("currentFragment");
        current.setAccessible(true);
        current.set(activity, trendings);
        activity.showFragment(trendings, R.id.content_main);
        Host.waitFor(() -> trendings.getView() != null);
        // From here on, list is the new fragment's RecyclerView, so the caller's waits read its
        // adapter.
        list = trendings.getView().findViewById(R.id.list);
    }
}
