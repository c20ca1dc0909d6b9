/*
 * Drives a single screen that switches between login, sign-up and password-reset forms, plus
 * Facebook sign-in and an app-language picker. Each show*Mode method shows and hides fields,
 * records the mode in screenType and rewires the submit button and keyboard actions to the
 * matching attempt method. The attempt methods validate the input, disable the submit button and
 * call UserManager. The results come back through the callback methods, which are registered in
 * onViewCreated and removed in onDestroyView. screenType is saved in the instance state, restored
 * in onCreate and applied once the views exist, so the same form returns after recreation.
 */
package cz.dorlevik.fastshare.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.api.dto.response.ProfileResponse;
import cz.dorlevik.fastshare.log.Logger;
import cz.dorlevik.fastshare.models.FileType;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.account.task.LoginCallback;
import cz.dorlevik.fastshare.services.account.task.RegisterCallback;
import cz.dorlevik.fastshare.services.account.task.ResetPasswordCallback;
import cz.dorlevik.fastshare.storage.LocaleHelper;
import cz.dorlevik.fastshare.ui.adapters.FileTypeSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three UserManager callback interfaces so that login, registration and
 * reset-password results all come back to this fragment.
 */
public class LoginFragment extends BaseFragment implements LoginCallback, RegisterCallback, ResetPasswordCallback {
    /**
     * Mode ids stored in screenType and written to the saved-state bundle; any other value falls
     * back to the login mode in onViewCreated.
     */
    private static final int TYPE_LOGIN = 1;
    private static final int TYPE_REGISTER = 2;
    private static final int TYPE_FORGOT_PASSWORD = 3;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText passwordRepeatInput;
    private EditText emailInput;
    private Button submitButton;
    private View logoView;
    private View forgotPasswordButton;
    private View registerText;
    /**
     * Starts as login and is overwritten by every show*Mode call, so it always names the form last
     * shown and is the value saved on rotation.
     */
    private int screenType = TYPE_LOGIN;
    private TextView signSwitchText;
    private TextView preSwitchText;
    private Spinner languageSpinner;
    private LoginButton facebookLoginButton;
    /**
     * Created in setupFacebookLogin during onViewCreated; onActivityResult dereferences it, so
     * that setup must run before any activity result arrives.
     */
    private CallbackManager callbackManager;

