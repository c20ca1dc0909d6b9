/*
 * Gson-mapped reply that carries a list of strings from the JSON key result; the getter returns
 * that list itself, not a copy.
 */
package cz.dorlevik.fastshare.api.dto.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResultListResponse extends BaseResponse {
    @SerializedName("result")
    private ArrayList<String> result;

    public ArrayList<String> getResult() {
        return result;
    }
}
