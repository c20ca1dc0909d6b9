package cz.dorlevik.fastshare.api.callback;

import android.util.Log;

import c.b_2;
import c.d;
import c.l;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.api.exception.ApiCallException;
import cz.dorlevik.fastshare.api.exception.ApiError;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;

public abstract class ApiCallback<T> implements d<T> {

    // ------------------------------------------------------------------------
    // CALLBACKS
    // ------------------------------------------------------------------------

    public abstract void onSuccess(T response) ;

    public abstract void onError(ApiCallException ex) ;

    // ------------------------------------------------------------------------
    // OVERRIDES
    // ------------------------------------------------------------------------

    @Override
    public void a(b_2<T> call, l<T> response) {

        if (response.b()) {

            Log.d("API_CALLBACK" , response.c().toString() );

            onSuccess(response.c());
        } else {

            ApiError error;

            try {
                error = new Gson().fromJson(response.d().g(), ApiError.class);
            } catch (IOException | RuntimeException e) {
            	
                Log.e("API_CALLBACK","HTTP error occurred with http code: " + response.a() + " and response body"
                        + "which could not be parsed.", e);
                
                onError(new ApiCallException(App.getInstance().getString(R.string.error_unexpected_server_response),e));
                
                return;
            }

            if (error == null) {
                Log.e("API_CALLBACK","HTTP error occurred with http code: " + response.a() + " and response body"
                        + "which could not be parsed.");
                
              onError(new ApiCallException(App.getInstance().getString(R.string.error_unexpected_server_response)));
                
            } else {
                onError(new ApiCallException(error));
            }


        }
    }

    @Override
    public void a(b_2<T> call, Throwable t) {

        Log.d("API_CALLBACK","onFailure: ERROR during api call: ", t);

        // Check for connection refused exception
        if (t instanceof ConnectException) {
            onError(new ApiCallException(App.getInstance().getString(R.string.error_no_internet_connection), t));
        
        // Check for socket timeout exception
        } else if (t instanceof InterruptedIOException) {
            onError(new ApiCallException(App.getInstance().getString(R.string.error_socket_time_out), t));
        
        // Check for GSON exception
        }else if(t instanceof JsonSyntaxException) {
            onError(new ApiCallException(App.getInstance().getString(R.string.error_unexpected_server_response), t));
        
        // Unexpected exception
        } else {
            onError(new ApiCallException("Unknown error {" + t.getClass() + "}", t));
        }
    }
}
