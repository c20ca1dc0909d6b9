/*
 * Shows popular files, or the results of a text search, in a paged RecyclerView, with the data
 * coming from the DownloadedFilesService singleton. When its view is created, the fragment
 * registers itself for popular and search callbacks, and it unregisters in onDestroyView. Each
 * callback stores its page in popularResult or searchResult and passes it to showResults.
 * currentPage is shared state: the scroll listener and the query listeners change it before each
 * request, and the callbacks read it to choose between replacing the list and appending to it.
 * Typing a query fills a suggestion dropdown, while submitting it fills the list. Results, query
 * and page go into the saved instance state, so a recreated view can rebuild its adapter without
 * fetching again.
 */
package cz.dorlevik.fastshare.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.models.SearchResult;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.downloads.DownloadedFilesService;
import cz.dorlevik.fastshare.services.downloads.callbacks.PopularFilesCallback;
import cz.dorlevik.fastshare.services.downloads.callbacks.SearchFilesCallback;
import cz.dorlevik.fastshare.scroll.EndlessScrollListener;
import cz.dorlevik.fastshare.ui.BaseActivity;
import cz.dorlevik.fastshare.ui.MainActivity;
import cz.dorlevik.fastshare.ui.adapters.FileAdapter;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * onStarted, onComplete and onFailure serve both popular and search loads, so onStarted checks the
 * task name before it touches the progress UI.
 */
public class TrendingsFragment extends Fragment implements PopularFilesCallback, SearchFilesCallback {

    /**
     * This is read from the arguments in onCreate, but onCreateView replaces it with the
     * square_columns_count resource, so the layout always uses the resource value.
     */
    private int columnCount = 1;
    private FileClickListener itemClickListener;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;
    private CursorAdapter suggestionAdapter;
    private View progressView;
    private TextView emptyView;
    private FileAdapter adapter;
    private SearchResult searchResult;
    /**
     * This holds the popular pages loaded so far. Later pages are appended to its file list.
     */
    private SearchResult popularResult;
    private String query;
    private SearchView searchView;
    /**
     * True while the user is typing, so search results only feed the suggestion dropdown. False
     * after a submit, so the results replace the list.
     */
    private boolean searching;

    /**
     * A value of 1 makes the next result replace the list. Any higher value makes it append.
     */
    private int currentPage = 1;
    private EndlessScrollListener scrollListener;


    public static TrendingsFragment newInstance(int columnCount) {
        return newInstance(columnCount, null);
    }

