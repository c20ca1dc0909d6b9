/*
 * Task callback whose added method receives one SearchResult when popular files are ready.
 */
package cz.dorlevik.fastshare.services.downloads.callbacks;

import cz.dorlevik.fastshare.models.SearchResult;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

public interface PopularFilesCallback extends TaskCallback {
    void onSearchResultReady(SearchResult searchResult);
}
