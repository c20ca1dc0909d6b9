/*
 * Listener for a credit lookup, handed the user's credit value on success.
 */
package cz.dorlevik.fastshare.services.account.task;

import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

public interface CreditCallback extends TaskCallback {

	void onCredit(ValueInfo credit);
}
