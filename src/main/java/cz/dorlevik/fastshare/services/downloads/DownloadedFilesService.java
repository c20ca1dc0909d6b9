/*
 * Runs remote API requests for popular files, search suggestions, file searches and related files,
 * and passes each result to every listener registered for that kind of result. Each request
 * reports start, stop and failures to LoadingHandler under a string task key. A successful
 * response with a result goes to the matching CallbackList. A missing result is reported as an
 * exception for popular files and searches but ignored for suggestions and related files. On an
 * API error only an exception is reported; no stop is sent from that path.
 */
package cz.dorlevik.fastshare.services.downloads;

import android.util.Log;

import cz.dorlevik.fastshare.api.callback.ModelCallback;
import cz.dorlevik.fastshare.api.client.ApiClient;
import cz.dorlevik.fastshare.api.dto.response.AlterSearchResponse;
import cz.dorlevik.fastshare.api.dto.response.ResultListResponse;
import cz.dorlevik.fastshare.api.dto.response.SearchResponse;
import cz.dorlevik.fastshare.api.exception.ApiCallException;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.callbacks.CallbackAction;
import cz.dorlevik.fastshare.services.callbacks.CallbackList;
import cz.dorlevik.fastshare.services.loading.LoadingHandler;
import cz.dorlevik.fastshare.services.downloads.callbacks.RelatedFilesCallback;
import cz.dorlevik.fastshare.services.downloads.callbacks.PopularFilesCallback;
import cz.dorlevik.fastshare.services.downloads.callbacks.SearchFilesCallback;
import cz.dorlevik.fastshare.services.downloads.callbacks.SuggestionCallback;

public class DownloadedFilesService {

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static DownloadedFilesService instance;

    private static String TAG = "DownloadedFilesService";

    /**
     * Double-checked creation under the class lock, so concurrent first callers get one instance.
     */
    public static DownloadedFilesService getInstance(){
        if (instance == null){
            synchronized (DownloadedFilesService.class) {
                if (instance == null) {
                    instance = new DownloadedFilesService();
                }
            }
        }
        return instance;
    }

    /**
     * One listener list per result kind; the constructor names each list with a task string.
     */
    private CallbackList<SearchFilesCallback> searchFilesListeners;

    private CallbackList<RelatedFilesCallback> relatedFilesListeners;

    private CallbackList<PopularFilesCallback> popularFilesListeners;

    private CallbackList<SuggestionCallback> suggestionListeners;

    private DownloadedFilesService() {
        searchFilesListeners = new CallbackList<>("search_files_task");
        relatedFilesListeners = new CallbackList<>("related_files_task");
        popularFilesListeners = new CallbackList<>("get_popular_files_task");
        suggestionListeners = new CallbackList<>("suggestion_task");
    }

    ///LISTENERS

    public void addPopularFilesListener(PopularFilesCallback callback){
        // Listeners stay registered until removePopularFilesListener is called with the same
        // callback.
        popularFilesListeners.register(callback);
    }

    public void removePopularFilesListener(PopularFilesCallback callback){
        popularFilesListeners.unregister(callback);
    }



    public void addSearchFilesListener(SearchFilesCallback callback){
        searchFilesListeners.register(callback);
    }

    public void removeSearchFilesListener(SearchFilesCallback callback){
        searchFilesListeners.unregister(callback);
    }



    public void addRelatedFilesListener(RelatedFilesCallback callback){
        relatedFilesListeners.register(callback);
    }

    public void removeRelatedFilesListener(RelatedFilesCallback callback){relatedFilesListeners.unregister(callback);}



    public void addSuggestionListener(SuggestionCallback callback){
        suggestionListeners.register(callback);
    }

    public void removeSuggestionListener(SuggestionCallback callback){suggestionListeners.unregister(callback);}


    ///LOADING


