// Stand-in for the Facebook login manager (sign-in service can't be had here). No account is signed in
// unless a test calls setAccount(id, name, email); clearAccount() forgets it.
package com.facebook.login;

import android.util.Log;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile AccessToken account;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        Log.i("LoginManager", "logged out");
    }

    /** Test hook: the account a tap on the login button signs in. */
    public static void setAccount(String id, String name, String email) {
        account = new AccessToken(id, name, email);
    }

    public static void clearAccount() {
        account = null;
    }

    /** The signed-in account's token, or null. */
    public static AccessToken account() {
        return account;
    }
}
