/*
 * Startup screen that loads the fair configuration and its data before opening MainActivity.
 * onCreate either reuses the current configuration when KEY_KEEP_CONFIG is set or syncs
 * configurations; a sync with several matches lets the user pick from a list, one match is taken
 * directly, and none is an error. A chosen configuration is stored on the app, then its data is
 * imported while the progress bar and text follow the callbacks. Errors are posted to the UI
 * thread and end either in an upgrade query that retries the sync with another import mode, or in
 * an alert that closes the activity.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misalia.messefrankfurt.BuildConfig;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.net.ConfigResponse;

import java.util.List;

public class SplashActivity extends AbstractBaseActivity {

    private static final String TAG = AbstractBaseActivity.class.getName();
    private static final String KEY_BEACON_ENTER_REGION = "beacon_enter_region";
    private static final String KEY_BEACON_ID = "beacon_id";
    /**
     * Intent extra that, with a configuration already set on the app, skips the sync and goes
     * straight to import with mode 0.
     */
    public static final String KEY_KEEP_CONFIG = "KEY_KEEP_CONFIG";

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private LinearLayout mListLayout;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mProgressBar = findViewById(R.id.progressBar);
        mListLayout = findViewById(R.id.listLayout);
        mProgressText = findViewById(R.id.progressText);
        mListView = findViewById(R.id.listView);

        boolean keepConfig = getIntent() != null ? getIntent().getBooleanExtra(KEY_KEEP_CONFIG, false) : false;
        if (keepConfig && getFairConfiguration() != null) {
            onConfigSelected(getFairConfiguration(), 0);
        } else {
            updateData(0);
        }

        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(this);
        if (settingsManager != null) {
            // Each launch through this screen resets the rating counters to a start count of 1 and
            // a database count of 0.
            RateManager.setStartCounter(1, settingsManager);
            RateManager.setDbCounter(0, settingsManager);
        }

        // The splash uses opaque black, which selects dark status bar icons.
        setStatusBarTextColor(0xFF000000);
    }

    /**
     * importMode is passed to the sync and carried on to the import, so a retry from the upgrade
     * dialog keeps its mode through the whole chain.
     */
    private void updateData(final int importMode) {
        DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(this);
        setProgressText(BuildConfig.VERSION_NAME);

        if (dataSyncManager != null) {
            dataSyncManager.syncData(new DataSyncManager.DataSyncCallback<ConfigResponse>() {

                @Override
                public void onError(Error error) {
                    SplashActivity.this.onError(error);
                }

                @Override
                public void onSuccess(ConfigResponse response) {
                    // Only configurations for this build's fair id are considered when choosing
                    // how to continue.
                    List<FairConfiguration> fairConfigurations = response.getUsedConfigurations(getString(R.string.application_fair_id));
                    if (fairConfigurations.size() > 1) {
                        showConfigList(fairConfigurations, importMode);
                    } else if (fairConfigurations.size() == 1) {
                        FairConfiguration newConfig = fairConfigurations.get(0);
                        onConfigSelected(newConfig, importMode);
                    } else {
                        onError(new Error(Error.ACTION_LOAD, Error.NO_CONFIG, null, null));
                    }
                }

                @Override
                public void onProgress(float progress) {
                    showProgress(progress);
                }
            }, importMode);
        }
    }

    private void showConfigList(List<FairConfiguration> configurations, final int importMode) {
        // The list shows each configuration's string form as provided by the adapter.
        final ArrayAdapter<FairConfiguration> adapter = new ArrayAdapter<>(this, R.layout.list_item_fair_select, configurations);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListLayout.setVisibility(View.VISIBLE);
                mListView.setAdapter(adapter);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Hiding the list before continuing keeps a second tap from starting another
                // import.
                mListLayout.setVisibility(View.GONE);
                FairConfiguration config = adapter.getItem(position);
                onConfigSelected(config, importMode);
            }
        });
    }

    private void onConfigSelected(FairConfiguration config, int importMode) {
        if (config == null) {
            onError(new Error(Error.ACTION_SEARCH, null));
        } else if (config != null) {
            if (config.isDeprecated()) {
                // Deprecated configurations are rejected before being stored, and the
                // APP_IS_DEPRECATED code later sends the user to the store page.
                onError(new Error(Error.ACTION_SEARCH, Error.APP_IS_DEPRECATED, "Configuration", null));
            } else {
                MesseFrankfurtApp app = getFairApp();
                if (app != null) {
                    app.setFairConfiguration(config);
                }

                importData(config, importMode);
            }
        }
    }

    private void importData(FairConfiguration config, int importMode) {
        DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(this);

        if (dataSyncManager != null) {
            setProgressText(getString(R.string.splash_loading));

            if (config != null) {
                // Progress views take the configuration's highlight color once it is known; during
                // the sync they keep their default look.
                setProgressColor(config.getHighlightColor());
            }

            dataSyncManager.importData(new DataSyncManager.IDataSyncCallback<FairConfiguration>() {
                @Override
                public void onError(Error error) {
                    SplashActivity.this.onError(error);
                }

                @Override
                public void onSuccess(FairConfiguration response) {
                    // Only a successful import leaves the splash; errors stop here and go through
                    // the dialog path.
                    startMainActivity();
                }

                @Override
                public void onProgress(float progress) {
                    showProgress(progress);
                }
            }, importMode);
        }
    }

    /**
     * Callbacks may arrive off the UI thread, so view updates are posted with runOnUiThread.
     */
    private void setProgressText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressText != null) {
                    mProgressText.setText(text);
                }
            }
        });
    }

    private void setProgressColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressText != null) {
                    mProgressText.setTextColor(color);
                }

                if (mProgressBar != null) {
                    Drawable progressDrawable = mProgressBar.getProgressDrawable();
                    if (progressDrawable != null) {
                        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        });
    }

    private void onError(final Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleError(error);
            }
        });
    }

    private void handleError(final Error error) {
        String errorInfo = Error.buildMessage(this, error);
        Log.d(TAG, errorInfo);

        // A null error is treated as NO_ERROR, which takes the generic alert branch.
        int code = error != null ? error.getCode() : Error.NO_ERROR;

        // Error codes are bit flags, so the FAIR_UPGRADE bit wins even if other bits are set.
        boolean upgradeRequired = (code & Error.FAIR_UPGRADE) > 0;
        if (upgradeRequired) {
            showSimpleQueryDialog(R.string.app_name, R.string.fair_upgrade, R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Accepting the upgrade retries the sync with mode 1; cancelling retries
                        // with mode 2, so both answers keep the splash running.
                        updateData(1);
                    } else {
                        updateData(2);
                    }
                }
            });
        } else {
            String errorText = Error.getErrorText(this, code);
            final int finalCode = code;
            showSimpleAlertDialog(getString(R.string.title_error), errorText, android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // open the app's store page before closing
                    if ((finalCode & Error.APP_IS_DEPRECATED) > 0) {
                        RateManager.showAppInPlayStore(SplashActivity.this, getPackageName());
                    }

                    // Every generic error ends the splash after the dialog is dismissed.
                    finish();
                }
            });
        }
    }

    private void showProgress(float progress) {
        // Progress arrives as a fraction and is truncated to a percentage, e.g. 0.375 gives 37.
        int value = (int) (progress * 100.0f);
        if (mProgressBar != null) {
            mProgressBar.setProgress(value);
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The flags start MainActivity in a new task and reuse an existing top instance instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);


        Intent currIntent = getIntent();
        if (currIntent != null) {
            // A deep link target is forwarded only when both "fragment" and "id" are present, so a
            // partial pair is dropped.
            if (currIntent.hasExtra("fragment") && currIntent.hasExtra("id")) {
                intent.putExtra("fragment", currIntent.getStringExtra("fragment"));
                intent.putExtra("id", currIntent.getStringExtra("id"));
            }
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
}
