/*
 * Base activity that resolves fair-specific colors from the app's current FairConfiguration,
 * falling back to R.color.colorPrimary when none is set, and shows alert and query dialogs whose
 * buttons are tinted with the highlight color. While resumed, it listens to global layout passes
 * of the content view to infer whether the soft keyboard is open and reports changes through the
 * overridable onKeyboardChanged. It also offers keyboard show/hide helpers, dp/px conversion, a
 * numeric version derived from the build's version name, and status bar icon contrast control.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.misalia.messefrankfurt.BuildConfig;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;

public abstract class AbstractBaseActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Last keyboard state reported to onKeyboardChanged; only flipped in onGlobalLayout when the
     * estimate changes.
     */
    private boolean mKeyboardOpen = false;
    /**
     * Height difference from the previous layout pass; starts at 0, so a first pass with no
     * difference is skipped.
     */
    private int lastHeightDiff;

    public MesseFrankfurtApp getFairApp() {
        return MesseFrankfurtApp.fromActivity(this);
    }

    public FairConfiguration getFairConfiguration() {
        MesseFrankfurtApp app = getFairApp();
        // Returns null when the app object cannot be resolved, which every color getter below
        // handles with a resource fallback.
        return app != null ? app.getFairConfiguration() : null;
    }

    public int getPrimaryColor() {
        FairConfiguration config = getFairConfiguration();

        return config != null
                ? config.getPrimaryColor()
                : getResources().getColor(R.color.colorPrimary);
    }

    public int getPrimaryForeColor() {
        FairConfiguration config = getFairConfiguration();

        return config != null
                ? config.getPrimaryForeColor()
                : getResources().getColor(R.color.colorPrimary);
    }


    public int getHighlightColor() {
        FairConfiguration config = getFairConfiguration();

        return config != null
                ? config.getHighlightColor()
                : getResources().getColor(R.color.colorPrimary);
    }

    /**
     * Builds a non-cancelable dialog with a single neutral button, so the user can only leave it
     * through that button and the listener always runs.
     */
    protected void showSimpleAlertDialog(@Nullable String title,
                                         @Nullable String text,
                                         int btnText,
                                         DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(btnText, listener)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(text);

        showDialog(builder.create());
    }

    /**
     * Both buttons share one listener, which must tell them apart by the which argument; passing 0
     * as title leaves the dialog untitled.
     */
    protected void showSimpleQueryDialog(@StringRes int title, @StringRes int text, @StringRes int positive, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(android.R.string.cancel, listener)
                .setPositiveButton(positive, listener)
                .setCancelable(false)
                .setMessage(text);

        AlertDialog dialog = builder.create();
        if (title != 0) {
            dialog.setTitle(title);
        }

        showDialog(dialog);
    }

    private void showDialog(AlertDialog dialog) {
        // Showing a dialog on a finishing activity is skipped; the button tint is applied in the
        // show listener because buttons are only available once the dialog is shown.
        if (!isFinishing()) {
            dialog.setOnShowListener(dialogInterface -> {
                int color = getHighlightColor();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
            });

            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and removing in onPause limits keyboard detection to the resumed state
        // and keeps the observer from holding the activity afterwards.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null && contentView.getViewTreeObserver() != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        View contentView = findViewById(android.R.id.content);
        if (contentView != null && contentView.getViewTreeObserver() != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    protected void removeOnAdViewUpdatedListener() {

    }

    protected void setOnAdViewUpdatedListener(OnAdViewUpdatedListener listener) {

    }

    /**
     * A null view falls back to the focused view; if nothing has focus, nothing happens.
     */
    public void hideKeyboard(View view) {
        if (view == null) {
            view = getCurrentFocus();
        }

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Focus is requested first because the input method shows the keyboard for the focused
            // view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public boolean isKeyboardOpen() {
        return mKeyboardOpen;
    }

    @Override
    public void onGlobalLayout() {
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);

            // Root height minus the visible frame height approximates the keyboard height, e.g.
            // root 1920 px with visible frame 1000 px gives 920 px.
            int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);

            // prevent the Display from being called a second time
            if (lastHeightDiff == heightDiff) {
                return;
            }

            lastHeightDiff = heightDiff;

            // The threshold is 200 dp in pixels, e.g. 400 px at density 2.0, so the 920 px
            // difference above counts as open, while smaller differences such as the status bar do
            // not.
            boolean open = heightDiff > dpToPx(200);

            // inform anyone interested on state change
            if (open != mKeyboardOpen) {
                mKeyboardOpen = open;
                onKeyboardChanged(mKeyboardOpen);
            }
        }
    }

    protected void onKeyboardChanged(boolean show) {
        // Method can be overridden, if required
    }

    /**
     * Divides in float then rounds, e.g. 301 px at density 2.0 gives 150.5, rounded to 151.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(px / displayMetrics.density);
    }

    public float dpToPx(final int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public int getVersionNumber() {
        String rawVersion = BuildConfig.VERSION_NAME;
        String[] dottedVersionParts = rawVersion.split("\\.");

        String versionNumber = "";
        if (dottedVersionParts.length >= 3) {
            for (int i = 0; i < 3; i++) {
                versionNumber += dottedVersionParts[i];
            }
        }

        return Integer.parseInt(versionNumber);
    }

    public void onToolbarNavigationClick() {
    }

    protected void setStatusBarTextColor(int color) {
        // System UI visibility flags for the status bar exist from API 23 onward, so older devices
        // keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int systemBarFlags = 0;

            // Only exact opaque black selects dark status bar icons; any other color writes 0,
            // which clears all system UI visibility flags on the decor view.
            boolean statusDark = color == 0xFF000000;

            if (statusDark) {
                systemBarFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            Window window = getWindow();
            if (window != null) {
                window.getDecorView().setSystemUiVisibility(systemBarFlags);
            }
        }
    }

    public interface OnAdViewUpdatedListener {
        void onAdViewUpdated();
    }
}
