// Stand-in for the Facebook SDK's login button: a tap reports the account set by f.setAccount, else "cancelled".
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.h;
import com.facebook.login.f;
import com.facebook.login.g;

import java.util.List;

public class LoginButton extends Button {
    private h<g> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (callback != null) {
                AccessToken token = f.account();
                if (token == null) {
                    callback.a();
                } else {
                    callback.a(new g(token));
                }
            }
        });
    }

    /** The stand-in asks for no permissions. */
    public void setReadPermissions(List<String> permissions) {
    }

    /** The stand-in starts no activity, so it needs no fragment. */
    public void setFragment(Fragment fragment) {
    }

    public void a(com.facebook.e callbackManager, h<g> callback) {
        this.callback = callback;
    }
}
