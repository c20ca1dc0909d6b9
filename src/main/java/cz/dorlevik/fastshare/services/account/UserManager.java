/*
 * Keeps the signed-in account for the whole process. One lazily created instance holds the current
 * User and a logged-in flag, both restored at construction from a shared-preferences boolean and a
 * serialized "user" file. Login, registration, password reset and credit lookup each call the API
 * client asynchronously, report start, failure and stop to the loading handler under a task key,
 * and on success fire the matching listener list. Each change of account state goes through
 * saveState, which writes the flag, rewrites the user file and pushes the user's details to the
 * logger.
 */
package cz.dorlevik.fastshare.services.account;

import android.content.Context;
import android.util.Log;

import cz.dorlevik.fastshare.App;
import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.api.client.ApiClient;
import cz.dorlevik.fastshare.api.callback.ModelCallback;
import cz.dorlevik.fastshare.api.dto.response.PlainResponse;
import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.api.dto.response.RegisterResponse;
import cz.dorlevik.fastshare.api.dto.response.UserResponse;
import cz.dorlevik.fastshare.api.exception.ApiCallException;
import cz.dorlevik.fastshare.log.Logger;
import cz.dorlevik.fastshare.models.User;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.callbacks.CallbackAction;
import cz.dorlevik.fastshare.services.callbacks.CallbackList;
import cz.dorlevik.fastshare.services.account.task.CreditCallback;
import cz.dorlevik.fastshare.services.account.task.LoginCallback;
import cz.dorlevik.fastshare.services.account.task.RegisterCallback;
import cz.dorlevik.fastshare.services.account.task.ResetPasswordCallback;
import cz.dorlevik.fastshare.services.loading.LoadingHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class UserManager {

	private static String TAG = "UserService";

	private static UserManager instance;

	/**
	 * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
	 * the second test inside the lock stops two threads that both saw null from each building a
	 * manager. The constructor reads preferences and files through App.getInstance(), so that call
	 * must already return the application.
	 */
	public static UserManager getInstance() {
		if (instance == null) {
			synchronized (UserManager.class) {
				if (instance == null) {
					instance = new UserManager();
				}
			}
		}
		return instance;
	}


	/**
	 * Null until a login, a registration or a readable user file sets it; logout leaves it in
	 * place.
	 */
	private User user;

	/**
	 * Persisted under the "logged_in" preference; on its own it does not make isLoggedIn true.
	 */
	private boolean loggedIn = false;

	/**
	 * The login, register, reset and credit lists are named with the same strings that the methods
	 * below pass to the loading handler as task keys.
	 */
	private CallbackList<LoginCallback> loginTask = new CallbackList<LoginCallback>("login_task");
	private CallbackList<LoginCallback> facebookLoginTask = new CallbackList<LoginCallback>("facebook_login_task");
	private CallbackList<RegisterCallback> registerTask = new CallbackList<RegisterCallback>("register_task");
	private CallbackList<ResetPasswordCallback> resetPasswordTask = new CallbackList<ResetPasswordCallback>("reset_password_task");
	private CallbackList<CreditCallback> creditTask = new CallbackList<CreditCallback>("credit_task");

	/**
	 * A missing file skips loading. A file that can't be read or deserialized is only logged, so
	 * user stays null and isLoggedIn returns false even when the stored flag is true.
	 */
	private UserManager() {
		loggedIn = App.getInstance().getPreferences().getBoolean("logged_in", false);
		if(getUserFile().exists()) {
			try {
				loadUser();
			} catch (IOException | ClassNotFoundException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	public void addLoginListener(LoginCallback callback) {
		loginTask.register(callback);
	}

	public void removeLoginListener(LoginCallback callback) {
		loginTask.unregister(callback);
	}

	public void addRegisterListener(RegisterCallback callback) {
		registerTask.register(callback);
	}

	public void removeRegisterListener(RegisterCallback callback) {
		registerTask.unregister(callback);
	}


	public void addResetPasswordListener(ResetPasswordCallback callback) {
		resetPasswordTask.register(callback);
	}

	public void removeResetPasswordListener(ResetPasswordCallback callback) {
		resetPasswordTask.unregister(callback);
	}

	public void addCreditListener(CreditCallback callback) {
		creditTask.register(callback);
	}

	public void removeCreditListener(CreditCallback callback) {
		creditTask.unregister(callback);
	}



	/**
	 * Marks "login_task" started, then sends the credentials. A reply counts as success only when
	 * it carries a user. That user gets the typed login as its user name and is flagged and saved
	 * before the login listeners are told, so listeners already see isLoggedIn as true. A reply
	 * without a user turns its response text into the failure message, and a transport error is
	 * reported and logged.
	 */
	public void login(final String login, String password) {
		LoadingHandler.getInstance().notifyStart("login_task");

		ApiClient.getInstance().login(login, password, new ModelCallback<RegisterResponse>() {
			@Override
			public void onSuccess(RegisterResponse response) {
				if (response.getUser() != null) {
					user = response.getUser();
					user.setUserName(login);
					loggedIn = true;
					saveState();
					loginTask.forEachCallback(new CallbackAction<LoginCallback>() {
						@Override
						public void call(LoginCallback callback) {
							callback.onLoggedIn();
						}
					});
				} else {
					LoadingHandler.getInstance().notifyException("login_task", new AppException(response.getResponse()));
				}
				// Stop is signalled after either branch, so a rejected login ends the loading
				// state just as a successful one does.
				LoadingHandler.getInstance().notifyStop("login_task");
			}

			@Override
			public void onError(ApiCallException exception) {
				LoadingHandler.getInstance().notifyException("login_task", new AppException(exception));
				Log.e("login_task", exception.getMessage(), exception);
			}
		});
	}

	/**
	 * Same flow as login, sharing the "login_task" key and the login listeners. Here the Facebook
	 * user's name is stored as the user name.
	 */
	public void loginWithFacebook(final String facebookUserId, final String facebookUserName, String email) {
		LoadingHandler.getInstance().notifyStart("login_task");

		ApiClient.getInstance().facebookLogin(facebookUserId, facebookUserName, email, new ModelCallback<RegisterResponse>() {
			@Override
			public void onSuccess(RegisterResponse response) {
				if (response.getUser() != null) {
					user = response.getUser();
					user.setUserName(facebookUserName);
					loggedIn = true;
					saveState();
					loginTask.forEachCallback(new CallbackAction<LoginCallback>() {
						@Override
						public void call(LoginCallback callback) {
							callback.onLoggedIn();
						}
					});
				} else {
					LoadingHandler.getInstance().notifyException("login_task", new AppException(response.getResponse()));
				}
				LoadingHandler.getInstance().notifyStop("login_task");
			}

			@Override
			public void onError(ApiCallException exception) {
				LoadingHandler.getInstance().notifyException("login_task", new AppException(exception));
				Log.e("login_task", exception.getMessage(), exception);
			}
		});
	}

	/**
	 * Same pattern as login under "register_task", but listeners get the whole ProfileResponse.
	 * Two server codes, matched ignoring case, become localized messages: "LOGIN_EXISTS" and
	 * "EMAIL_EXISTS". Any other reply without a user passes its raw response text on.
	 */
	public void register(final String login, String password, String email) {
		LoadingHandler.getInstance().notifyStart("register_task");
		ApiClient.getInstance().register(login, password, email, new ModelCallback<ProfileResponse>() {
			@Override
			public void onSuccess(ProfileResponse response) {
				if (response.getUser() != null) {
					user = response.getUser();
					user.setUserName(login);
					loggedIn = true;
					saveState();
					registerTask.forEachCallback(new CallbackAction<RegisterCallback>() {
						@Override
						public void call(RegisterCallback callback) {
							callback.onRegistered(response);
						}
					});
				} else if("LOGIN_EXISTS".equalsIgnoreCase(response.getResponse())) {
					LoadingHandler.getInstance().notifyException("register_task", new AppException(App.getInstance().getString(R.string.error_login_exists)));
				} else if("EMAIL_EXISTS".equalsIgnoreCase(response.getResponse())) {
					LoadingHandler.getInstance().notifyException("register_task", new AppException(App.getInstance().getString(R.string.error_email_exists)));
				} else {
					LoadingHandler.getInstance().notifyException("register_task", new AppException(response.getResponse()));
				}
				LoadingHandler.getInstance().notifyStop("register_task");
			}

			@Override
			public void onError(ApiCallException exception) {
				LoadingHandler.getInstance().notifyException("register_task", new AppException(exception));
				Log.e("register_task", exception.getMessage(), exception);
			}
		});
	}

	/**
	 * Stops the "reset_password_task" loading state before looking at the reply, then branches on
	 * the response text ignoring case. "EMAIL_SENT" fires the listeners and "EMAIL_NOT_FOUND"
	 * becomes a localized failure. Anything else, including a null text, is also sent to the app
	 * logger before being reported.
	 */
	public void requestPasswordReset(String email) {
		LoadingHandler.getInstance().notifyStart("reset_password_task");
		ApiClient.getInstance().requestPasswordReset(email, new ModelCallback<PlainResponse>() {
			@Override
			public void onSuccess(PlainResponse response) {
				LoadingHandler.getInstance().notifyStop("reset_password_task");
				if (response.getResponse() != null && response.getResponse().equalsIgnoreCase("EMAIL_SENT")) {
					resetPasswordTask.forEachCallback(new CallbackAction<ResetPasswordCallback>() {
						@Override
						public void call(ResetPasswordCallback callback) {
							callback.onEmailSent();
						}
					});
				} else if (response.getResponse() != null && response.getResponse().equalsIgnoreCase("EMAIL_NOT_FOUND")) {
					LoadingHandler.getInstance().notifyException("reset_password_task", new AppException(App.getInstance().getString(R.string.email_not_found)));
				} else {
					Logger.logException(new AppException(response.getResponse()));
					LoadingHandler.getInstance().notifyException("reset_password_task", new AppException(response.getResponse()));
				}
			}

			@Override
			public void onError(ApiCallException exception) {
				LoadingHandler.getInstance().notifyException("reset_password_task", new AppException(exception));
				Log.e("reset_password_task", exception.getMessage(), exception);
			}
		});
	}

	/**
	 * Clears only the flag. saveState still rewrites the user file with the current user and
	 * refreshes the logger, and getUser keeps returning that user while isLoggedIn turns false.
	 */
	public void logout() {
		loggedIn = false;
		saveState();
	}

	/**
	 * The credit endpoint signals failure by a non-null response text. When that text is null, the
	 * credit of the returned user goes to the credit listeners. A transport error is reported but
	 * not logged here.
	 */
	public void loadCredit() {
		LoadingHandler.getInstance().notifyStart("credit_task");
		ApiClient.getInstance().getCredit(new ModelCallback<UserResponse>() {
			@Override
			public void onSuccess(final UserResponse response) {
				if(response.getResponse() != null) {
					LoadingHandler.getInstance().notifyException("credit_task",new AppException(response.getResponse()));
				} else {
					creditTask.forEachCallback(new CallbackAction<CreditCallback>() {
						@Override
						public void call(CreditCallback callback) {
							callback.onCredit(response.getUser().getCredit());
						}
					});
				}
				LoadingHandler.getInstance().notifyStop("credit_task");
			}

			@Override
			public void onError(ApiCallException exception) {
				LoadingHandler.getInstance().notifyException("credit_task",new AppException(exception));
			}
		});
	}

	public User getUser() {
		return user;
	}

	/**
	 * Example: the flag is true in preferences but the user file was unreadable at startup, so
	 * user is null and this returns false.
	 */
	public boolean isLoggedIn() {
		return loggedIn && user != null;
	}

	/**
	 * The preference is written with apply, which saves asynchronously, while the user file is
	 * written synchronously. An IOException from the file write is logged, and it also skips
	 * applyUserToSession because both calls sit in one try.
	 */
	private void saveState() {
		App.getInstance().getPreferences().edit().putBoolean("logged_in", loggedIn).apply();
		try {
			saveUser();
			applyUserToSession();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void saveUser() throws IOException {
		// The private "user" file that getUserFile names and loadUser reads; each save replaces
		// its contents with one serialized User.
		FileOutputStream fos = App.getInstance().openFileOutput("user", Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(user);
		os.close();
		fos.close();
	}

	/**
	 * Closing the object stream also closes fis, and the finally closes fis when reading fails.
	 * Corrupt or incompatible data throws to the constructor, and applyUserToSession runs only
	 * after a successful read.
	 */
	private void loadUser() throws IOException, ClassNotFoundException {
		FileInputStream fis = App.getInstance().openFileInput("user");
		try {
			ObjectInputStream is = new ObjectInputStream(fis);
			user = (User) is.readObject();
			is.close();
		} finally {
			fis.close();
		}

		applyUserToSession();
	}

	private File getUserFile() {
		return new File(App.getInstance().getFilesDir(), "user");
	}

	/**
	 * Does nothing without a user. Otherwise it initializes the logger, then sets the name, the
	 * user's hash as the identifier, the credit as amount and unit joined by one space, and the
	 * email.
	 */
	private void applyUserToSession() {
		if(user != null) {
			Logger.initialize(App.getInstance());
			Logger.setUserName(user.getUserName());
			Logger.setUserIdentifier(user.getHash());
			if(user.getCredit() != null) {
				Logger.credit(String.format(Locale.getDefault(), "%s %s", user.getCredit().getAmount(), user.getCredit().getUnit()));
			}
			Logger.setUserEmail(user.getEmail());
		}
	}
}
