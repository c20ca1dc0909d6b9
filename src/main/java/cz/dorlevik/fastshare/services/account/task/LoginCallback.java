/*
 * Listener told when a login has succeeded and stored the user.
 */
package cz.dorlevik.fastshare.services.account.task;

import cz.dorlevik.fastshare.services.callback.TaskCallback;

public interface LoginCallback extends TaskCallback {

	void onLoggedIn();
}
