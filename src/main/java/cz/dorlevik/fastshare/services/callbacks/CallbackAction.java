/*
 * One action, applied to each callback by CallbackList.forEachCallback.
 */
package cz.dorlevik.fastshare.services.callbacks;

public interface CallbackAction<CALLBACKTYPE> {
	void call(CALLBACKTYPE callback);
}
