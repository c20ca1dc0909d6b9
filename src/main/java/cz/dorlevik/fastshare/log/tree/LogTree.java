package cz.dorlevik.fastshare.log.tree;

import android.content.Context;

/**
 * Backend behind Logger. Each implementation decides how each level is recorded.
 */
public interface LogTree {

    void verbose(String message);

    void debug(String message);

    void credit(String message);

    void info(String message);

    void logException(Throwable t);

    void logLong(String text);

    /**
     * The return value becomes Logger's enabled flag.
     */
    boolean initialize(Context context);
}
