/*
 * A login screen for the user's account that shows one of three layouts (a start prompt, a login
 * form or a logged-in view) based on the stored logged-in flag and mShowLogin. Typed credentials
 * are written to SettingsManager and a watchlist sync through DataSyncManager serves as the login
 * check; its result sets the stored logged-in flag and account id. On success it navigates back or
 * opens the messenger, and otherwise it shows an error dialog. onCreate reads the arguments,
 * onCreateView binds the views, and onResume attaches listeners and runs updateViews, which also
 * fills the cached settings field that onSyncResponse depends on.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.StatusBarNotification;

public class MyAccountFragment extends AbstractBaseFragment implements View.OnClickListener, TextWatcher,
        TextView.OnEditorActionListener {

    protected static final String SHOW_LOGIN = "my_account_show_login";
    protected static final String SHOW_REGISTER = "my_account_show_register";
    protected static final String LOGIN_SUBTITLE = "login_subtitle";
    /**
     * Shown in the password field instead of a stored password; it is never written back as the
     * password itself.
     */
    private static final String PASSWORD_PLACEHOLDER = "******";
    private static final String KEY_FRAGMENT_TYPE = "KEY_FRAGMENT_TYPE";
    private Button mButtonLogin;
    private Button mButtonRegister;
    private View mLoginStartLayout;
    private View mLoginLayout;
    private View mLoggedinLayout;
    private EditText mEditUser;
    private EditText mEditPassword;
    private Button mButtonStartLogin;
    private Button mButtonLogout;
    private TextView mTextUser;
    private TextView mLabelPasswordLost;
    private boolean mShowLogin;
    private boolean mLoggedIn;
    private SettingsManager settings;
    private boolean mOpenMessenger;
    private boolean mModified;
    private TextView mLabelLoginSubtile;
    private String mLoginSubtile;
    private int highlightColor;
    private ImageView mIconLogin;
    private TextView mTextAccountLogin;
    /**
     * Read from arguments in onCreate, overridden by saved state, and saved again in
     * onSaveInstanceState.
     */
    private int mFragmentType = 0;

    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            boolean showLogin = args.getBoolean(SHOW_LOGIN, false);
            mLoginSubtile = args.getString(LOGIN_SUBTITLE, null);
            mOpenMessenger = args.getBoolean("connect", false);
            mFragmentType = args.getInt(KEY_FRAGMENT_TYPE, 0);

            // Requesting the login form also sets mModified, which is passed to the first
            // updateViews call in onResume.
            if (showLogin) {
                mShowLogin = true;
                mModified = true;
            }
            else {
                boolean showRegister = args.getBoolean(SHOW_REGISTER);
                // The register link is opened only on a fresh creation, so recreating the fragment
                // with saved state does not open it a second time.
                if (showRegister && savedInstanceState == null) {
                    onRegister();
                }
            }

        }

        // A value saved in the instance state takes priority over the one from the arguments.
        if (savedInstanceState != null) {
            mFragmentType = savedInstanceState.getInt(KEY_FRAGMENT_TYPE, mFragmentType);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        highlightColor = getHighlightColor();

        mEditUser = (EditText) view.findViewById(R.id.editAccountUser);
        mEditPassword = (EditText) view.findViewById(R.id.editAccountPassword);
        mEditPassword.setOnEditorActionListener(this);

        mButtonStartLogin = (Button) view.findViewById(R.id.accountStartLoginButton);
        mButtonStartLogin.setBackgroundColor(highlightColor);
        mButtonStartLogin.setOnClickListener(this);
        mButtonLogin = (Button) view.findViewById(R.id.accountLoginButton);
        mButtonLogin.setBackgroundColor(highlightColor);
        mButtonLogin.setOnClickListener(this);
        mButtonLogout = (Button) view.findViewById(R.id.accountLogoutButton);
        mButtonLogout.setBackgroundColor(highlightColor);
        mButtonLogout.setOnClickListener(this);
        mButtonRegister = (Button) view.findViewById(R.id.accountRegisterButton);
        view.findViewById(R.id.accountRegisterButtonFrame).setBackgroundColor(highlightColor);
        mButtonRegister.setTextColor(highlightColor);
        mButtonRegister.setOnClickListener(this);

        mLabelPasswordLost = (TextView) view.findViewById(R.id.linkPasswordLost);
        mLabelPasswordLost.setTextColor(highlightColor);
        mLabelPasswordLost.setOnClickListener(this);

        mLoginStartLayout = view.findViewById(R.id.loginStartLayout);
        mLoginLayout = view.findViewById(R.id.loginLayout);
        mLoggedinLayout = view.findViewById(R.id.loggedinLayout);

        mTextUser = (TextView) view.findViewById(R.id.textAccountUser);
        mLabelLoginSubtile = (TextView) view.findViewById(R.id.login_subtitle);

        mIconLogin = view.findViewById(R.id.icon_my_account_login);
        mTextAccountLogin = view.findViewById(R.id.textAccountLoggedin);

        TintUtils.tintImage(mIconLogin, getResources().getColor(R.color.gray_subtitle));
        int highlight = getHighlightColor();
        TintUtils.tintText(mTextAccountLogin, highlight);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Update authentication layout
        if (mLoginSubtile != null) {
            mLabelLoginSubtile.setText(mLoginSubtile);
        }

        // Watchers are added here and removed in onPause, so each resume attaches them exactly
        // once.
        mEditUser.addTextChangedListener(this);
        mEditPassword.addTextChangedListener(this);

        //Clear the placeholder password when editing
        mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String p = mEditPassword.getText().toString();
                    // Focusing a field that still holds the placeholder empties it so a new
                    // password can be typed; the empty field then leaves the login button
                    // disabled.
                    if (PASSWORD_PLACEHOLDER.equals(p)) {
                        mEditPassword.setText(null);
                        updateButtons(true);
                    }
                }
            }
        });
        updateViews(mModified);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any progress indicator left over from a sync still in flight is dismissed when the
        // fragment leaves the foreground.
        hideLoadingProgress();
        if (mEditUser != null) {
            mEditUser.removeTextChangedListener(this);
        }
        if (mEditPassword != null) {
            mEditPassword.removeTextChangedListener(this);
        }
    }

    public void setFragmentType(int type) {
        mFragmentType = type;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(KEY_FRAGMENT_TYPE, mFragmentType);
        }
    }

    @Override
    public int getFragmentType() {
        return mFragmentType;
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.menu_entry_myAccount);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accountRegisterButton:
                onRegister();
                break;
            case R.id.linkPasswordLost:
                onPasswordLost();
                break;
            case R.id.accountStartLoginButton:
                // The login form is only shown here; the actual login happens later through
                // accountLoginButton.
                mShowLogin = true;
                updateViews(true);
                break;
            case R.id.accountLogoutButton:
                onChangeUser();
                break;
            case R.id.accountLoginButton:
                synchronizeWatchlist();
                break;
        }
    }

    /**
     * Logging out clears the stored flag, user and password, then switches straight to the login
     * form instead of the start prompt.
     */
    private void onChangeUser() {
        SettingsManager settings = getSettings();
        if (settings != null) {
            mLoggedIn = false;
            mShowLogin = true;
            settings.storeBooleanValue("myacount_loggedin", false);
            settings.storeStringValue("myacount_user", "");
            settings.storeStringValue("myacount_pwd", "");
            updateViews(true);
        }
    }

    private void onPasswordLost() {
        FairConfiguration fairConfig = getFairConfiguration();
        String url = null;
        if (fairConfig != null) {
            url = fairConfig.getMyaccountPasswordLostUrl();
        }
        // Nothing is opened when the configuration is missing or has no password-lost URL.
        if (!TextUtils.isEmpty(url)) {
            openLink(url, getString(R.string.myaccount_password_lost));
        }
    }

    private void onRegister() {
        FairConfiguration fairConfig = getFairConfiguration();
        String url = null;
        if (fairConfig != null) {
            url = fairConfig.getMyaccountRegisterUrl();
        }
        // The URL can be null here; tracking is recorded only if openLink reports that a link was
        // actually opened.
        boolean opened = openLink(url, getString(R.string.myaccount_register));

        if (opened) {
            trackAction("contact_mf", "ECOM_5", "registration");
        }
    }

    private void synchronizeWatchlist() {
        MesseFrankfurtApp app = getFairApp();
        SettingsManager settings = null;
        DataSyncManager dataSyncManager = null;
        if (app != null) {
            settings = app.getSettingsManager();
        }
        if (app != null) {
            dataSyncManager = app.getDataSyncManager();
        }
        if (settings != null && dataSyncManager != null) {
            // Store User and Password
            settings.storeStringValue("myacount_user", mEditUser.getText().toString());
            String pwd = mEditPassword.getText().toString();
            // If the field still holds the placeholder, the previously stored password is kept and
            // reused for the sync.
            if (!TextUtils.equals(pwd, PASSWORD_PLACEHOLDER)) {
                settings.storeStringValue("myacount_pwd", pwd);
            }

            showLoadingProgress();
            dataSyncManager.synchronizeWatchList(new DataSyncManager.DataSyncCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    onSyncResponse(0, result);
                }

                @Override
                public void onError(com.misalia.messefrankfurt.model.Error error) {
                    // A null error is passed on as code 0 with an empty message.
                    int code = (error != null ? error.getCode() : 0);
                    String message = (error != null ? error.getMessage() : "");
                    onSyncResponse(code, message);
                }
            });

            trackAction("contact_mf", "ECOM_5", "synchronization_myaccount");
        }
    }

    /**
     * Code 0 stores the result as the account id and marks the user logged in, while 403 clears
     * both. Any other code leaves the stored state unchanged, but the tracking manager is told
     * about the settings in every case where settings is set.
     */
    private void onSyncResponse(final int code, final String result) {
        // The callback can arrive after the fragment is detached, in which case there is no
        // activity to update.
        if (getActivity() == null) {
            return;
        }
        final Activity activity = getActivity();
        if (settings != null) {
            if (code == 0) {
                settings.storeBooleanValue("myacount_loggedin", true);
                settings.storeStringValue("myacount_account_id", result);
            }
            else if (code == 403) {
                settings.storeBooleanValue("myacount_loggedin", false);
                settings.storeStringValue("myacount_account_id", null);
            }
            // Update Analytics tracking settings
            TrackingManager trackingManager = MesseFrankfurtApp.getTrackingManager(getActivity());
            if (trackingManager != null) {
                trackingManager.onSettingsChanged(settings);
            }
        }

        // View changes and dialogs are posted to the main thread, whichever thread delivered the
        // callback.
        activity.runOnUiThread(() -> {
            hideLoadingProgress();
            if (code == 0) {
                if (mOpenMessenger) {
                    //Open the Messenger after successful login.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).startMessenger(true);
                    }
                }
                else {
                    //Navigate back to previous fragment.
                    activity.onBackPressed();
                }
            }
            else {
                // For failures the result carries the message text; the offline notice is added on
                // top of the dialog when no network is available.
                if (result != null) {
                    showOkDialog(getString(R.string.watchlist_error_title), result);

                    final boolean available = isNetworkAvailable();
                    if (!available) {
                        StatusBarNotification.make(activity, getString(R.string.no_network)).show();
                    }
                }
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean enabled = true;
        updateButtons(enabled);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }


    /**
     * Visibility follows the stored flag and mShowLogin: when logged in only the logged-in layout
     * is shown; when logged out with mShowLogin false the start layout and icon are shown; when
     * logged out with mShowLogin true the login form is shown.
     */
    private void updateViews(boolean enabled) {
        SettingsManager settings = getSettings();
        if (settings != null) {
            mLoggedIn = settings.getBooleanValue("myacount_loggedin");
            mLoggedinLayout.setVisibility(mLoggedIn ? View.VISIBLE : View.GONE);
            mLoginStartLayout.setVisibility((!mLoggedIn && !mShowLogin) ? View.VISIBLE : View.GONE);
            mIconLogin.setVisibility((!mLoggedIn && !mShowLogin) ? View.VISIBLE : View.GONE);
            mLoginLayout.setVisibility((mLoggedIn || !mShowLogin) ? View.GONE : View.VISIBLE);

            String user = settings.getStringValue("myacount_user");
            mTextUser.setText(user);
            mEditUser.setText(user);

            String p = settings.getStringValue("myacount_pwd");
            // A stored non-empty password is shown only as the placeholder, never as its real
            // text.
            mEditPassword.setText(!TextUtils.isEmpty(p) ? PASSWORD_PLACEHOLDER : null);
        }

        updateButtons(enabled);
    }

    /**
     * The login button state is recomputed from the field contents, so the argument does not
     * decide it; for example a user "a" with an empty password disables the button.
     */
    private void updateButtons(boolean enable) {
        if (mEditUser != null && mEditPassword != null && mButtonLogin != null) {
            enable = (mEditUser.getText().length() > 0 && mEditPassword.getText().length() > 0);
            mButtonLogin.setEnabled(enable);
        }
        // Cleared after every update, so the flag from the arguments affects only the first
        // updateViews call.
        mModified = false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (mButtonLogin != null && mButtonLogin.isEnabled()
                && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
            synchronizeWatchlist();
        }
        return false;
    }

    /**
     * The manager is looked up lazily and cached in the field once the app is available.
     */
    private SettingsManager getSettings() {
        if (settings == null) {
            MesseFrankfurtApp app = getFairApp();
            if (app != null) {
                settings = app.getSettingsManager();
            }
        }
        return settings;
    }
}
