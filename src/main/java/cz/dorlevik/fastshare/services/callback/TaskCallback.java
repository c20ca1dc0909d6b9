/*
 * Lifecycle hooks every task listener shares, each given the task's id.
 */
package cz.dorlevik.fastshare.services.callback;

import cz.dorlevik.fastshare.services.AppException;

public interface TaskCallback {

	void onStarted(String taskId);

	void onFailure(String taskId, AppException exception);

	void onComplete(String taskId);
}
