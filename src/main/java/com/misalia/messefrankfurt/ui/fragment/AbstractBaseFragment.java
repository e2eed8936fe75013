/*
 * Base fragment that the app's screens extend for shared behaviour. Most UI and tracking actions
 * are passed to the host activity when it is a MainActivity, and they do nothing under any other
 * host or while detached. Shared services come from the application object, and each accessor
 * returns null when that object cannot be found. Dialogs, permission checks, launching other apps
 * or intents, building share text and an update check with an optional restart are also here. The
 * toolbar SearchView has a lifecycle: setupSearch wires it up, onPause detaches and hides it, and
 * onResume wires it up again. Subclasses customise behaviour by overriding hooks such as getQuery,
 * onSortItemClick and the permission callbacks.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.Description;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.AbstractBaseActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * The two listener interfaces have default methods that return false. setupSearch registers this
 * fragment as the query listener and as the editor-action listener of the search text field.
 */
public abstract class AbstractBaseFragment extends Fragment implements SearchView.OnQueryTextListener, TextView.OnEditorActionListener {

    /**
     * Both flags are static, so one value covers every fragment instance. onCreateAnimation reads
     * disableAnimations.
     */
    public static boolean disableAnimations = false;
    public static boolean disableTracking = false;

    // Fragment type identifiers
    public static final int TYPE_MAIN = 0;
    /**
     * Only two of these types are read here. getFragmentType returns TYPE_DASH unless a subclass
     * overrides it, and isUseTransitions is true only for TYPE_SUB.
     */
    public static final int TYPE_DASH = 1;
    public static final int TYPE_SUB = 2;
    public static final int TYPE_MODAL = 3;
    public static final int TYPE_MAP = 4;
    public static final int TYPE_DETAILS = 5;
    public static final int TYPE_SHARING_MODAL = 6;

    /**
     * setupSearch sets these fields and nothing here clears them. onPause uses them to detach the
     * search listener, and onResume passes mSearchMenuItem back to setupSearch.
     */
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private ImageView mClearSearchIcon;
    private ImageView mSearchButton;
    private EditText mSearchTextView;
    /**
     * Holds the sort dialog that is currently open, or null. Cancelling the dialog or calling
     * closeSortDialog sets it back to null.
     */
    private AlertDialog mSortDialog;

    /**
     * Check if network is available
     * Show network info notification if no network is available
     * @return whether network is available
     */
    protected boolean isNetworkAvailable() {
        // A missing application object counts as offline. Each call that finds no network also
        // posts the no-network notification, so repeated calls repeat the message.
        MesseFrankfurtApp fairApp = getFairApp();
        boolean networkAvailable = (fairApp != null && fairApp.isNetworkAvailable());
        if (!networkAvailable) {
            showNotification(getString(R.string.no_network));
        }
        return networkAvailable;
    }

    /**
     * Call this method if you want to show a notification on top
     * @param notificationMessage
     */
    protected void showNotification(final String notificationMessage) {

        // runOnUiThread lets callers on background threads, such as data callbacks, use this
        // method. If the host is not a MainActivity, including when getActivity is null and
        // instanceof is false, the message is dropped.
        Activity activity = getActivity();
        if(activity instanceof MainActivity) {
            activity.runOnUiThread(() ->
                    ((MainActivity) activity).showNotification(notificationMessage));
        }
    }

    /**
     * Uses the same pattern as showNotification: it posts to the UI thread and does nothing unless
     * the host is a MainActivity. showKeyboard below works the same way.
     */
    public void hideKeyboard(View view){
        Activity activity = getActivity();
        if(activity instanceof MainActivity) {
            activity.runOnUiThread(() ->
                    ((MainActivity) activity).hideKeyboard(view));
        }
    }

    public void showKeyboard(View view){
       Activity activity = getActivity();
        if(activity instanceof MainActivity) {
           activity.runOnUiThread(() ->
                    ((MainActivity) activity).showKeyboard(view));
        }
    }

