// Stand-in for the Facebook SDK's callback manager: the stand-in login starts no activity, so no result is its own.
package com.facebook;

import android.content.Intent;

public class e {
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class a_2 {
        public static e a() {
            return new e();
        }
    }
}
