/*
 * Unit checks of list behaviour that need no server: when EndlessScrollListener asks for another
 * page, whether FileInfo survives a Parcel, and whether FileAdapter drops an image load it no
 * longer needs. The scroll tests use a bare RecyclerView whose adapter reports count empty 100 px
 * rows. scrollTo sets the row count, scrolls, lays the list out in a 100x1000 box and then sends
 * onScrolled itself. The listener records each page it asks for in pagesAsked, and the tests
 * compare that record.
 */
package cz.dorlevik.fastshare;

import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cz.dorlevik.fastshare.models.FileDownloadInfo;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.scroll.EndlessScrollListener;
import cz.dorlevik.fastshare.ui.adapters.FileAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    /**
     * The row count the adapter reports; scrollTo changes it before notifying the list.
     */
    int count; // rows in the list
    RecyclerView list;
    /**
     * Page numbers passed to onLoadMore, in the order they were asked.
     */
    final List<Integer> pagesAsked = new ArrayList<>();
    EndlessScrollListener scroll;

    @Before
    public void list() {
        // 10 rows of 100 px fit on the list.
        list = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layout = new LinearLayoutManager(list.getContext());
        list.setLayoutManager(layout);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(row) {};
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return count;
            }
        });
        // The 1 is the listener's threshold argument; the expected pages in the tests below fix
        // where loading triggers with it.
        scroll = new EndlessScrollListener(layout, 1) {
            public void onLoadMore(int page, int total, RecyclerView view) {
                pagesAsked.add(page);
            }
        };
    }

    /** Lays out the rows scrolled down to position (the last row on screen), then sends a scroll event. */
    private void scrollTo(int rows, int position) {
        // The new count must reach the list before the scroll and layout, or the layout would use
        // the old item count.
        count = rows;
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(position);
        // An exact 100x1000 measure makes exactly ten 100 px rows fit; without measure and layout
        // the view has no size and lays out no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        // Calls the listener directly rather than through a real scroll; a dy of 10 is a downward
        // move.
        scroll.onScrolled(list, 0, 10);
    }

    @Test
    public void asksNextPageOnlyPastThresholdAndNotWhileLoading() {
        // Trace with 30 rows: a last visible row of 0 or 24 asks for nothing, 25 asks for page 2,
        // and 29 asks for nothing more because that page is still loading.
        scrollTo(30, 0);
        scrollTo(30, 24);
        assertEquals(0, pagesAsked.size());
        scrollTo(30, 25);
        scrollTo(30, 29);
        assertEquals("[2]", pagesAsked.toString());
        // Growing the list to 42 rows ends the loading state; with the last visible row still at
        // 29 it is far from the end, so nothing is asked, and reaching 41 asks for page 3.
        scrollTo(42, 29);
        assertEquals(1, pagesAsked.size());
        scrollTo(42, 41);
        assertEquals("[2, 3]", pagesAsked.toString());
    }

    @Test
    public void startsOverAtPageTwoWhenListShrinks() {
        // Pages 2 and 3 are asked at the ends of 30 and 42 rows; shrinking to 5 rows resets the
        // count, so the next end of a 30-row list asks for page 2 again instead of 4.
        scrollTo(30, 29);
        scrollTo(42, 41);
        scrollTo(5, 4);
        scrollTo(30, 29);
        assertEquals("[2, 3, 2]", pagesAsked.toString());
    }

    @Test
    public void fileInfoSurvivesParcel() {
        // Every field is set, including the three dates and the download info, so fields()
        // compares each one before and after the parcel.
        FileInfo file = new FileInfo(1001, "Holiday video 2019.mp4", new ValueInfo("245760", "B"), "http://127.0.0.1/download/1001",
                "1920x1080", new Date(1565740800000L), new ValueInfo("312", "s"), "thumb.png", new Date(1600000000000L),
                FileInfo.DownloadState.PAUSED, "/sdcard/Download/Holiday video 2019.mp4");
        file.setCompletedDate(new Date(1600000500000L));
        file.setProgress(42);
        file.setDownloadInfo(new FileDownloadInfo(103219, 245760, 42, 5000));
        assertEquals(fields(file), fields(parcel(file)));
        // With everything after the name null, the dates, state and download info must come back
        // null.
        FileInfo bare = parcel(new FileInfo(1, "a", null, null, null, null, null, null, null, null, null));
        assertEquals("null null null null null", bare.getUploadedDate() + " " + bare.getQueuedDate() + " " + bare.getCompletedDate()
                + " " + bare.getDownloadState() + " " + bare.getDownloadInfo());
    }

    @Test
    public void rowWithoutThumbnailDropsTheLoadPendingForItsHolder() throws Exception {
        // Row 0 has a thumbnail URL and row 1 has none; binding both into one holder starts a
        // Picasso load for the thumb and then rebinds the holder to a row without one.
        FileAdapter adapter = new FileAdapter(Arrays.asList(
                new FileInfo(1, "a.mp4", new ValueInfo("1", "B"), null, null, null, new ValueInfo("", "s"), "http://127.0.0.1/a.png", null, null, null),
                new FileInfo(2, "b.mp4", new ValueInfo("1", "B"), null, null, null, new ValueInfo("", "s"), null, null, null, null)), null);
        FileAdapter.FileViewHolder holder = adapter.onCreateViewHolder(list, 1);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Reads Picasso's private map of targets with pending loads by reflection; the holder's
        // thumb must no longer be a key after the second bind.
        Field pending = Picasso.class.getDeclaredField("targetToAction");
        pending.setAccessible(true);
        assertFalse(((Map<?, ?>) pending.get(Picasso.with(list.getContext()))).containsKey(holder.thumb));
    }

    /**
     * Joins every getter into one string so a single assertEquals shows which field differs; dates
     * are compared by getTime, so the file needs non-null dates and download info.
     */
    private static String fields(FileInfo f) {
        FileDownloadInfo d = f.getDownloadInfo();
        return f.getFileId() + "|" + f.getFileName() + "|" + f.getFileSize() + "|" + f.getDuration() + "|" + f.getDownloadUrl() + "|"
                + f.getResolution() + "|" + f.getThumbnail() + "|" + f.getQueuedDate().getTime() + "|" + f.getUploadedDate().getTime() + "|"
                + f.getCompletedDate().getTime() + "|" + f.getDownloadState() + "|" + f.getProgress() + "|" + f.getLocalPath() + "|"
                + d.getDownloaded() + " " + d.getTotal() + " " + d.getPercent() + " " + d.getSpeed();
    }

    /**
     * Writes the file into a Parcel and reads it back; setDataPosition(0) rewinds to the start,
     * without which the read would begin after the written data.
     */
    private static FileInfo parcel(FileInfo file) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(file, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(FileInfo.class.getClassLoader());
    }
}
