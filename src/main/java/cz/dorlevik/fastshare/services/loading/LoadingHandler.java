/*
 * One process-wide instance keeps a TaskCounter per tag. notifyStart, notifyStop and
 * notifyException change those counts and fire events only on edges, when a tag goes from zero
 * running tasks to one or back to zero. Untagged listeners follow the sum over all tags.
 * CallbackList registers and unregisters here under its own tag. Each notifyStart needs one
 * matching notifyStop or notifyException for the same tag, or the counts drift.
 */
package cz.dorlevik.fastshare.services.loading;

import android.util.Log;

import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Counts running tasks per tag and tells listeners: onStarted when a tag's first task starts,
 * onComplete when its last stops, onFailure on an exception.
 */
public class LoadingHandler {
	private static LoadingHandler instance;

	/**
	 * Gates every log helper in this class; messages are still built when it is false.
	 */
	private static boolean debugLogging = true;
	private static String TAG = "LoadingHandler";

	private HashMap<String, ArrayList<TaskCallback>> listenersByTag = new HashMap<>();
	/**
	 * Entries are created on a tag's first start and never removed, so a finished tag stays with a
	 * count of 0.
	 */
	private HashMap<String, TaskCounter> counters = new HashMap<>();
	// Listeners without a tag are notified when the first task starts and when all tasks have stopped
	private ArrayList<TaskCallback> nullTagListeners = new ArrayList<>();

	/**
	 * Creates the instance lazily; only this creation takes a lock.
	 */
	public static LoadingHandler getInstance() {
		if (instance == null) {
			synchronized (LoadingHandler.class) {
				if (instance == null) {
					instance = new LoadingHandler();
				}
			}
		}

		return instance;
	}

	private LoadingHandler() {
	}

	public void addListener(String tag, TaskCallback listener) {
		if (tag == null) {
			if (!nullTagListeners.contains(listener)) {
				nullTagListeners.add(listener);
			} else {
				logWarning("Null listener instance added twice!");
			}
		} else {
			if (!listenersByTag.containsKey(tag)) {
				listenersByTag.put(tag, new ArrayList<TaskCallback>());
			}

			ArrayList<TaskCallback> listeners = listenersByTag.get(tag);

			if (!listeners.contains(listener)) {
				listeners.add(listener);
			} else {
				logWarning(tag + " listener instance added twice!");
			}

			// A listener added while the tag already has running tasks gets onStarted at once, so
			// it does not miss the start. Untagged listeners get no such replay.
			if (counters.containsKey(tag)) {
				TaskCounter counter = counters.get(tag);

				if (counter.hasRunningTasks()) {
					listener.onStarted(tag);
				}
			}
		}
	}

	public void removeListener(String tag, TaskCallback listener) {
		if (tag == null) {
			if (!nullTagListeners.remove(listener)) {
				logWarning("Null listener removed before added!");
			}
		} else {
			// An unknown tag and a listener that is not in the list both end in the same warning,
			// with nothing changed.
			if (!listenersByTag.containsKey(tag) || !listenersByTag.get(tag).remove(listener)) {
				logWarning(tag + " listener removed before added!");
			}
		}
	}

	public void notifyStart(String tag) {
		logInfo("Notified of start: " + tag);

		// A null tag throws, so counters only ever hold real tags; untagged listeners are reached
		// through the total instead.
		if (tag == null) {
			throw new RuntimeException("Null not allowed as tag");
		}

		if (!counters.containsKey(tag)) {
			counters.put(tag, new TaskCounter());
		}

		TaskCounter counter = counters.get(tag);
		if (counter.increment()) {
			fireStart(tag);
		}

		logInfo("Running tasks with tag=" + tag + " : " + counter.getCount());

		// Checked after the tag's own event, so a total of 1 means this is the only task running
		// anywhere. With one task already running under A, starting one under B gives 2, and
		// untagged listeners hear nothing.
		if (totalRunningTasks() == 1) {
			logInfo("Firing start event for null callbacks");
			for (TaskCallback listener : nullTagListeners) {
				listener.onStarted(null);
			}
		}
	}

	public void notifyStop(String tag) {
		logError("Notified of stop: " + tag);

		if (tag == null) {
			throw new RuntimeException("Null not allowed as tag");
		}

		// A stop for a tag that never started is ignored apart from the warning, leaving all
		// counts as they were.
		if (!counters.containsKey(tag)) {
			logWarning("Task with tag=" + tag + " stopped before starting!");
			return;
		}

		TaskCounter counter = counters.get(tag);

		if (counter.decrement()) {
			fireStop(tag);
		}

		logInfo("Running tasks with tag=" + tag + " : " + counter.getCount());

		if (totalRunningTasks() == 0) {
			logInfo("Firing stop event for null callbacks");
			for (TaskCallback listener : nullTagListeners) {
				listener.onComplete(null);
			}
		}
	}

	public void notifyException(String tag, AppException exception) {
		logInfo("Notified of exception: " + tag);

		// The failed task is counted as stopped first, so if it was the tag's last task, its
		// listeners get onComplete before onFailure; untagged listeners get no failure event.
		notifyStop(tag);

		if (listenersByTag.containsKey(tag)) {
			for (TaskCallback listener : listenersByTag.get(tag)) {
				logInfo("Notified listener exception: " + tag);
				listener.onFailure(tag, exception);
			}
		}
	}

	private void fireStart(String tag) {
		logInfo("Firing start event for tag=" + tag);

		if (listenersByTag.containsKey(tag)) {
			for (TaskCallback listener : listenersByTag.get(tag)) {
				listener.onStarted(tag);
			}
		}
	}

	private void fireStop(String tag) {
		logInfo("Firing stop event for tag=" + tag);

		if (listenersByTag.containsKey(tag)) {
			for (TaskCallback listener : listenersByTag.get(tag)) {
				listener.onComplete(tag);
			}
		}
	}

	private int totalRunningTasks() {
		int total = 0;

		for (TaskCounter counter : counters.values()) {
			total += counter.getCount();
		}

		return total;
	}

	private static void logError(String message) {
		if (debugLogging) {
			Log.e(TAG, message);
		}
	}

	private static void logInfo(String message) {
		if (debugLogging) {
			Log.i(TAG, message);
		}
	}

	private static void logWarning(String message) {
		if (debugLogging) {
			Log.w(TAG, message);
		}
	}

	// Counts the running tasks of one tag
	private static class TaskCounter {
		private int count = 0;

		TaskCounter() {
		}

		/**
		 * Returns true only on the step from 0 to 1, which is when fireStart runs.
		 */
		boolean increment() {
			count++;

			logInfo("Increase: " + count);
			return count == 1;
		}

		/**
		 * Returns true only when the count reaches exactly 0; going below zero is logged and
		 * returns false.
		 */
		boolean decrement() {
			count--;
			if (count < 0) {
				logError("Loading went below zero!");
			}

			logInfo("Decrease: " + count);
			return count == 0;
		}

		boolean hasRunningTasks() {
			return count > 0;
		}

		int getCount() {
			return count;
		}
	}
}
