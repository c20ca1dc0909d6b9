/*
 * Gson maps the JSON key response into a string that subclasses inherit.
 */
package cz.dorlevik.fastshare.api.dto.response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("response")
    private String response;

    public String getResponse() {
        return response;
    }
}
