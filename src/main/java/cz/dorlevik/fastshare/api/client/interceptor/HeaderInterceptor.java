package cz.dorlevik.fastshare.api.client.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A general header interceptor class for setting header values
 * on ALL api requests.
 * You must call super if you overload the intercept method
 */
public class HeaderInterceptor implements Interceptor {

    protected String headerName;
    protected String headerValue;

    public HeaderInterceptor(String name, String value) {
        headerName = name;
        headerValue = value;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        if (request != null) {
            request = request.newBuilder().header(headerName, headerValue).build();
        }

        return chain.proceed(request);
    }

}