    public void loadPopularFiles(int page) {
        // Popular files report under "search_files_task", the same key searchFiles uses, not the
        // name given to the popular listener list.
        LoadingHandler.getInstance().notifyStart("search_files_task");
        ApiClient.getInstance().getTopFiles(page, new ModelCallback<SearchResponse>() {
            @Override
            public void onSuccess(final SearchResponse response) {
                // A null search part means the server returned no results; its response value is
                // wrapped in an AppException for LoadingHandler.
                if (response.getSearch() != null) {
                    popularFilesListeners.forEachCallback(new CallbackAction<PopularFilesCallback>() {
                        @Override
                        public void call(PopularFilesCallback callback) {
                            callback.onSearchResultReady(response.getSearch());
                        }
                    });
                } else {
                    LoadingHandler.getInstance().notifyException("search_files_task", new AppException(response.getResponse()));
                }
                // Stop is reported after either branch, so a failed lookup still ends the loading
                // state.
                LoadingHandler.getInstance().notifyStop("search_files_task");
            }

            @Override
            public void onError(ApiCallException e) {
                // Only the exception is reported here; loading listeners receive no stop from this
                // path.
                LoadingHandler.getInstance().notifyException("search_files_task", new AppException(e));
                Log.e("search_files_task",e.getMessage(),e);
            }
        });
    }

    public void loadSuggestions(final String query) {
        LoadingHandler.getInstance().notifyStart("suggestion_task");
        ApiClient.getInstance().searchSuggestions(query, new ModelCallback<ResultListResponse>() {
            @Override
            public void onSuccess(final ResultListResponse response) {
                // A null result list is silently skipped: no listener is called and no exception
                // is raised.
                if (response.getResult() != null) {
                    suggestionListeners.forEachCallback(new CallbackAction<SuggestionCallback>() {
                        @Override
                        public void call(SuggestionCallback callback) {
                            callback.onStringsLoaded(response.getResult());
                        }
                    });
                }
                LoadingHandler.getInstance().notifyStop("suggestion_task");
            }

            @Override
            public void onError(ApiCallException e) {
                LoadingHandler.getInstance().notifyException("suggestion_task", new AppException(e));
                Log.e("suggestion_task",e.getMessage(),e);
            }
        });
    }

    public void searchFiles(String query, int page) {
        // Shares the loading key with loadPopularFiles, so loading listeners cannot tell the two
        // requests apart.
        LoadingHandler.getInstance().notifyStart("search_files_task");
        ApiClient.getInstance().searchFiles(query, page, new ModelCallback<SearchResponse>() {
            @Override
            public void onSuccess(final SearchResponse response) {
                // Search listeners get onSearchResultLoaded, while popular-file listeners get
                // onSearchResultReady for the same response type.
                if (response.getSearch() != null) {
                    searchFilesListeners.forEachCallback(new CallbackAction<SearchFilesCallback>() {
                        @Override
                        public void call(SearchFilesCallback callback) {
                            callback.onSearchResultLoaded(response.getSearch());
                        }
                    });
                } else {
                    LoadingHandler.getInstance().notifyException("search_files_task", new AppException(response.getResponse()));
                }
                LoadingHandler.getInstance().notifyStop("search_files_task");
            }

            @Override
            public void onError(ApiCallException e) {
                LoadingHandler.getInstance().notifyException("search_files_task", new AppException(e));
                Log.e("search_files_task",e.getMessage(),e);
            }
        });
    }



    public void loadRelatedFiles(FileInfo fileInfo) {
        LoadingHandler.getInstance().notifyStart("related_files_task");
        // Related files come from the detail request for this file's id; only the alternatives
        // list is passed on.
        ApiClient.getInstance().getFileDetail(fileInfo.getFileId(), new ModelCallback<AlterSearchResponse>() {
            @Override
            public void onSuccess(final AlterSearchResponse response) {
                // Without alternatives the listeners are not called, but stop is still reported.
                if (response.getSearchAlter() != null) {
                    relatedFilesListeners.forEachCallback(new CallbackAction<RelatedFilesCallback>() {
                        @Override
                        public void call(RelatedFilesCallback callback) {
                            callback.onFilesLoaded(response.getSearchAlter().getFiles());
                        }
                    });
                }
                LoadingHandler.getInstance().notifyStop("related_files_task");
            }

            @Override
            public void onError(ApiCallException e) {
                LoadingHandler.getInstance().notifyException("related_files_task", new AppException(e));
                Log.e("related_files_task",e.getMessage(),e);
            }
        });
    }


}
