package cz.dorlevik.fastshare.services.callbacks;

import android.util.Log;

import cz.dorlevik.fastshare.services.loading.LoadingHandler;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

import java.util.ArrayList;

/**
 * Callbacks of one tag. Each register or unregister is mirrored in LoadingHandler under the same
 * tag, so registering while that tag has running tasks calls onStarted at once.
 */
public class CallbackList<CALLBACKTYPE extends TaskCallback> {
	private final ArrayList<CALLBACKTYPE> callbacks = new ArrayList<>();
	private final String tag;


	public CallbackList(String tag) {
		this.tag = tag;
	}

	public boolean register(CALLBACKTYPE callback) {
		Log.d(tag, "register: registering callback");
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
			LoadingHandler.getInstance().addListener(tag, callback);
			return true;
		} else {
			Log.w(tag, "register: callback already added");
			return false;
		}
	}

	public boolean unregister(CALLBACKTYPE callback) {
		Log.d(tag, "register: removing callback");
		if (!callbacks.remove(callback)) {
			Log.w(tag, "unregister: callback unregistered before adding");
			return false;
		} else {
			LoadingHandler.getInstance().removeListener(tag, callback);
			return true;
		}
	}

	public void forEachCallback(CallbackAction<CALLBACKTYPE> action) {
		Log.d(tag, "register: applying function on all callback");
		// Loops over the live list. Registering or unregistering from inside the action throws
		// ConcurrentModificationException.
		for (CALLBACKTYPE callback : callbacks) {
			action.call(callback);
		}
	}
}
