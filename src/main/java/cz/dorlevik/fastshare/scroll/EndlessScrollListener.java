/*
 * Abstract RecyclerView scroll listener that asks the subclass for the next page once the last
 * visible item comes within a threshold of the list's end. On each scroll it reads the item count
 * and the last visible position from a linear, grid or staggered layout manager. It treats a
 * pending load as finished once the item count grows, and it restarts paging when the count
 * shrinks.
 */
package cz.dorlevik.fastshare.scroll;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    RecyclerView.LayoutManager layoutManager;

    /**
     * Base distance in items; the constructor multiplies it by the span count for grid layouts, so
     * 3 spans give 18.
     */
    private int visibleThreshold = 6;

    private int currentPage = 1;

    private int previousTotal = 0;

    /**
     * Stays true from a page request until the item count rises above previousTotal.
     */
    private boolean loading = true;

    private int startingPageIndex = 1;

    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager, int currentPage) {
        this.currentPage = currentPage;
        this.layoutManager = layoutManager;

        if (layoutManager instanceof GridLayoutManager) {
            visibleThreshold = visibleThreshold * ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            visibleThreshold = visibleThreshold * ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
    }

    /**
     * Returns the largest of the per-span positions; an empty array returns 0.
     */
    public int findMax(int[] lastPositions) {
        int max = 0;
        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                max = lastPositions[i];
            } else if (lastPositions[i] > max) {
                max = lastPositions[i];
            }
        }
        return max;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);

            lastVisibleItemPosition = findMax(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // When the count drops, paging restarts at startingPageIndex; an empty list sets loading,
        // so the next growth in count counts as a page arriving.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startingPageIndex;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Fires when the last visible position plus the threshold passes the count, for example 15
        // + 6 > 20, unless the last item's view type is 2. loading is set after the call, so the
        // listener does not request again until the count grows.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount && (view.getAdapter().getItemViewType(totalItemCount - 1) != 2)) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
