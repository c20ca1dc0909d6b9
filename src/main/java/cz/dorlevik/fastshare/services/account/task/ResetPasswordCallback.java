/*
 * Listener told that the password reset email was sent.
 */
package cz.dorlevik.fastshare.services.account.task;

import cz.dorlevik.fastshare.services.callback.TaskCallback;

public interface ResetPasswordCallback extends TaskCallback {

	void onEmailSent();
	
}
