/*
 * Checked exception for failed API calls. The ApiError constructor uses that error's translated
 * text as the message; the other two take a plain message and leave the error null.
 */
package cz.dorlevik.fastshare.api.exception;

public class ApiCallException extends Exception{
    private final ApiError response;

    public ApiCallException(ApiError response) {
        super(response.getMessageText());
        this.response = response;
    }

    public ApiCallException(String message, Throwable throwable) {
        super(message, throwable);
        response = null;
    }

    public ApiCallException(String message) {
        super(message);
        response = null;
    }
}
