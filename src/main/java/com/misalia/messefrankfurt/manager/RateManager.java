package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

/**
 * Decides when to ask for a rating of the app. The splash screen marks every start, the first
 * dashboard of a start counts it, and from the fifth counted start on the popup asks until the
 * user rates or declines. "Later" starts the count again.
 */
public class RateManager {

    private static final String KEY_START_COUNTER = "rate_start_counter";
    private static final String KEY_DB_COUNTER = "rate_db_counter";
    private static final String KEY_LAUNCHES = "rate_launches";
    private static final String KEY_DONE = "rate_done";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    private final Activity mActivity;
    private final int mColor;

    public RateManager(Activity activity, int color) {
        mActivity = activity;
        mColor = color;
    }

    public static void setStartCounter(int value, SettingsManager settings) {
        settings.storeIntValue(KEY_START_COUNTER, value);
    }

    public static void setDbCounter(int value, SettingsManager settings) {
        settings.storeIntValue(KEY_DB_COUNTER, value);
    }

    /**
     * True for the first dashboard after a start of the app.
     */
    public static boolean timeToShow(SettingsManager settings) {
        return settings.getIntValue(KEY_START_COUNTER) == 1 && settings.getIntValue(KEY_DB_COUNTER) == 0;
    }

    /**
     * Counts this start and tells whether the popup may be shown now.
     */
    public static boolean checkRateState(SettingsManager settings) {
        if (settings.getBooleanValue(KEY_DONE)) {
            return false;
        }
        int launches = settings.getIntValue(KEY_LAUNCHES) + 1;
        settings.storeIntValue(KEY_LAUNCHES, launches);
        return launches >= LAUNCHES_UNTIL_PROMPT;
    }

    public static void showAppInPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!MesseFrankfurtApp.isIntentAvailable(context, intent)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MesseFrankfurtApp.createPlayStoreLink(packageName)));
        }
        if (MesseFrankfurtApp.isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }

    public void showRatingPopUp() {
        final SettingsManager settings = MesseFrankfurtApp.getSettingsManager(mActivity);
        if (settings == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (d, which) -> {
                    settings.storeBooleanValue(KEY_DONE, true);
                    showAppInPlayStore(mActivity, mActivity.getPackageName());
                })
                .setNeutralButton(R.string.rate_later, (d, which) -> settings.storeIntValue(KEY_LAUNCHES, 0))
                .setNegativeButton(R.string.rate_never, (d, which) -> settings.storeBooleanValue(KEY_DONE, true))
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mColor);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(mColor);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mColor);
    }
}
