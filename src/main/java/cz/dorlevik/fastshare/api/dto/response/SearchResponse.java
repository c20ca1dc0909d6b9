/*
 * Gson-mapped reply that carries a SearchResult read from the JSON key search, plus the inherited
 * response string.
 */
package cz.dorlevik.fastshare.api.dto.response;

import com.google.gson.annotations.SerializedName;

import cz.dorlevik.fastshare.models.SearchResult;

public class SearchResponse extends BaseResponse {
    @SerializedName("search")
    private SearchResult search;

    public SearchResult getSearch() {
        return search;
    }
}
