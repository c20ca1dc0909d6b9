/*
 * Hosts LoginFragment and reacts to login, registration and password-reset tasks reported through
 * UserManager listeners. The activity adds itself to UserManager in onCreate and removes itself in
 * onDestroy. Between those calls, onStarted from any task swaps the form for a progress view, and
 * onComplete or onFailure swaps it back. A failure also shows its message in a dialog. A
 * successful login or registration opens MainActivity and finishes this screen, and registration
 * is also logged as a Facebook app event.
 */
package cz.dorlevik.fastshare.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.account.task.LoginCallback;
import cz.dorlevik.fastshare.services.account.task.RegisterCallback;
import cz.dorlevik.fastshare.services.account.task.ResetPasswordCallback;
import cz.dorlevik.fastshare.ui.fragments.LoginFragment;

/**
 * Login screen hosting LoginFragment.
 */
public class LoginActivity extends BaseActivity implements LoginCallback, RegisterCallback, ResetPasswordCallback {

    private View progressView;
    private View contentView;
    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState != null) {
            // After recreation, the fragment saved under "fragment" in onSaveInstanceState is
            // reused instead of creating a second instance.
            loginFragment = (LoginFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
        } else {
            loginFragment = LoginFragment.newInstance();
        }
        showFragment(loginFragment, R.id.content);
        contentView = findViewById(R.id.content);
        progressView = findViewById(R.id.login_progress);
        // Each listener added here is removed again in onDestroy.
        UserManager.getInstance().addLoginListener(this);
        UserManager.getInstance().addRegisterListener(this);
        UserManager.getInstance().addResetPasswordListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserManager.getInstance().removeLoginListener(this);
        UserManager.getInstance().removeRegisterListener(this);
        UserManager.getInstance().removeResetPasswordListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "fragment", loginFragment);
    }

    /**
     * Overridden to swap in a fresh LoginFragment only, so the activity itself is not rebuilt.
     */
    @Override
    public void recreate() {
        loginFragment = LoginFragment.newInstance();
        showFragment(loginFragment, R.id.content);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and set again when the fade ends, so each view ends in the
        // state matching show.
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
        contentView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onLoggedIn() {
        openMainActivity();
    }

    @Override
    public void onRegistered(ProfileResponse profileResponse) {
        logCompleteRegistration();
        openMainActivity();
    }


    public void logCompleteRegistration() {
        Bundle params = new Bundle();
        // The params bundle is empty, so the event name alone records the completed registration.
        AppEventsLogger.newLogger(this).logEvent("fb_mobile_complete_registration", params);
    }

    @Override
    public void onEmailSent() {

    }

    @Override
    public void onStarted(String taskId) {
        showProgress(true);
    }

    @Override
    public void onComplete(String taskId) {
        showProgress(false);
    }

    @Override
    public void onFailure(String taskId, AppException exception) {
        showProgress(false);
        Log.e("LoginActivity", exception.getMessage(), exception);
        showMessageDialog(getString(R.string.error), exception.getMessage());
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the login screen, so Back from MainActivity does not return to it.
        finish();
    }
}