    /**
     * Disable fragment animations
     *
     * @param transit
     * @param enter
     * @param nextAnim
     * @return
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An anonymous Animation with zero duration replaces whatever transition was requested.
        // The fragment switches at once instead of animating.
        if (disableAnimations) {
            Animation anim = new Animation() {
            };
            anim.setDuration(0);
            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects the layout to contain a placeholderImage view, which is tinted with the host's
        // highlight colour on every view creation.
        if (view != null) {
            ImageView placeholderImage = ((ImageView) view.findViewById(R.id.placeholderImage));
            TintUtils.tintImage(placeholderImage, getHighlightColor());
        }
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    public MesseFrankfurtApp getFairApp() {
        // Every service accessor below goes through this method and returns null when it returns
        // null.
        return MesseFrankfurtApp.fromActivity(getActivity());
    }

    public FairConfiguration getFairConfiguration() {
        MesseFrankfurtApp fairApp = getFairApp();
        return fairApp != null ? fairApp.getFairConfiguration() : null;
    }

    public DataModelManager getDataModelManager() {
        MesseFrankfurtApp fairApp = getFairApp();
        return fairApp != null ? fairApp.getDataModelManager() : null;
    }

    public DatabaseManager getDatabaseManager() {
        MesseFrankfurtApp fairApp = getFairApp();
        return fairApp != null ? fairApp.getDatabaseManager() : null;
    }

    /**
     * Return primary color
     *
     * @return
     */
    public int getPrimaryColor() {
        // The fallback of 0 is fully transparent black as an ARGB int. Callers that tint with it
        // get an invisible colour when the host is not an AbstractBaseActivity.
        // getPrimaryForeColor has the same fallback.
        if (getActivity() instanceof AbstractBaseActivity) {
            return ((AbstractBaseActivity) getActivity()).getPrimaryColor();
        }

        return 0;
    }

    /**
     * Return primary fore color
     *
     * @return
     */
    public int getPrimaryForeColor() {
        if (getActivity() instanceof AbstractBaseActivity) {
            return ((AbstractBaseActivity) getActivity()).getPrimaryForeColor();
        }

        return 0;
    }

    public int getHighlightColor() {
        // Unlike the primary colours, this method needs a MainActivity host, not just an
        // AbstractBaseActivity.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getHighlightColor();
        }

