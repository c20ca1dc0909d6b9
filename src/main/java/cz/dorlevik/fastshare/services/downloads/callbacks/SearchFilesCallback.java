package cz.dorlevik.fastshare.services.downloads.callbacks;

import cz.dorlevik.fastshare.models.SearchResult;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

/**
 * Callback for file searches; each loaded page of results arrives as one SearchResult.
 */
public interface SearchFilesCallback extends TaskCallback {
    void onSearchResultLoaded(SearchResult searchResult);
}
