// Stand-in for a Facebook access token: names the signed-in account it was issued for.
package com.facebook;

public class AccessToken {
    final String id;
    final String name;
    final String email;

    public AccessToken(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
