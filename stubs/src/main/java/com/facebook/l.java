// Stand-in for a Facebook Graph response: a() is its error, null when none.
package com.facebook;

public class l {
    private final FacebookRequestError error;

    l(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError a() {
        return error;
    }
}
