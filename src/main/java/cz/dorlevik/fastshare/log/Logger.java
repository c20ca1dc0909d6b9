package cz.dorlevik.fastshare.log;

import android.content.Context;

import cz.dorlevik.fastshare.log.tree.CrashlyticsTree;
import cz.dorlevik.fastshare.log.tree.LogTree;

/**
 * Static facade over a single LogTree. Every call does nothing unless enabled is true.
 */
public class Logger {
    private boolean enabled;
    private LogTree tree;

    private static Logger instance = null;

    /**
     * Lazily created. The second null check inside the lock stops two threads from each creating
     * an instance.
     */
    private static Logger getInstance() {
        if(instance == null) {
            synchronized (Logger.class) {
                if(instance == null)
                    instance = new Logger();
            }
        }
        return instance;
    }

    public static void initialize(Context context) {
        getInstance().initTree(context);
    }

    public static void logException(Throwable t) {
        getInstance().logThrowable(t);
    }

    public static void info(String message) {
        getInstance().infoMessage(message);
    }

    public static void debug(String message) {
        getInstance().debugMessage(message);
    }

    public static void credit(String message) {
        getInstance().creditMessage(message);
    }

    public static void verbose(String message) {
        getInstance().verboseMessage(message);
    }

    public static void logLong(String message) {
        getInstance().logLongMessage(message);
    }

    /**
     * CrashlyticsTree is the only backend this class creates.
     */
    private Logger() {
        tree = new CrashlyticsTree();
    }

    /**
     * The tree's initialize result decides whether later calls reach the tree.
     */
    private void initTree(Context context) {
        enabled = tree.initialize(context);
    }

    private void logThrowable(Throwable t) {
        if(isEnabled())
            tree.logException(t);
    }

    private void verboseMessage(String message) {
        if(isEnabled())
            tree.verbose(message);
    }

    private void infoMessage(String message) {
        if (isEnabled())
            tree.info(message);
    }

    private void debugMessage(String message) {
        if (isEnabled())
            tree.debug(message);
    }

    private void creditMessage(String message) {
        if (isEnabled())
            tree.credit(message);
    }

    private void logLongMessage(String message) {
        if (isEnabled())
            tree.logLong(message);
    }

    private boolean isEnabled() {
        return enabled;
    }
}
