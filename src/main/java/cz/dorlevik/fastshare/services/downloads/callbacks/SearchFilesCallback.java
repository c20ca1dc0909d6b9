package cz.dorlevik.fastshare.services.downloads.callbacks;

import cz.dorlevik.fastshare.models.SearchResult;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

/**
 * Callback fired when a SearchResult is removed, receiving that result.
 */
public interface SearchFilesCallback extends TaskCallback {
    void onSearchResultRemoved(SearchResult searchResult);
}
