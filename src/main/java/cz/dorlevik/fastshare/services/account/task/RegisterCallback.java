/*
 * Listener for a successful registration, handed the server's full profile reply.
 */
package cz.dorlevik.fastshare.services.account.task;

import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

public interface RegisterCallback extends TaskCallback {

	void onRegistered(ProfileResponse response);

}
