/*
 * Holds the error code that an API reply sends under the JSON key response and turns it into text
 * for the user. The code is matched by exact name against the ErrorCode constants, each tied to a
 * string resource, and the text is loaded through the App instance. Equality and hashing use only
 * the raw code string, never the translated text.
 */
package cz.dorlevik.fastshare.api.exception;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;

public class ApiError {

    @Expose
    @SerializedName("response")
    private String response;

    public String getResponse() {
        return response;
    }

    /**
     * Constant names must match the server's codes exactly, because lookup goes through valueOf;
     * renaming a constant silently loses its translation.
     */
    public enum ErrorCode {
        INVALID_LOGIN(R.string.error_invalid_login),
        MISSING_SEARCH_TERM(R.string.error_missing_search_term),
        INVALID_TOKEN(R.string.error_invalid_token),
        MISSING_FILE(R.string.error_missing_file),
        MISSING_FILE_URL(R.string.error_missing_file_url),
        LOGIN_EXISTS(R.string.error_login_exists),
        EMAIL_EXISTS(R.string.error_email_exists),
        INCOMPLETE_REGISTRATION_DATA(R.string.error_incomplete_registration_data);

        private Integer messageResource;

        ErrorCode(int messageResource) {
            this.messageResource = messageResource;
        }


        public Integer getMessageResource() {
            return messageResource;
        }
    }

    /**
     * A response outside these names, or null, is given back as it is.
     */
    public String getMessageText() {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null, and the catch returns the raw code for both; for example, INVALID_TOKEN yields the
        // error_invalid_token string.
        try {
            return ErrorCode.valueOf(response).getMessageResource() != null ? App.getInstance().
                    getString(ErrorCode.valueOf(response).getMessageResource()) : response;
        } catch (IllegalArgumentException | NullPointerException e) {
            return response;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiError)) return false;
        ApiError apiError = (ApiError) o;
        if (getResponse() != null ? !getResponse().equals(apiError.getResponse()) : apiError.getResponse() != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return getResponse() != null ? getResponse().hashCode() : 0;
    }

    @Override
    public String toString() {
        // Printing or logging an ApiError shows the translated text, not the code.
        return getMessageText();
    }
}
