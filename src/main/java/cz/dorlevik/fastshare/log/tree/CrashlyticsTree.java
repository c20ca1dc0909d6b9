/*
 * LogTree backend that sends user details, a credit string, exceptions and long log text to
 * Crashlytics. initialize starts Fabric with the Crashlytics kit, resets the user fields and the
 * credit, and always returns true, so Logger treats it as enabled.
 */
package cz.dorlevik.fastshare.log.tree;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsTree implements LogTree {

    /**
     * setUserIdentifier and setUserEmail replace null with a placeholder. setUserName and credit
     * pass the value through unchanged.
     */
    @Override
    public void setUserIdentifier(String identifier) {
        Crashlytics.setUserIdentifier(formatNullable(identifier));
    }

    @Override
    public void setUserEmail(String email) {
        Crashlytics.setUserEmail(formatNullable(email));
    }

    @Override
    public void credit(String message) {
        Crashlytics.setString("Credit", message);
    }

    @Override
    public void setUserName(String name) {
        Crashlytics.setUserName(name);
    }

    @Override
    public void logException(Throwable t) {
        Crashlytics.logException(t);
    }

    @Override
    public void logLong(String text) {
        // Text is logged in pieces of 2500 characters through recursion; for example, 6000
        // characters are logged as 0–2500, then 2500–5000, then the last 1000.
        final int chunkSize = 2500;
        if(text.length() > chunkSize) {
            Crashlytics.log(text.substring(0, chunkSize));
            logLong(text.substring(chunkSize));
        } else {
            Crashlytics.log(text);
        }
    }

    private String formatNullable(String message) {
        if(message == null)
            message = "* NO VALUE *";

        return message;
    }

    @Override
    public boolean initialize(Context context) {
        Fabric.with(new Fabric.Builder(context).kits(new Crashlytics()).debuggable(true).build());
        // Resets the user fields right after setup: email and identifier get the placeholder text,
        // while name and credit are set to null.
        setUserEmail(null);
        setUserIdentifier(null);
        setUserName(null);
        credit(null);
        return true;
    }
}
