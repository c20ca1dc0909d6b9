/*
 * Application exception whose no-argument form takes a localized unknown-error message from the
 * App instance, and which can wrap an ApiCallException while keeping its message.
 */
package cz.dorlevik.fastshare.services;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.api.exception.ApiCallException;

public class AppException extends Exception {
	public AppException() {
		super(App.getInstance().getString(R.string.error_unknown));
	}

	public AppException(String detailMessage) {
		super(detailMessage);
	}

	public AppException(ApiCallException cause) {
		super(cause.getMessage(), cause);
	}
}
