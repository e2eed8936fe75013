/*
 * Shows an about screen with the fair's date period, app version, build date, database version and
 * last data import date, and offers two destructive actions. Clicks on the clear-cache text, the
 * reset text and the build version row all reach one onClick, which tells them apart by comparing
 * the clicked view with the stored fields. Clearing deletes the internal and external cache
 * directories and confirms success in a dialog. Resetting first asks for confirmation, then
 * deletes the cache and files folders, resets the application, its managers and its settings,
 * closes the task and starts the splash screen in a new task. Tapping the build version row more
 * than three times plays a hidden robot animation, throttled by a click counter.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misalia.messefrankfurt.BuildConfig;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * class to provide functionality for the settings about fragment
 */
public class SettingsAboutFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Kept as fields so onClick can identify the tapped view by reference.
     */
    private TextView mClearCache;
    private TextView mResetApp;

    /**
     * Filled only when an exhibition is available; otherwise the layout's default text stays.
     */
    private TextView mPeriod;

    private TextView mBuildVersion;
    private TextView mBuildDate;
    private TextView mDataBaseVersion;
    private TextView mLastUpdate;

    /**
     * Both are assigned in initHiddenElements, so they stay null until onCreateView has run.
     */
    private LinearLayout mBuildVersionLayout;
    private ImageView mRobot;


    public static SettingsAboutFragment newInstance() {
        return new SettingsAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_about, container, false);

        mPeriod = view.findViewById(R.id.time);

        // get exhibition from data model manager
        DataModelManager dataModelManager = getDataModelManager();
        // Stays null when there is no data model manager, in which case neither the period nor the
        // last update text is set.
        Exhibition exhibition = null;
        if (dataModelManager != null) {
            exhibition = dataModelManager.getExhibition();
        }
        if (exhibition != null) {
            mPeriod.setText(exhibition.getDatePeriod());
        }

        // support to customize highlight colors for the fair
        int highlightColor = getHighlightColor();

        mClearCache = view.findViewById(R.id.clear_cache);
        mClearCache.setTextColor(highlightColor);
        mClearCache.setOnClickListener(this);

        mResetApp = view.findViewById(R.id.reset);
        mResetApp.setTextColor(highlightColor);
        mResetApp.setOnClickListener(this);

        mBuildVersion = view.findViewById(R.id.buildVersionText);
        mBuildVersion.setText(BuildConfig.VERSION_NAME);

        mBuildDate = view.findViewById(R.id.buildDateText);
        // getDate reads the build timestamp as milliseconds since the epoch.
        mBuildDate.setText(getDate(BuildConfig.TIMESTAMP));

        mLastUpdate = view.findViewById(R.id.last_update);
        if (exhibition != null) {
            mLastUpdate.setText(getDate(exhibition.getLastImport()));
        }

        mDataBaseVersion = view.findViewById(R.id.dbVersionText);
        mDataBaseVersion.setText(String.valueOf(DatabaseManager.DATABASE_VERSION));

        // Must run after inflation because it looks up the build version row and the robot image
        // in this view and registers the row's click listener.
        initHiddenElements(view);

        return view;
    }


    /**
     * returns date from timestamp
     * @param timeStamp timestamp to parse
     * @return date in format "dd.MM.yyyy"
     */
    public String getDate(long timeStamp) {

        // A new formatter is built on each call, and the Calendar uses the device's default time
        // zone; for example, 86400000 ms gives "02.01.1970" when the zone is UTC.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd.MM.yyyy");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);

        return simpleDateformat.format(calendar.getTime());
    }

    @Override
    public void onClick(View view) {

        // Views are compared by identity with the fields assigned in onCreateView.
        if (view == mClearCache) {
            // clear cache
            if (getActivity() == null) {
                return;
            }

            // The dialog appears only on success; on an exception deleteCache has already shown a
            // toast, and a null context returns false silently.
            if (deleteCache(getActivity())) {

                final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle(getString(R.string.settings_clear_cache));
                dlgAlert.setMessage(getString(R.string.settings_cache_cleared));

                dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          dialog.dismiss();
                      }
                });
                dlgAlert.show();
            }

        } else if (view == mResetApp) {
            // reset app
            if (getActivity() == null) {
                return;
            }

            final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle(getString(R.string.settings_reset_app));
            dlgAlert.setMessage(getString(R.string.settings_confirm_reset));
            // The order matters: files are deleted before the app state is reset, and the task is
            // finished before the splash screen is started.
            dlgAlert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
                deleteCache(getActivity());

                // delete internal and external file
                FileUtils.deleteFolder(getActivity().getFilesDir());
                FileUtils.deleteFolder(getActivity().getExternalFilesDir(null));

                // reset application
                MesseFrankfurtApp app = getFairApp();
                // Without an app instance the files are still deleted, but the in-memory state and
                // settings are not reset.
                if (app != null) {
                    app.resetApp();
                    app.resetManagers();
                    app.getSettingsManager().resetSettings();
                }

                // close current task and open startup page
                getActivity().finishAndRemoveTask();

                // The splash screen is started in a new task because the current task has just
                // been finished and removed.
                Intent startIntent = new Intent(getActivity(), SplashActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);

            });

            // Declining only closes the dialog, so nothing is deleted.
            dlgAlert.setNegativeButton(getString(R.string.no), (dialog, whichButton) -> dialog.dismiss());
            dlgAlert.show();

        } else if (view == mBuildVersionLayout) {
            handleRobot();
        }
    }


    /**
     * delete cache files
     * @param context context to get storage directory = getCacheDir()
     * @return TRUE on "no errors", FALSE on error
     */
    public boolean deleteCache(Context context) {

        // Returns false without a toast when there is no context.
        if (context == null) {
            return false;
        }

        // Any exception from either deletion is caught; if the internal cache deletion throws, the
        // external cache is not attempted.
        try {
            FileUtils.deleteFolder(context.getCacheDir());
            FileUtils.deleteFolder(context.getExternalCacheDir());

            return true;
        } catch (Exception e) {
            Toast.makeText(context,"failed",Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    @Override
    public int getFragmentType() {
        // Marks this screen as a sub page of the settings menu.
        return TYPE_SUB;
    }


    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.settings_about_app);
    }


    /* -------------------- Hidden elements --------------------------- */

    private int mClickCounter;


    /**
     * Wires up the row that counts taps toward the robot animation.
     */
    private void initHiddenElements(View view) {
        mBuildVersionLayout = view.findViewById(R.id.buildVersionLayout);
        mBuildVersionLayout.setOnClickListener(this);
        mRobot = view.findViewById(R.id.robot);
    }


    /**
     * mClickCounter counts taps from 0 and is set to -1 while the animation runs. For example, the
     * fourth tap raises it to 4, which is above 3, so it becomes -1 and the animation starts. Taps
     * during the animation are ignored, and when the animation ends the counter returns to 0, so
     * four new taps are needed to replay it.
     */
    private void handleRobot() {
        // handle build version clicks
        if (mClickCounter < 0) {
            return;
        }

        mClickCounter ++;

        // start robot animation
        if (mClickCounter > 3) {
            mClickCounter = -1;

            // start animation
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.robot);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Toast.makeText(getContext(), "Hello there fellow easter egg hunter!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-enables counting only after the animation has finished.
                    mClickCounter = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mRobot.startAnimation(anim);
        }
    }
}
