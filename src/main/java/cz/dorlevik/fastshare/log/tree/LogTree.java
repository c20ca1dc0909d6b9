package cz.dorlevik.fastshare.log.tree;

import android.content.Context;

/**
 * Backend behind Logger. Each implementation decides how each value is recorded.
 */
public interface LogTree {

    void setUserName(String name);

    void setUserEmail(String email);

    void credit(String message);

    void setUserIdentifier(String identifier);

    void logException(Throwable t);

    void logLong(String text);

    /**
     * The return value becomes Logger's enabled flag.
     */
    boolean initialize(Context context);
}
