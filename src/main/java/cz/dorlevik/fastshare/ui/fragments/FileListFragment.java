/*
 * Runs a file search screen that shows results from the shared DownloadedFilesService in a list or
 * grid and offers search suggestions through the toolbar SearchView. Submitting a query asks the
 * service for page 1, and scrolling near the end asks for the next page. The service answers
 * through the SearchFilesCallback and SuggestionCallback methods, which either append to or
 * replace the stored SearchResult depending on currentPage. The flag searching decides whether an
 * incoming result only feeds the suggestion dropdown or is shown in the list. The stored result,
 * query and page survive recreation through the saved instance state.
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
import cz.dorlevik.fastshare.models.SearchResult;
import cz.dorlevik.fastshare.scroll.EndlessScrollListener;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.downloads.DownloadedFilesService;
import cz.dorlevik.fastshare.services.downloads.callbacks.SearchFilesCallback;
import cz.dorlevik.fastshare.services.downloads.callbacks.SuggestionCallback;
import cz.dorlevik.fastshare.ui.BaseActivity;
import cz.dorlevik.fastshare.ui.adapters.FileAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class FileListFragment extends Fragment implements SearchFilesCallback, SuggestionCallback {

    /**
     * Also used as the key for the column count in the arguments bundle; onCreateView later
     * replaces the count read from it with a resource value.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_SEARCHQUERY = "search_query";
    private static final String ARG_CURRENT_PAGE = "current_page";
    private static final String KEY_RESULT = "search_result";

    private CursorAdapter suggestionsAdapter;
    private TextView emptyView;
    /**
     * True while the user is typing and false after a submit; onSearchResultLoaded uses it to
     * choose between filling suggestions and showing results.
     */
    private boolean searching;
    /**
     * Holds every file loaded so far for the current query, with later pages appended to the first
     * one.
     */
    private SearchResult searchResult;


    private EndlessScrollListener scrollListener;
    private int columnCount = 1;
    /**
     * The last page requested from the service; 1 means the next result replaces searchResult, and
     * anything higher means it is appended.
     */
    private int currentPage = 1;
    /**
     * Taken from the hosting context in setListener and handed to each new FileAdapter.
     */
    private TrendingsFragment.FileClickListener listener;
    private FileAdapter adapter;
    private View progressBar;
    private RecyclerView recyclerView;
    private String searchQuery;
    private RecyclerView.LayoutManager layoutManager;

    private SearchView searchView;

    public static FileListFragment newInstance(int columnCount) {
        return FileListFragment.newInstance(columnCount, null);
    }

    /**
     * Puts the query in the arguments only when it is non-empty, so onCreate leaves searchQuery
     * null for both a null and an empty query.
     */
    public static FileListFragment newInstance(int columnCount, String query) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        if (query != null && !query.isEmpty()) {
            args.putString(ARG_SEARCHQUERY, query);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);

            if (getArguments().containsKey(ARG_SEARCHQUERY)) {
                searchQuery = getArguments().getString(ARG_SEARCHQUERY);
            }
        }

        // Saved state is read after the arguments, so a restored query overrides the one the
        // fragment was created with.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_RESULT)) {
                searchResult = savedInstanceState.getParcelable(KEY_RESULT);
            }
            if (savedInstanceState.containsKey(ARG_SEARCHQUERY)) {
                searchQuery = savedInstanceState.getString(ARG_SEARCHQUERY);
            }
            currentPage = savedInstanceState.getInt(ARG_CURRENT_PAGE, 1);
        }

        getActivity().setTitle(getString(R.string.search).toUpperCase(Locale.getDefault()));

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);

        // With a count of 3, position types other than 2 take one cell, and type 2 takes all 3
        // cells.
        this.columnCount = getResources().getInteger(R.integer.square_columns_count);

        Context context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.progress);
        emptyView = (TextView) view.findViewById(R.id.empty_view);

        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.nothing_found);
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columnCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 2 spans the whole row
                    return adapter.getItemViewType(position) == 2 ? columnCount : 1;
                }
            });
            layoutManager = gridLayoutManager;
        }

        // A result restored in onCreate is put back on screen right away, without a new request.
        if (searchResult != null) {
            showResults(searchResult);
        }

        scrollListener = new EndlessScrollListener(layoutManager, 1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.d("FileListFragment", "Page: " + page + ", Total items count: " + totalItemsCount);

                // Only fetches more when the service reported more files than are loaded. For
                // example, with a total of 50 and 20 items loaded, currentPage goes from 1 to 2
                // and page 2 is requested.
                if (searchQuery != null && searchResult != null) {
                    if ((searchResult.getTotal() > totalItemsCount)) {
                        currentPage++;
                        DownloadedFilesService.getInstance().searchFiles(searchQuery, currentPage);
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

        // The listeners are added here and removed in onDestroyView, so service callbacks that
        // touch the views only come while those views exist.
        DownloadedFilesService.getInstance().addSearchFilesListener(this);
        DownloadedFilesService.getInstance().addSuggestionListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DownloadedFilesService.getInstance().removeSearchFilesListener(this);
        DownloadedFilesService.getInstance().removeSuggestionListener(this);

        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchResult != null) {
            outState.putParcelable(KEY_RESULT, searchResult);
        }
        // The query and page are saved even when there is no result, so a restored screen keeps
        // its query text and paging position.
        outState.putString(ARG_SEARCHQUERY, searchQuery);
        outState.putInt(ARG_CURRENT_PAGE, currentPage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setListener(context);
    }

    /**
     * Both attach overloads route to setListener, so the click listener is set whichever overload
     * the platform calls.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setListener(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The field is reset first so that a menu without the search item leaves it null, which
        // onSearchResultLoaded checks before building suggestions.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            // Opens the search field expanded and focused as soon as the menu is prepared, instead
            // of showing only an icon.
            searchView.onActionViewExpanded();
            searchView.requestFocus();

            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setLongClickable(false);

            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                // Any failure of this reflective write is logged and ignored, so the rest of the
                // SearchView setup still runs.
                mCursorDrawableRes.set(searchEditText, 0);
            } catch (Exception e) {
                Log.e("FileListFragment", e.getMessage(), e);
            }

            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);

            MenuItem item = menu.findItem(R.id.action_search);

            // Getting the cursor and add for the suggestion rows
            String[] from = {"fileName"};
            int[] to = {android.R.id.text1};
            // The adapter starts with no cursor and gets one later through changeCursor from
            // onStringsLoaded or onSearchResultLoaded.
            suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_suggestion,
                    null,
                    from,
                    to,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            );
            searchView.setSuggestionsAdapter(suggestionsAdapter);
            // Getting selected (clicked) item suggestion
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // Reads the fileName column of the cursor row that the SearchView moved to for
                    // the clicked position, then submits it as a query, which runs
                    // onQueryTextSubmit.
                    searchView.setQuery(suggestionsAdapter.getCursor().getString(suggestionsAdapter.getCursor().getColumnIndex("fileName")), true);
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);

                    // submit search call here
                    searchQuery = query;
                    searchView.clearFocus();
                    // Clearing the flag before the request makes the coming result go to the list
                    // rather than to the suggestion dropdown.
                    searching = false;
                    if (!query.isEmpty()) {
                        // Page 1 makes onSearchResultLoaded replace the stored result instead of
                        // appending to it.
                        currentPage = 1;
                        recyclerView.removeOnScrollListener(scrollListener);
                        DownloadedFilesService.getInstance().searchFiles(query, currentPage);
                        recyclerView.addOnScrollListener(scrollListener);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);

                    getActivity().setTitle(getString(R.string.search).toUpperCase(Locale.getDefault()));

                    // While the flag is set, a search result only refreshes the suggestion cursor
                    // and the list is left unchanged.
                    searching = true;
                    searchQuery = newText;
                    if (!newText.isEmpty()) {
                        currentPage = 1;
                        recyclerView.removeOnScrollListener(scrollListener);
                        // Suggestion text arrives through onStringsLoaded. An empty string
                        // requests nothing and leaves the current suggestions in place.
                        DownloadedFilesService.getInstance().loadSuggestions(newText);
                        recyclerView.addOnScrollListener(scrollListener);
                    }
                    return true;
                }
            });


            // Restores the query text into the field after recreation without submitting it,
            // because the restored result is already shown.
            if (!TextUtils.isEmpty(searchQuery)) {
                getActivity().setTitle(getString(R.string.search).toUpperCase(Locale.getDefault()));
                searchView.setQuery(searchQuery, false);
            }

            // Clearing the query resets paging and results
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setQuery("", false);
                    currentPage = 1;
                    // Dropping the result, together with page 1, makes the next result start a
                    // fresh adapter instead of being appended.
                    searchResult = null;
                }
            });


        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The hosting context must implement TrendingsFragment.FileClickListener; otherwise attaching
     * fails with a ClassCastException.
     */
    private void setListener(Context context) {
        try {
            this.listener = (TrendingsFragment.FileClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implements on item click listener");
        }
    }

    @Override
    public void onSearchResultLoaded(SearchResult result) {
        // On later pages the new files are appended to the list already held in searchResult, so
        // searchResult keeps the full set of loaded files across pages.
        if (currentPage > 1) {
            searchResult.getFiles().addAll(result.getFiles());
        } else {
            searchResult = result;
        }

        if (searching) {
            if (searchView != null) {
                // CursorAdapter needs an _id column, so each row gets its loop index as the id
                // next to the file name.
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "fileName"});
                for (int i = 0; i < result.getFiles().size(); i++) {
                    // Stops after five rows, so the dropdown shows at most the first five file
                    // names.
                    if (i == 5) {
                        break;
                    }
                    cursor.addRow(new Object[]{i, searchResult.getFiles().get(i).getFileName()});
                }
                suggestionsAdapter.changeCursor(cursor);
            }
        } else {
            if (result != null && result.getFiles().size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setText(R.string.nothing_found);
                emptyView.setVisibility(View.VISIBLE);
            }
            // Given the unmerged result, showResults appends only the new page to the adapter on
            // later pages and builds a new adapter on page 1.
            showResults(result);
        }
    }

    private void showResults(SearchResult result) {
        if (result != null) {
            // If no adapter exists yet, even a later page creates one, so the list is never left
            // without an adapter when a result arrives.
            if (currentPage > 1 && adapter != null) {
                adapter.addItems(result.getFiles());
            } else {
                adapter = new FileAdapter(result.getFiles(), listener);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onStarted(String serviceName) {
        // Only the two file-loading tasks show progress. The first page uses the full-screen
        // spinner, and later pages use a footer row in the adapter.
        if (serviceName.equals("search_files_task") || serviceName.equals("get_popular_files_task")) {
            if (currentPage == 1) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                if (adapter != null) {
                    adapter.addLoadingFooter();
                }
            }
        }
    }

    @Override
    public void onComplete(String serviceName) {
        // Runs for every service name and hides both the spinner and the footer, whichever of them
        // was shown.
        progressBar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.removeLoadingFooter();
        }
    }

    @Override
    public void onFailure(String serviceName, AppException e) {
        ((BaseActivity) getActivity()).showMessageDialog(getString(R.string.error), e.getMessage());
    }

    @Override
    public void onStringsLoaded(ArrayList<String> result) {
        // Builds a new cursor on each call, and changeCursor swaps it into the adapter, so the
        // previous suggestions are replaced rather than added to.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "fileName"});
        for (int i = 0; i < result.size(); i++) {
            cursor.addRow(new Object[]{i, result.get(i)});
        }
        if (suggestionsAdapter != null) {
            suggestionsAdapter.changeCursor(cursor);
        }
    }
}
