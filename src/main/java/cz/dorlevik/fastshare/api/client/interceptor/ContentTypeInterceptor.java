/*
 * Header interceptor that sets Content-Type to application/json on every request.
 */
package cz.dorlevik.fastshare.api.client.interceptor;

public class ContentTypeInterceptor extends HeaderInterceptor {

    public ContentTypeInterceptor() {
        super("Content-Type", "application/json");
    }
}