        return 0;
    }

    /**
     * Picks black or white text for a background colour from its weighted brightness. Green counts
     * most and blue least.
     */
    public static int calculateTextColor(int hexColor) {
        int red = Color.red(hexColor);
        int green = Color.green(hexColor);
        int blue = Color.blue(hexColor);

        // get luminance
        double luminance = 0.299 * red + 0.587 * green +  0.114 * blue;

        // The cast truncates before the comparison. Pure red gives 0.299*255 = 76.2, truncated to
        // 76, so the result is white. Yellow gives 76.2+149.7 = 225.9, truncated to 225, so the
        // result is black. A luminance of 150.9 truncates to 150, which is not above 150, so it
        // also gives white.
        return (int) luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    // =========================================================================
    // Navigation
    // =========================================================================

    /**
     * Return fragment type
     *
     * @return
     */
    public int getFragmentType() {
        // Default type. Because it is not TYPE_SUB, isUseTransitions is false unless a subclass
        // overrides this method.
        return TYPE_DASH;
    }

    /**
     * Return title for the fragments toolbar
     *
     * @return
     */
    public String getTitle(MainActivity mainActivity) {
        // Default of null. Subclasses that want a toolbar title override this method.
        return null;
    }

    /**
     * Show fragment
     *
     */
    public void showFragment(AbstractBaseFragment fragment) {
        // Like the other delegating methods in this class, this does nothing unless the host is a
        // MainActivity. No error is reported.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showFragment(fragment);
        }
    }

    protected void showFragment(Class c, Bundle bundle) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showFragment(c, bundle);
        }
    }

    /**
     * Pop back stack to the fragment of the specified class
     * @param fragmentClass
     */
    protected void popToFragment(Class fragmentClass) {
        // The back-stack handling is done by MainActivity. Here the call is only forwarded when
        // the host is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).popToFragment(fragmentClass);
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    public void showLoadingProgress() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLoadingProgress();
        }
    }

    public void hideLoadingProgress() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideLoadingProgress();
        }
    }

    /**
     * Show Toolbar Button with specified resource icon id and click listener
     *
     * @param toolbarItemIcon
     * @param buttonClickListener
     */
    protected void showToolbarButton(int toolbarItemIcon, View.OnClickListener buttonClickListener) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showToolbarButton(toolbarItemIcon, buttonClickListener);
        }
    }

    protected void showNavigationIcon(int resourceId) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNavigationIcon(resourceId);
        }
    }

    protected void hideNavigationIcon() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideNavigationIcon();
        }
    }

    /**
     * Hide Toolbar Button
     *
     */
    protected void hideToolbarButton() {
        // An icon id of 0 with a null listener is the value used to remove the toolbar button.
        showToolbarButton(0, null);
    }

    /**
     * Show toolbar title
     *
     */
    protected void showToolbarTitle(boolean show) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showToolBarTitle(show);
        }
    }

    // =========================================================================
    // Fragment to fragment communication
    // =========================================================================

    protected boolean openLink(String url, String title) {
        // Returns MainActivity's result, or false for any other host or a detached fragment.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).openLink(url, title);
        }
        return false;
    }

    public boolean isUseTransitions(){
        // Depends only on the fragment type, so subclasses change it by overriding
        // getFragmentType.
        return getFragmentType() == TYPE_SUB;
    }

    public IListContent.OnClickListener getListContentOnClickListener() {
        // Returns the host activity when it implements the list-click interface, otherwise null.
        // Callers must handle null.
        if (getActivity() instanceof IListContent.OnClickListener) {
            return (IListContent.OnClickListener) getActivity();
        }

        return null;
    }

    // =========================================================================
    // Start other app
    // =========================================================================

    protected void showAppInPlayStore(String package_name) {
        try {
            // Tries the store app's own URI scheme first. If no activity can handle it, the catch
            // opens the same package's web page instead.
            Uri uri = Uri.parse("market://details?id=" + package_name);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (android.content.ActivityNotFoundException anfe) {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + package_name);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Start specified app
     * Also pass a fragment and id to the app which try to open specified content in app

     * @param package_name
     * @param fragment
     * @param id
     */
    protected boolean startApp(String package_name, String fragment, String id) {
        // Returns true only when a launch intent exists and was started. A detached fragment, or a
        // package without a launch intent, returns false.
        if (this.isAdded()) {
            PackageManager manager = getActivity().getPackageManager();
            Intent intent;
            try {

                intent = manager.getLaunchIntentForPackage(package_name);
                // A missing launch intent is turned into NameNotFoundException so that it takes
                // the same catch-and-return-false path as an unknown package.
                if (intent == null)
                    throw new PackageManager.NameNotFoundException();

                // Pass fragment and id parameters if this parameters are specified
                // In this case the app should check if this parameters are passed an if so
                // try to open the specified fragment with the id
                if (TextUtils.isEmpty(fragment) == false && TextUtils.isEmpty(id) == false) {
                    intent.putExtra("fragment", fragment);
                    intent.putExtra("id", id);
                }

                // The fragment and id extras are added only when both are non-empty. A single
                // value on its own is not passed.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
                return true;
            } catch (PackageManager.NameNotFoundException e) {}
        }

        return false;
    }

    /**
     * Open or install app depending on app is installed.
     * Also pass a fragment and id to the app which try to open specified content in app
     *
     * @param package_name
     * @param fragment
     * @param id
     */
    public void startAppOrOpenStore (String package_name, String fragment, String id) {

        // Falls back to the store page whenever startApp returns false. That includes the case
        // where the fragment is detached.
        if (startApp(package_name, fragment, id) == false) {
            showAppInPlayStore(package_name);
        }
    }

    public void startIntent(Intent intent) {

        // Starts the intent directly if some activity can handle it. Otherwise only ACTION_SENDTO
        // gets a fallback, and any other action shows a short failure toast.
        if (MesseFrankfurtApp.isIntentAvailable(getActivity(), intent)) {
            startActivity(intent);
        } else {

            // Try to open email app
            if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    // The recipient array holds the whole data URI as a string plus an empty
                    // second entry. The message/rfc822 type limits the choice to mail-capable
                    // apps.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{data.toString(), ""});

                    if (MesseFrankfurtApp.isIntentAvailable(getActivity(), emailIntent)) {
                        // The chooser goes back through startIntent, so its availability is
                        // checked again. If no mail app handles ACTION_SEND, nothing is shown.
                        startIntent(Intent.createChooser(emailIntent, "Send mail..."));
                    }
                } else {
                    Toast.makeText(getActivity(), "Can not send Email", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // =========================================================================
    // Permissions
    // =========================================================================

    public void askForBLuetoothActivation() {
        if (getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // The dialog text is chosen once, when the dialog is built. It asks for location too
            // only if location services are off at that moment.
            if(getFairApp() != null && !getFairApp().isLocationServicesEnabled()) {
                alertDialogBuilder.setTitle(R.string.near_enable_bluetooth_and_location);
                alertDialogBuilder.setMessage(R.string.near_enable_bluetooth_and_location_description);
            } else {
                alertDialogBuilder.setTitle(R.string.near_enable_bluetooth);
                alertDialogBuilder.setMessage(R.string.near_enable_bluetooth_description);
            }

            alertDialogBuilder.setPositiveButton(getString(R.string.near_enable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MesseFrankfurtApp fairApp = getFairApp();
                    if (fairApp != null ) {
                        fairApp.setBluetooth(true);

                        // Location is turned on only when it is still off at click time, after
                        // Bluetooth has been enabled.
                        if (fairApp.isLocationServicesEnabled() == false) {
                            fairApp.setLocation(getActivity());
                        }

                        TrackingManager trackingManager = fairApp.getTrackingManager();
                        if (trackingManager != null) {
                            trackingManager.trackAction("bluetooth_on", "15", "bluetooth_on", true);
                        }
                    }
                }
            });
            // The negative button only records the refusal and closes the dialog. It does not
            // change Bluetooth or location.
            alertDialogBuilder.setNegativeButton(getString(R.string.near_enable_later), (dialog, which) -> {

                MesseFrankfurtApp fairApp = getFairApp();
                if (fairApp != null) {
                    TrackingManager trackingManager = fairApp.getTrackingManager();
                    if (trackingManager != null) {
                        trackingManager.trackAction("bluetooth_off", "15", "bluetooth_off", true);
                    }
                }

                dialog.dismiss();
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            showDialog(alertDialog);
        }
    }

    // =========================================================================
    // Messages
    // =========================================================================

    public void askForRestartAndUpdate(DialogInterface.OnClickListener listener) {
        if (getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.new_content_available);
            alertDialogBuilder.setMessage(getString(R.string.new_content_available_restart_app));
            // The same listener gets both buttons, so it must check the button value, as
            // onCheckForUpdatesFinished does with BUTTON_POSITIVE.
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), listener);
            alertDialogBuilder.setNegativeButton(getString(R.string.no), listener);
            AlertDialog alertDialog = alertDialogBuilder.create();
            showDialog(alertDialog);
        }
    }

    public void showOkDialog(String title, String description) {
        if (getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(description);
            // A null listener means the OK button only closes the dialog.
            alertDialogBuilder.setPositiveButton(getString(R.string.ok), null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            showDialog(alertDialog);
        }
    }

    private void showDialog(AlertDialog alertDialog) {
        // The buttons are coloured in the show listener because the button views are available
        // once the dialog is shown. Both buttons get the highlight colour.
        alertDialog.setOnShowListener(dialog -> {
            int highlightColor = getHighlightColor();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(highlightColor);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(highlightColor);
        });

        alertDialog.show();
    }

    // =========================================================================
    // Permissions
    // =========================================================================

    public boolean checkPermission(String permission) {

        // Before runtime permissions (API 23), permissions are granted at install time, so this
        // returns true. On newer versions a detached fragment returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null) {
                return getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            return false;
        }

        return true;
    }

    public void askForPermission(final String permission, final int requestCode, String title, String description) {

        // Passing request code 0 makes the check read-only. The system permission request starts
        // only after the user taps OK in this explanation dialog, and its result arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission(permission, 0)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(description);
            builder.setPositiveButton(getString(R.string.ok), ( dialog, which) -> { requestPermissions(new String[]{permission}, requestCode); });
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Helper to request permission
     * Returns whether the permission is already granted; if it is not and a
     * request code other than 0 is given, the Android functionality to ask for permissions is used
     *
     * @param permission
     * @param requestCode
     * @return
     */
    public boolean checkPermission(String permission, int requestCode) {
        if (getContext() != null) {
            int checkedPermission = ContextCompat.checkSelfPermission(getContext(), permission);
            // The return value reflects the state before any request. A call that starts a request
            // returns false, and the user's answer comes later through onRequestPermissionsResult.
            if (checkedPermission != PackageManager.PERMISSION_GRANTED && requestCode != 0) {
                requestPermissions(new String[]{permission}, requestCode);
            }

            return (checkedPermission == PackageManager.PERMISSION_GRANTED);
        }

        return false;
    }

    /**
     * Request permission result
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result is examined. An empty result array, for example from an
        // interrupted request, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }
    protected void onPermissionGranted(int requesstCode) {}

    protected void onPermissionDenied(int requesstCode) {}

    /**
     * Open HallPlanFragment and set halls booth
     * @param hallName
     * @param boothName
     * @param selectedContent content including the exhibitor with the hall name as location
     */
    public void openHallPlan(String hallName, String boothName, IListContent selectedContent) {

        // An empty or null hall name does nothing. The booth name can be empty, and it is passed
        // on unchanged.
        if (TextUtils.isEmpty(hallName) == false) {

            if (getActivity() != null) {
                String backStackName = HallPlanFragment.class.getName();
                // The inclusive pop removes the back-stack entry named with HallPlanFragment's
                // class name and everything above it. A fresh hall plan then replaces any earlier
                // one instead of stacking on top of it.
                getActivity().getSupportFragmentManager().popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            HallPlanFragment mapFragment = HallPlanFragment.newInstance();
            mapFragment.setHallId(hallName);
            mapFragment.setBoothId(boothName, selectedContent);
            showFragment(mapFragment);
        }
    }

    /**
     * Check if there are new updates available, if so ask the user to restart the app with new content
     */
    protected void checkForUpdates() {

        MesseFrankfurtApp fairApp = getFairApp();
        DataSyncManager syncManager = fairApp != null ? fairApp.getDataSyncManager() : null;
        // Starts an import with the callback below. When offline, or when no sync manager exists,
        // the result handler is called with null, which shows nothing.
        if (syncManager != null && fairApp.isNetworkAvailable()) {
            syncManager.importData(new DataSyncManager.DataSyncCallback<FairConfiguration>() {
                @Override
                protected void onFinish(FairConfiguration data, Error error) {
                    super.onFinish(data, error);

                    // Only the error is passed on. onCheckForUpdatesFinished decides what to show
                    // from its code.
                    onCheckForUpdatesFinished(error);
                }
            }, 3);
        } else {
            onCheckForUpdatesFinished(null);
        }
    }

    protected void onCheckForUpdatesFinished(final Error error) {
        // Only two error codes produce feedback, and every other code or a null error is ignored.
        // isAdded guards against the callback arriving after the fragment was removed.
        if (isAdded() && error != null) {

            switch (error.getCode()) {
                case Error.DATA_UPDATE_AVAILABLE: // new content available
                    askForRestartAndUpdate(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // isAdded is checked again because the dialog can still be on screen
                            // after the fragment has been detached.
                            if (which == DialogInterface.BUTTON_POSITIVE && isAdded()) {
                                // Force to restart app
                                Intent restartIntent = new Intent(getActivity(), SplashActivity.class);

                                // Add flag to prevent that configuration is reset
                                restartIntent.putExtra("KEY_KEEP_CONFIG", true);
                                // NEW_TASK with CLEAR_TOP starts the splash screen fresh.
                                // Finishing the current activity below means the old screens do
                                // not stay behind it.
                                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startIntent(restartIntent);
                                getActivity().finish();
                            }
                        }
                    });
                    break;
                case Error.HTTP_ERROR: // server response error
                    // A client-timeout status gets its own message, and every other HTTP status
                    // shares the generic server-error message.
                    if (error.getHttpStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        showNotification(getString(R.string.response_server_error_timeout));
                    } else {
                        showNotification(getString(R.string.response_server_error));
                    }
                    break;
            }
        }
    }

    // =========================================================================
    // SearchView
    // =========================================================================

    @Override
    public void onResume() {
        // Calls setupSearch again because onPause removed the query listener and hid the menu
        // item.
        super.onResume();

        // Reconfigure search
        if (mSearchMenuItem != null) {
            setupSearch(mSearchMenuItem);
        }

        // Hide keyboard
        View view = getView();
        if (view != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard uses the fragment view's window token, so it only runs once the
            // view exists and the fragment is attached.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the listener keeps query changes from reaching this fragment while it is
        // paused. Clearing focus drops the keyboard focus held by the search field.
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(null);
            mSearchView.clearFocus();
        }
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setVisible(false);
        }

        // An open sort dialog does not survive a pause. A user who comes back has to open it
        // again.
        closeSortDialog();
    }

    /**
     * This and the following tracking and file methods only forward to MainActivity and do nothing
     * under any other host.
     */
    protected void trackPage(AbstractBaseFragment frag, String... optionalSubSections) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).trackPage(frag, optionalSubSections);
        }
    }

    protected void trackContacting(String label) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).trackContacting(label);
        }
    }

    protected void trackAction(String action, String label, String value) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).trackAction(action, label, value);
        }
    }
    public void trackProduct(String productId, String name, String category, String brand, String type, String price) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).trackProduct(productId,name,category,brand,type,price);
        }
    }

    protected void trackExternalLink(String url) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).trackExternalLink(url);
        }
    }

    protected void openFile(@NonNull File file) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openFile(file);
        }
    }

    protected void openDownload(@NonNull Download download) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openDownload(download);
        }
    }

    protected void setupSearch(MenuItem searchMenuItem) {
        // The item is stored before the null check, so passing null clears it and onResume will
        // then skip reconfiguring the search.
        mSearchMenuItem = searchMenuItem;

        // Configure search menu item
        if (mSearchMenuItem == null) {
            return;
        }

        int colorPrimaryHeadline = getPrimaryForeColor();
        // Needs an attached fragment with a non-null context. The menu item's action view must be
        // a SearchView.
        final SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getContext(), MainActivity.class)));
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolbarTitle(false);
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showToolbarTitle(true);
                return false;
            }
        });
        // These ids belong to the SearchView's own internal layout. They are used to recolour its
        // close button, search icon and text field.
        mClearSearchIcon = mSearchView.findViewById(R.id.search_close_btn);
        mClearSearchIcon.setImageResource(R.drawable.ic_navbar_clear);
        TintUtils.tintImage(mClearSearchIcon, colorPrimaryHeadline);

        mSearchButton = mSearchView.findViewById(R.id.search_button);
        TintUtils.tintImage(mSearchButton, colorPrimaryHeadline);

        mSearchTextView = mSearchView.findViewById(R.id.search_src_text);
        // The tinted search icon is reused as the left drawable inside the text field, so the icon
        // stays visible while the view is expanded.
        mSearchTextView.setCompoundDrawablesWithIntrinsicBounds(mSearchButton.getDrawable(), null, null, null);
        mSearchTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.mid_spacing));
        mSearchTextView.setOnEditorActionListener(this);
        // The text uses the fore colour unchanged. For the hint set below, the mask keeps the RGB
        // value and forces the alpha to 0x80, so 0xFFFFFFFF becomes 0x80FFFFFF.
        mSearchTextView.setTextColor(colorPrimaryHeadline);
        // Hint uses the fore color at half opacity
        mSearchTextView.setHintTextColor((0x00ffffff & colorPrimaryHeadline) | 0x80000000);
        Drawable lineDrawable = TintUtils.tintDrawable(getActivity(), R.drawable.line, colorPrimaryHeadline);
        mSearchTextView.setBackground(lineDrawable);
        // A non-empty stored query is restored without being submitted. The view is expanded and
        // focus is cleared so that the keyboard does not pop up.
        String query = getQuery();
        if (!TextUtils.isEmpty(query)) {
            mSearchView.setQuery(query, false);
            mSearchView.setIconified(false);
            mSearchView.clearFocus();
        }

        // The query listener is attached only after the restore. Restoring the query therefore
        // does not trigger onQueryTextChange in this fragment.
        mSearchView.setOnQueryTextListener(this);

        // The menu icon is tinted last with the same fore colour as the rest of the search view.
        TintUtils.tintMenuItemIcon(colorPrimaryHeadline, searchMenuItem);
    }

    public SearchView getSearchView(){
        return mSearchView;
    }

    /**
     * The default of null means setupSearch restores nothing. Subclasses return their current
     * query to have it restored.
     */
    public String getQuery() {
        return null;
    }

    public ColorStateList getColorStateList() {

        // States are matched in order and the first match wins. Checked views get the highlight
        // colour, and the empty state array catches every other case and gives light gray.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        final int[] colors = new int[] {
                getHighlightColor(),
                getResources().getColor(R.color.gray_light)
        };

        return new ColorStateList(states, colors);
    }

    //  SearchView.OnQueryTextListener ---------------------------------------
    @Override
    public boolean onQueryTextSubmit(String queryText) {
        // Returning false leaves the submit to the SearchView's default handling. With the
        // searchable info set in setupSearch, that handling sends the query as a search to
        // MainActivity.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }

    //  TextView.OnEditorActionListener ---------------------------------------
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action unconsumed, so the normal handling of the IME
        // search key applies.
        return false;
    }

    // Restore the query after a configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mSearchView != null) {
            // Writes the subclass's query back into the view without submitting it.
            mSearchView.setQuery(getQuery(), false);
        }
    }

    /**
     * Show dialog to choose a sort option
     * @param sortItems
     */
    protected void showSortDialog(final List<SortItem> sortItems) {
        // Builds one inflated row per SortItem, in list order, inside the dialog layout. An empty
        // list gives a dialog with no options.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup mSortLayout = (ViewGroup) inflater.inflate(R.layout.dialog_sort, null);

        for (SortItem item : sortItems) {
            final View radioItem = inflater.inflate(R.layout.dialog_sort_radio_item, mSortLayout, false);
            final View radioLayout = radioItem.findViewById(R.id.sort_radio_layout);
            TextView radioText = ((TextView) radioItem.findViewById(R.id.sort_radio_txt));
            final ImageView mImgView = ((ImageView) radioItem.findViewById(R.id.sort_radio_button));
            mImgView.setImageResource(R.drawable.ic_list_radio);
            // Clicking either the icon or the row closes the dialog, marks the icon as activated
            // and passes the item to onSortItemClick.
            final View.OnClickListener radioClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    closeSortDialog();
                    mImgView.setActivated(true);
                    onSortItemClick(item);
                }
            };
            radioText.setText(item.getDisplayName());
            // The icon's activated state shows which item is checked when the dialog opens.
            mImgView.setActivated(item.isChecked());
            mImgView.setOnClickListener(radioClickListener);
            radioLayout.setOnClickListener(radioClickListener);
            mImgView.setColorFilter(getHighlightColor());
            mSortLayout.addView(radioItem);
        }
        builder.setView(mSortLayout);
        mSortDialog = builder.create();
        mSortDialog.setCanceledOnTouchOutside(true);
        // Cancelling, by tapping outside or pressing back, clears the field. Otherwise
        // closeSortDialog would try to dismiss the dialog again.
        mSortDialog.setOnCancelListener(dialog -> mSortDialog = null);
        mSortDialog.show();
    }

    protected void closeSortDialog() {
        // Safe to call when no dialog is open. It dismisses the dialog and clears the field so
        // that later calls do nothing.
        if (mSortDialog != null) {
            mSortDialog.dismiss();
            mSortDialog = null;
        }
    }

    /**
     * Empty hook. Subclasses apply the chosen sort here.
     */
    protected void onSortItemClick(SortItem item) {
    }

    protected String getMessageForPullToRefresh(Error error) {

        if (isAdded()) {
            // A null error counts as NO_ERROR. The message then depends on connectivity: no
            // network, or content up to date.
            int code = (error != null) ? error.getCode() : Error.NO_ERROR;
            switch (code) {
                case Error.NO_ERROR:
                    MesseFrankfurtApp fairApp = getFairApp();
                    if (fairApp == null || fairApp.isNetworkAvailable() == false) {
                        return getString(R.string.no_network);
                    } else {
                        return getString(R.string.content_up_to_date);
                    }
                case Error.DATA_UPDATE_AVAILABLE: // new content available
                    return getString(R.string.new_content_available);
                case Error.HTTP_ERROR: // server response error
                    if (error.getHttpStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        return getString(R.string.response_server_error_timeout);
                    } else {
                        return getString(R.string.response_server_error);
                    }
                // Any other code, or a detached fragment, gives null, so callers must handle a
                // missing message.
                default:
            }
        }

        return null;
    }

    /**
     * Forwards only to MainActivity. Under any other host the call does nothing.
     */
    public void takePhoto(IListContent item) {

        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).takePhoto(item);
        }
    }

    /**
     * Empty hooks for subclasses that support appointments. checkForAppointment below is the same.
     */
    public void addAppointment(IListContent item) {
    }

    protected void checkForAppointment(IListContent item) {
    }

    public void shareItem(IListContent item) {

        // The share text starts with the title and a blank line. Exhibitors then add one line per
        // location and their description, and events add their location and description. For an
        // event titled A at Hall with no description, the text is "A\n\nHall\n\n".
        if ((item != null) && (getActivity() != null)) {

            StringBuilder shareString = new StringBuilder();
            shareString.append(item.getDisplayTitle());
            shareString.append("\n\n");

            if (item instanceof Exhibitor) {
                Exhibitor exhibitor = (Exhibitor) item;

                Exhibitor.Locations locations = exhibitor.getLocations();
                if (locations != null) {
                    for (Exhibitor.Location location : locations) {
                        shareString.append(Exhibitor.formatLocation(getActivity(), location));
                        shareString.append("\n");
                    }
                }

                Description description = exhibitor.getDescription();
                if (description != null && TextUtils.isEmpty(description.getText()) == false) {
                    // Descriptions are stored as HTML, and fromHtml followed by toString strips
                    // the markup to plain text before it is shared.
                    shareString.append(Html.fromHtml(description.getText()).toString());
                    shareString.append("\n\n");
                }
            } else if (item instanceof Event) {

                Event event = (Event) item;
                String location = event.getLocation();
                if (TextUtils.isEmpty(location) == false) {
                    shareString.append(location);
                    shareString.append("\n\n");
                }

                String description = event.getDescription();
                if (TextUtils.isEmpty(description) == false) {
                    shareString.append(Html.fromHtml(description).toString());
                    shareString.append("\n\n");
                }
            }

            // The subject carries the title alone and the body carries the full text. The chooser
            // lets the user pick any app that accepts plain-text sends.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.getDisplayTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString.toString());
            getActivity().startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
        }
    }

    public void adjustWindowSoftInputMode() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Pan mode moves the window instead of resizing it when the keyboard opens.
            // resetWindowSoftInputMode returns it to resize mode with the keyboard hidden.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public void resetWindowSoftInputMode() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    protected void showToast(int resourceId) {
        // Uses the long duration and resolves the string first. getContext must be non-null, so
        // call this only while the fragment is attached.
        Toast.makeText(getContext(), getString(resourceId), Toast.LENGTH_LONG).show();
    }
}
