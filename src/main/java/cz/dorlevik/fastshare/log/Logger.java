/*
 * Static facade over one lazily created Logger that forwards crash-report calls to a LogTree,
 * which the constructor always sets to a CrashlyticsTree. initialize has to run first: it calls
 * the tree's initialize and stores the result as the enabled flag. Until then, each of the six
 * forwarding calls is dropped without effect. Each static method gets the instance and calls a
 * private method, which checks the flag before delegating to the tree.
 */
package cz.dorlevik.fastshare.log;

import android.content.Context;

import cz.dorlevik.fastshare.log.tree.CrashlyticsTree;
import cz.dorlevik.fastshare.log.tree.LogTree;

public class Logger {
    private boolean enabled;
    private LogTree tree;

    private static Logger instance = null;

    /**
     * The second null check inside the class lock means that two threads which both saw null on
     * the first check still build only one instance.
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

    public static void setUserIdentifier(String identifier) {
        getInstance().sendUserIdentifier(identifier);
    }

    public static void setUserEmail(String email) {
        getInstance().sendUserEmail(email);
    }

    public static void credit(String message) {
        getInstance().creditMessage(message);
    }

    public static void setUserName(String name) {
        getInstance().sendUserName(name);
    }

    public static void logLong(String message) {
        getInstance().logLongMessage(message);
    }

    private Logger() {
        tree = new CrashlyticsTree();
    }

    /**
     * The tree's return value decides whether any later call reaches it; calling initialize again
     * reruns the tree's setup.
     */
    private void initTree(Context context) {
        enabled = tree.initialize(context);
    }

    private void logThrowable(Throwable t) {
        if(isEnabled())
            tree.logException(t);
    }

    private void sendUserName(String name) {
        if(isEnabled())
            tree.setUserName(name);
    }

    private void sendUserIdentifier(String identifier) {
        if (isEnabled())
            tree.setUserIdentifier(identifier);
    }

    private void sendUserEmail(String email) {
        if (isEnabled())
            tree.setUserEmail(email);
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
