// Stand-in for the Facebook SDK's result callback: success, cancel, error.
package com.facebook;

public interface h<T> {
    void a(T result);

    /** Cancelled. */
    void a();

    void a(FacebookException error);
}
