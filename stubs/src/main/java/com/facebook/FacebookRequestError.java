// Stand-in for a Facebook Graph request error: e() is its message.
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String e() {
        return message;
    }
}