    /**
     * The query is stored only when it is non-empty, so an empty string leaves query null in
     * onCreate.
     */
    public static TrendingsFragment newInstance(int columnCount, String query) {
        TrendingsFragment fragment = new TrendingsFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        if (query != null && !query.isEmpty()) {
            args.putString("search_query", query);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            if (getArguments().containsKey("search_query")) {
                query = getArguments().getString("search_query");
            }
        }

        // This runs after the arguments are read, so a saved query overrides the query from the
        // arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("search_result")) {
                searchResult = savedInstanceState.getParcelable("search_result");
            }
            if (savedInstanceState.containsKey("popular_file_list")) {
                popularResult = savedInstanceState.getParcelable("popular_file_list");
            }
            if (savedInstanceState.containsKey("search_query")) {
                query = savedInstanceState.getString("search_query");
            }
            // Defaults to page 1 when nothing was saved.
            currentPage = savedInstanceState.getInt("current_page", 1);
        }

        getActivity().setTitle(getString(R.string.menu_top_downloads).toUpperCase(Locale.getDefault()));
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);

        columnCount = getResources().getInteger(R.integer.square_columns_count);

        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        progressView = view.findViewById(R.id.progress);
        emptyView = (TextView) view.findViewById(R.id.empty_view);

        // A single column gets a linear list. Two or more columns get a grid.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columnCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Items of view type 2 span all columns
                    return adapter.getItemViewType(position) == 2 ? columnCount : 1;
                }
            });
            layoutManager = gridLayoutManager;
        }
        // The listener starts counting from the restored currentPage, so scrolling continues after
        // the pages already loaded. A next page is requested only when the result's total exceeds
        // the items shown. For example, with a total of 50 and 20 shown, the next page loads; with
        // 50 shown, nothing does.
        scrollListener = new EndlessScrollListener(layoutManager, currentPage) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.d("FileListFragment", "Page: " + page + ", Total items count: " + totalItemsCount);

                if (!TextUtils.isEmpty(query)) {
                    // Search
                    if (searchResult != null) {
                        if (searchResult.getTotal() > totalItemsCount) {
                            // The search branch advances its own counter. The popular branch
                            // adopts the page number the listener passes in.
                            currentPage++;
                            DownloadedFilesService.getInstance().searchFiles(query, currentPage);
                        }
                    } else {
                        Log.d("FileListFragment", "OnScrollListener removed");
                    }
                } else {
                    // Popular
                    if (popularResult != null && popularResult.getTotal() > totalItemsCount) {
                        currentPage = page;
                        DownloadedFilesService.getInstance().loadPopularFiles(currentPage);
                    } else {
                        Log.d("FileListFragment", "OnScrollListener removed");
                    }
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners are registered before any request is made below, so the callbacks for that
        // request reach this fragment.
        DownloadedFilesService.getInstance().addPopularFilesListener(this);
        DownloadedFilesService.getInstance().addSearchFilesListener(this);
        // Without a restored list the data is fetched again; otherwise the adapter is rebuilt
        // from saved state, preferring the search result.
        if (popularResult == null && searchResult == null) {
            if (query != null && !query.isEmpty()) {
                DownloadedFilesService.getInstance().searchFiles(query, currentPage);
            } else {
                DownloadedFilesService.getInstance().loadPopularFiles(currentPage);
            }
        } else {
            if(searchResult != null){
                adapter = new FileAdapter(searchResult.getFiles(), itemClickListener);
            } else {
                adapter = new FileAdapter(popularResult.getFiles(), itemClickListener);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners are unregistered together with the view, so the service no longer calls
        // back into views that have been released.
        DownloadedFilesService.getInstance().removePopularFilesListener(this);
        DownloadedFilesService.getInstance().removeSearchFilesListener(this);
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The popular result is written even when it is null. The search result is written only
        // when present, so a restore without one keeps searchResult null and falls back to the
        // popular list.
        outState.putParcelable("popular_file_list", popularResult);
        if(searchResult != null){
            outState.putParcelable("search_result", searchResult);
        }
        outState.putString("search_query", query);
        outState.putInt("current_page", currentPage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindItemListener(context);
    }

    @TargetApi(23)
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        bindItemListener(context);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.action_search);
        // Reset on every menu preparation, so a stale SearchView from an earlier menu is never
        // reused.
        searchView = null;
        if (menuItem != null) {
            searchView = (SearchView) menuItem.getActionView();
        }
        if (searchView != null) {
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setLongClickable(false);

            try {
                // Reflection writes 0 into TextView's private mCursorDrawableRes field of the
                // search box. If the field cannot be found or set, the exception is logged and
                // setup continues.
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(searchEditText, 0);
            } catch (Exception e) {
                Log.e("FileListFragment", e.getMessage(), e);
            }

            // When a query is present, the search view is expanded and refilled without submitting
            // it. Focus is then cleared so the field is not left active.
            if (!TextUtils.isEmpty(query)) {
                getActivity().setTitle(getString(R.string.search).toUpperCase(Locale.getDefault()));
                searchView.onActionViewExpanded();
                searchView.setQuery(query, false);
                searchView.clearFocus();
            }
            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);

            final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

            // Maps the cursor's fileName column onto text1 in each suggestion row.
            String[] columns = new String[]{"fileName"};
            int[] ids = new int[]{android.R.id.text1};
            // The adapter starts with no cursor until suggestions arrive.
            suggestionAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_suggestion, null, columns, ids, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            searchView.setSuggestionsAdapter(suggestionAdapter);

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();
                    ((MainActivity) getActivity()).openFileDetail(searchResult.getFiles().get(position), null);
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                // Each change to non-empty text restarts the search at page 1 with searching set
                // to true, so the reply only refreshes the suggestions. Empty text only updates
                // the title and the stored query.
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    getActivity().setTitle(getString(R.string.search).toUpperCase(Locale.getDefault()));
                    searching = true;
                    query = newText;
                    if (!newText.isEmpty()) {
                        currentPage = 1;
                        recyclerView.removeOnScrollListener(scrollListener);
                        DownloadedFilesService.getInstance().searchFiles(newText, currentPage);
                        recyclerView.addOnScrollListener(scrollListener);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    Log.i("onQueryTextSubmit", newText);
                    query = newText;
                    searchView.clearFocus();
                    searching = false;
                    if (!newText.isEmpty()) {
                        currentPage = 1;
                        recyclerView.removeOnScrollListener(scrollListener);
                        DownloadedFilesService.getInstance().searchFiles(newText, currentPage);
                        recyclerView.addOnScrollListener(scrollListener);
                    }
                    return true;
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses both the view and its menu item so the toolbar returns to the
                    // popular-files state.
                    searchView.onActionViewCollapsed();
                    searchMenuItem.collapseActionView();
                    getActivity().setTitle(getString(R.string.menu_top_downloads).toUpperCase(Locale.getDefault()));
                    // Page 1 forces showResults to build a new adapter from the popular files
                    // instead of appending; a screen opened with a query loads them first.
                    currentPage = 1;
                    if (popularResult != null) {
                        showResults(popularResult);
                    } else {
                        DownloadedFilesService.getInstance().loadPopularFiles(currentPage);
                    }
                    // Cleared after the popular list is shown, so onSaveInstanceState no longer
                    // writes a search result.
                    searchResult = null;
                }
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The host must implement FileClickListener. Otherwise attach fails with a ClassCastException
     * carrying a readable message.
     */
    private void bindItemListener(Context context) {
        try {
            itemClickListener = (FileClickListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implements on item click listener");
        }
    }

    @Override
    public void onSearchResultReady(SearchResult result) {
        if (result != null && result.getFiles().size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(R.string.no_files);
            emptyView.setVisibility(View.VISIBLE);
        }
        if (currentPage > 1) {
            popularResult.getFiles().addAll(result.getFiles());
        } else {
            popularResult = result;
        }
        showResults(result);
    }

    @Override
    public void onSearchResultLoaded(SearchResult result) {
        if (result != null && result.getFiles().size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(R.string.nothing_found);
            emptyView.setVisibility(View.VISIBLE);
        }
        if (currentPage > 1) {
            searchResult.getFiles().addAll(result.getFiles());
        } else {
            searchResult = result;
        }
        if (searching) {
            if (searchView != null) {
                // Holds at most five rows, using _id as the row key CursorAdapter expects. For
                // example, 12 files give rows 0 to 4, and 3 files give rows 0 to 2. The names are
                // read from searchResult, which on page 1 is the same object as result.
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "fileName"});
                for (int i = 0; i < result.getFiles().size() && i != 5; i++) {
                    cursor.addRow(new Object[]{i, searchResult.getFiles().get(i).getFileName()});
                }
                // changeCursor swaps in the new rows and closes the previous cursor.
                suggestionAdapter.changeCursor(cursor);
            }
        } else {
            showResults(result);
        }
    }


    /**
     * Appends when a later page arrives and an adapter already exists. In every other case it
     * builds a new adapter from this result's files alone and attaches it.
     */
    private void showResults(SearchResult result) {
        if (currentPage > 1 && adapter != null) {
            adapter.addItems(result.getFiles());
        } else {
            adapter = new FileAdapter(result.getFiles(), itemClickListener);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onStarted(String taskName) {
        if (taskName.equals("search_files_task") || taskName.equals("get_popular_files_task")) {
            if (currentPage == 1) {
                progressView.setVisibility(View.VISIBLE);
            } else if (adapter != null) {
                adapter.addLoadingFooter();
            }
        }
    }

    @Override
    public void onComplete(String taskName) {
        progressView.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.removeLoadingFooter();
        }
    }

    @Override
    public void onFailure(String taskName, AppException exception) {
        ((BaseActivity) getActivity()).showMessageDialog(getString(R.string.error), exception.getMessage());
    }

    /**
     * Implemented by the host activity, which receives the clicked file together with its view
     * holder.
     */
    public interface FileClickListener {
        void onFileClick(FileInfo item, FileAdapter.FileViewHolder holder);
    }
}
