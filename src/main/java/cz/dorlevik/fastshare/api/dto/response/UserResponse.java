/*
 * Gson-mapped reply that carries a User read from the JSON key user, plus the inherited response
 * string.
 */
package cz.dorlevik.fastshare.api.dto.response;

import com.google.gson.annotations.SerializedName;

import cz.dorlevik.fastshare.models.User;

public class UserResponse extends BaseResponse {
    @SerializedName("user")
    private User user;

    public User getUser() {
        return user;
    }
}
