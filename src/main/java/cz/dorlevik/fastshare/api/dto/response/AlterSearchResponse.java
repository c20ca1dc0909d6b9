/*
 * Gson-mapped reply that carries a SearchResult read from the JSON key search_alter, plus the
 * inherited response string.
 */
package cz.dorlevik.fastshare.api.dto.response;

import com.google.gson.annotations.SerializedName;

import cz.dorlevik.fastshare.models.SearchResult;

public class AlterSearchResponse extends BaseResponse {
    @SerializedName("search_alter")
    private SearchResult searchAlter;

    public SearchResult getSearchAlter() {
        return searchAlter;
    }
}
