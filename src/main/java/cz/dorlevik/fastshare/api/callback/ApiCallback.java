/*
 * Adapts Retrofit's Callback into two outcomes, onSuccess with the parsed body or onError with an
 * ApiCallException. onResponse handles replies that arrived. A 2xx reply goes to onSuccess, and
 * any other status is parsed from the error body into an ApiError. onFailure handles transport or
 * parse failures by mapping the exception type to a localized message. Those messages come from
 * App.getInstance(), so the Application must already be created.
 */
package cz.dorlevik.fastshare.api.callback;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.api.exception.ApiCallException;
import cz.dorlevik.fastshare.api.exception.ApiError;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;

public abstract class ApiCallback<T> implements Callback<T> {

    // ------------------------------------------------------------------------
    // CALLBACKS
    // ------------------------------------------------------------------------

    public abstract void onSuccess(T response) ;

    public abstract void onError(ApiCallException ex) ;

    // ------------------------------------------------------------------------
    // OVERRIDES
    // ------------------------------------------------------------------------

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        if (response.isSuccessful()) {

            // Logs the body through toString() before delivering it to onSuccess.
            Log.d("API_CALLBACK" , response.body().toString() );

            onSuccess(response.body());
        } else {

            ApiError error;

            try {
                // Reads the raw error body and lets Gson map it onto ApiError; a read or parse
                // failure goes to the catch.
                error = new Gson().fromJson(response.errorBody().string(), ApiError.class);
            } catch (IOException | RuntimeException e) {
            	
                Log.e("API_CALLBACK","HTTP error occurred with http code: " + response.code() + " and response body"
                        + "which could not be parsed.", e);
                
                onError(new ApiCallException(App.getInstance().getString(R.string.error_unexpected_server_response),e));
                
                // Returning here stops before the null check, where error would be unassigned.
                return;
            }

            // Gson returns null for an empty body, so an empty error reply also gets the generic
            // server-response message.
            if (error == null) {
                Log.e("API_CALLBACK","HTTP error occurred with http code: " + response.code() + " and response body"
                        + "which could not be parsed.");
                
              onError(new ApiCallException(App.getInstance().getString(R.string.error_unexpected_server_response)));
                
            } else {
                onError(new ApiCallException(error));
            }


        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        Log.d("API_CALLBACK","onFailure: ERROR during api call: ", t);

        // Check for connection refused exception
        if (t instanceof ConnectException) {
            onError(new ApiCallException(App.getInstance().getString(R.string.error_no_internet_connection), t));
        
        // Check for socket timeout exception
        } else if (t instanceof InterruptedIOException) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so read and connect
            // timeouts land here.
            onError(new ApiCallException(App.getInstance().getString(R.string.error_socket_time_out), t));
        
        // Check for GSON exception
        }else if(t instanceof JsonSyntaxException) {
            onError(new ApiCallException(App.getInstance().getString(R.string.error_unexpected_server_response), t));
        
        // Unexpected exception
        } else {
            // Any other throwable gets a message built from its class name instead of a localized
            // string.
            onError(new ApiCallException("Unknown error {" + t.getClass() + "}", t));
        }
    }
}