    /**
     * Attaches an empty arguments bundle; the fragment reads nothing from its arguments.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the mode is restored here; the views do not exist yet, so applying it waits for
        // onViewCreated.
        if (savedInstanceState != null) {
            screenType = savedInstanceState.getInt("screen_type", TYPE_LOGIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gives the logo a shared-element transition name so a fragment transition can animate it.
        ViewCompat.setTransitionName(view.findViewById(R.id.logo), "logo");
        registerText = view.findViewById(R.id.register_text);
        logoView = view.findViewById(R.id.logo);
        usernameInput = (EditText) view.findViewById(R.id.username);
        emailInput = (EditText) view.findViewById(R.id.email);
        passwordRepeatInput = (EditText) view.findViewById(R.id.password_repeat);
        languageSpinner = (Spinner) view.findViewById(R.id.lang);
        signSwitchText = (TextView) view.findViewById(R.id.button_sign_switch);
        preSwitchText = (TextView) view.findViewById(R.id.text_pre_switch);
        forgotPasswordButton = view.findViewById(R.id.button_forgot_password);
        passwordInput = (EditText) view.findViewById(R.id.password);
        submitButton = (Button) view.findViewById(R.id.email_sign_in_button);
        facebookLoginButton = (LoginButton) view.findViewById(R.id.login_button);

        // This listener is temporary: every show*Mode call below installs its own submit listener,
        // and one of them always runs at the end of this method.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPasswordMode();
            }
        });

        // setup spinner language
        final ArrayList<FileType> languages = new ArrayList<>();

        // The list order defines the spinner positions 0 to 3 that the switch below selects, so
        // adding or reordering entries must update both places.
        languages.add(new FileType(R.drawable.flag_cs, getString(R.string.lang_czech), "cs"));
        languages.add(new FileType(R.drawable.flag_sk, getString(R.string.lang_slovak), "sk"));
        languages.add(new FileType(R.drawable.flag_en, getString(R.string.lang_english), "en"));
        languages.add(new FileType(R.drawable.flag_pl, getString(R.string.lang_polski), "pl"));

        languageSpinner.setAdapter(new FileTypeSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, languages));

        // Preselects the stored language, e.g. "sk" selects position 1. A code outside these four
        // cases leaves the spinner's default selection in place.
        switch (LocaleHelper.getLanguage(getActivity())) {
            case "cs":
                languageSpinner.setSelection(0);
                break;
            case "sk":
                languageSpinner.setSelection(1);
                break;
            case "en":
                languageSpinner.setSelection(2);
                break;
            case "pl":
                languageSpinner.setSelection(3);
                break;
        }

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String code = languages.get(position).getCode();

                // Changing the locale only when the picked code differs (case-insensitively) keeps
                // recreate from looping: after recreation the spinner is preset to the stored
                // code, so a selection callback for that item changes nothing.
                if (!LocaleHelper.getLanguage(getActivity()).equalsIgnoreCase(code)) {
                    LocaleHelper.setLocale(getActivity(), code);
                    getActivity().recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // setup facebook login events
        setupFacebookLogin();

        // Paired with the removals in onDestroyView, so UserManager only calls back while this
        // fragment's views exist.
        UserManager.getInstance().addLoginListener(this);
        UserManager.getInstance().addRegisterListener(this);
        UserManager.getInstance().addResetPasswordListener(this);

        // Applies the restored or default mode now that every view field is assigned, since the
        // show*Mode methods touch all of them.
        switch (screenType) {
            case TYPE_LOGIN:
                showLoginMode();
                break;
            case TYPE_FORGOT_PASSWORD:
                showResetPasswordMode();
                break;
            case TYPE_REGISTER:
                showSignUpMode();
                break;
            default:
                showLoginMode();
        }
    }

    private void setupFacebookLogin() {

        // The email permission is requested because the graph callback below reads the "email"
        // field.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Binding the button to this fragment sends the Facebook login result to this fragment's
        // onActivityResult, which passes it to callbackManager.
        facebookLoginButton.setFragment(this);
        callbackManager = CallbackManager.Factory.create();

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                // On a graph error the details are logged and the error message is
                                // shown as a toast; no app login is attempted.
                                if (response.getError() != null) {
                                    Logger.logLong("FB login - " + response.toString());

                                    Toast.makeText(getActivity(), response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        // JSONObject.getString throws if a key is missing, e.g.
                                        // when the profile has no email, so in that case
                                        // loginWithFacebook is not called and the exception is
                                        // only logged.
                                        UserManager.getInstance().loginWithFacebook(object.getString("id"), object.getString("name"), object.getString("email"));
                                    } catch (JSONException e) {
                                        Logger.logException(e);
                                        Log.e("LoginFragment", e.getMessage(), e);
                                    }
                                }

                                // Runs on both branches, so the Facebook SDK session is always
                                // ended after the profile query, and the app account login depends
                                // only on UserManager.
                                LoginManager.getInstance().logOut();
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the /me response to the listed profile fields; the callback reads id,
                // name and email.
                parameters.putString("fields", "id,name,link, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("LoginFragment", "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("LoginFragment", exception.getMessage(), exception);
                Logger.logException(exception);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the listeners here stops UserManager from calling methods that touch views
        // which no longer exist.
        UserManager.getInstance().removeLoginListener(this);
        UserManager.getInstance().removeRegisterListener(this);
        UserManager.getInstance().removeResetPasswordListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate with the same key and a default of TYPE_LOGIN.
        outState.putInt("screen_type", screenType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Required for the Facebook button: without this forwarding, the callback registered in
        // setupFacebookLogin never receives the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows username and password, hides email and the repeat field, and makes both the submit
     * button and the keyboard action on the password field start a login.
     */
    private void showLoginMode() {
        screenType = TYPE_LOGIN;
        logoView.setVisibility(View.VISIBLE);
        registerText.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        usernameInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        passwordRepeatInput.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
        // Hints are uppercased with the device's default locale, so the case conversion follows
        // that locale rather than the app language chosen in the spinner.
        emailInput.setHint(getString(R.string.prompt_email).toUpperCase(Locale.getDefault()));
        usernameInput.setHint(getString(R.string.prompt_username).toUpperCase(Locale.getDefault()));
        passwordInput.setHint(getString(R.string.prompt_password).toUpperCase(Locale.getDefault()));
        passwordRepeatInput.setHint(getString(R.string.prompt_password_retype).toUpperCase(Locale.getDefault()));
        passwordRepeatInput.setImeActionLabel(null, EditorInfo.IME_NULL);
        passwordRepeatInput.setOnEditorActionListener(null);
        emailInput.setOnEditorActionListener(null);
        emailInput.setImeActionLabel(null, EditorInfo.IME_NULL);
        // Gives the password field's keyboard action key the login label; the action id passed
        // here is 100.
        passwordInput.setImeActionLabel(getString(R.string.action_login), 100);
        emailInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordRepeatInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        // Returns true for any editor action without checking the id, so every keyboard action
        // from the password field triggers a login attempt.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                attemptLogin();
                return true;
            }
        });

        signSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUpMode();
            }
        });
        signSwitchText.setText(R.string.sign_up);

        preSwitchText.setText(R.string.new_to_fastshare);
        submitButton.setText(R.string.action_login);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Shows all four inputs and the register heading instead of the logo; the submit button and
     * the Send action on the repeat field both lead to attemptRegister.
     */
    private void showSignUpMode() {
        screenType = TYPE_REGISTER;
        logoView.setVisibility(View.GONE);
        registerText.setVisibility(View.VISIBLE);
        forgotPasswordButton.setVisibility(View.GONE);
        usernameInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        passwordRepeatInput.setVisibility(View.VISIBLE);
        emailInput.setVisibility(View.VISIBLE);

        signSwitchText.setText(R.string.login);
        signSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginMode();
            }
        });

        preSwitchText.setText(R.string.already_have_an_account);
        submitButton.setText(R.string.action_register);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
        passwordInput.setImeActionLabel(null, EditorInfo.IME_NULL);
        emailInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailInput.setImeActionLabel(null, EditorInfo.IME_NULL);
        passwordInput.setOnEditorActionListener(null);
        emailInput.setOnEditorActionListener(null);
        // Moves the Send action to the repeat field, the last input in this form, and the lines
        // above clear the login-mode action on the password field.
        passwordRepeatInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        passwordRepeatInput.setImeActionLabel(getString(R.string.action_register), 100);
        passwordRepeatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Unlike the login-mode listener, only IME_ACTION_SEND registers; other actions
                // return false so the keyboard's default handling still runs.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Leaves only the email field visible and routes both the submit button and the email field's
     * keyboard action to attemptPasswordReset.
     */
    private void showResetPasswordMode() {
        screenType = TYPE_FORGOT_PASSWORD;
        logoView.setVisibility(View.VISIBLE);
        registerText.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        passwordRepeatInput.setVisibility(View.GONE);
        emailInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.GONE);
        usernameInput.setVisibility(View.GONE);
        submitButton.setText(R.string.reset_password);
        // The switch link from the reset form leads to sign-up, and this mode keeps whatever text
        // the link already showed.
        signSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUpMode();
            }
        });
        preSwitchText.setText(R.string.new_to_fastshare);
        passwordInput.setImeActionLabel(null, EditorInfo.IME_NULL);
        passwordRepeatInput.setImeActionLabel(null, EditorInfo.IME_NULL);
        // Labels the email field's action key with the reset text; its listener below starts a
        // reset for any action.
        emailInput.setImeActionLabel(getString(R.string.reset_password), EditorInfo.IME_NULL);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPasswordReset();
            }
        });
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                attemptPasswordReset();
                return true;
            }
        });
    }

    /**
     * Validates and then sends the credentials; the button is disabled until onFailure turns it
     * back on.
     */
    private void attemptLogin() {
        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        // Check for a non-empty username.
        if (TextUtils.isEmpty(username)) {
            usernameInput.setError(getString(R.string.error_field_required));
            focusView = usernameInput;
            cancel = true;
        }

        // The username check runs after the password check, so when both fields fail, focusView
        // ends up on the username field.
        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // checked form field with an error.
            focusView.requestFocus();
        } else {
            // disable login submit button
            submitButton.setEnabled(false);
            // The button stays disabled while the request runs, which prevents duplicate
            // submissions; only onFailure and onEmailSent re-enable it.
            showLoading();

            UserManager.getInstance().login(usernameInput.getText().toString(), passwordInput.getText().toString());
        }
    }

    /**
     * Runs the checks in the order password, repeat, username, email, and the last failing field
     * takes the focus. Example: password "abc" and an empty email both fail, and focus lands on
     * email.
     */
    private void attemptRegister() {
        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);
        emailInput.setError(null);

        // Store values at the time of the register attempt.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String passwordRepeat = passwordRepeatInput.getText().toString();
        String email = emailInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        // Check for a valid password match.
        if (!passwordRepeat.equals(password)) {
            passwordRepeatInput.setError(getString(R.string.error_password_not_match));
            focusView = passwordRepeatInput;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameInput.setError(getString(R.string.error_field_required));
            focusView = usernameInput;
            cancel = true;
        } else if (!isUsernameValid(username)) {
            usernameInput.setError(getString(R.string.error_invalid_email));
            focusView = usernameInput;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailInput.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            cancel = true;
        }

        // focusView is non-null here because every check that sets cancel also sets focusView.
        if (cancel) {
            // There was an error; don't attempt registration and focus the last
            // checked form field with an error.
            focusView.requestFocus();
        } else {
            // disable login submit button
            submitButton.setEnabled(false);
            showLoading();

            UserManager.getInstance().register(username, password, email);
        }
    }

    /**
     * There is no separate empty check here, because isEmailValid also rejects an empty string.
     */
    private void attemptPasswordReset() {
        // Reset errors.
        emailInput.setError(null);
        String email = emailInput.getText().toString();

        if (isEmailValid(email)) {
            // disable login submit button
            submitButton.setEnabled(false);
            showLoading();

            UserManager.getInstance().requestPasswordReset(email);
        } else {
            emailInput.setError(getString(R.string.error_invalid_email));
            emailInput.requestFocus();
        }
    }

    private boolean isUsernameValid(String username) {
        return !username.isEmpty();
    }

    private boolean isPasswordValid(String password) {
        // Strictly greater than 4, so the minimum accepted length is five characters.
        return password.length() > 4;
    }

    private boolean isEmailValid(String email) {
        // The emptiness check comes first, so null or empty input returns false without running
        // the pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onLoggedIn() {

    }

    @Override
    public void onStarted(String taskId) {
    }

    @Override
    public void onComplete(String taskId) {
    }

    /**
     * Only re-enables the submit button so the user can retry; this method does nothing else with
     * the error or the task id.
     */
    @Override
    public void onFailure(final String taskId, final AppException e) {
        submitButton.setEnabled(true);
    }

    @Override
    public void onRegistered(ProfileResponse profileResponse) {

    }

    @Override
    public void onEmailSent() {
        // After the reset email is sent, the form goes back to the login mode, ready to submit.
        showMessage(R.string.info, R.string.check_email);
        submitButton.setEnabled(true);
        showLoginMode();
    }
}
