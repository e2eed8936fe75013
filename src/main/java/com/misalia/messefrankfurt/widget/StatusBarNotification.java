package com.misalia.messefrankfurt.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * Fills a notification layout that must already exist inside R.id.parentLayout of the activity. If
 * the activity, the parent or the layout is missing, mInfoLayout stays null and show() does
 * nothing.
 */
public class StatusBarNotification {
    /**
     * The info view which gets shown when an image is deleted.
     */
    private LinearLayout mInfoLayout;

    /**
     * Constructor.
     *
     * @param activity the activity.
     * @param message  the message.
     * @param colorId  the background color.
     */
    private StatusBarNotification(Activity activity, String message, int colorId) {
        if (activity != null) {
            FrameLayout mainLayout = (FrameLayout) activity.findViewById(R.id.parentLayout);
            if (mainLayout != null) {
                mInfoLayout = (LinearLayout) mainLayout.findViewById(R.id.deleteNotification);
                if (mInfoLayout != null) {
                    // Pads the top by the status bar inset so the text sits below it. The insets
                    // are returned unconsumed so other views still get them.
                    mainLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                        mInfoLayout.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                        return insets;
                    });
                    // Triggers an inset pass now, so the padding is set before show() instead of
                    // waiting for the next dispatch.
                    mainLayout.requestApplyInsets();
                    // setBackgroundColor takes a resolved ARGB value, like the one make obtains
                    // through getColor, not a resource id.
                    mInfoLayout.setBackgroundColor(colorId);
                    TextView infoText = (TextView) mInfoLayout.findViewById(R.id.infoText);
                    infoText.setText(message);
                }
            }
        }
    }

    /**
     * Returns a new StatusBarNotification with the snackbar background color, or black without an activity.
     * If looking for a colored StatusBarNotification please use make(MainActivity, String, colorId)
     *
     * @param activity the activity.
     * @param message  the message.
     * @return the new notification.
     */
    public static StatusBarNotification make(Activity activity, String message) {
        int colorId = Color.BLACK;
        if (activity != null) {
            colorId = activity.getResources().getColor(R.color.snackbar_background);
        }
        return new StatusBarNotification(activity, message, colorId);
    }

    public static StatusBarNotification make(MainActivity activity, String message, int colorId) {
        return new StatusBarNotification(activity, message, colorId);
    }

    /**
     * Displays the info view and hides it after 3 seconds.
     */
    public void show() {
        // Ignored while already visible, so repeated calls do not stack animations or delayed
        // hides.
        if (mInfoLayout != null && mInfoLayout.getVisibility() != View.VISIBLE) {
            // set visible
            mInfoLayout.setVisibility(View.VISIBLE);

            // build and start animation
            Animation fadeInAnimation = new TranslateAnimation(0f, 0f, -mInfoLayout.getHeight(), 0f);
            // Starts after 300 ms and settles at 600 ms. With the hide posted at 3000 ms, the view
            // rests fully shown for about 2.4 s.
            fadeInAnimation.setStartOffset(300);
            fadeInAnimation.setDuration(300);
            fadeInAnimation.setFillAfter(true);
            mInfoLayout.startAnimation(fadeInAnimation);

            // start delayed hiding of info and text
            mInfoLayout.postDelayed(() -> {
                hide();
            }, 3000);
        }
    }

    /**
     * Hides the info view with animation.
     */
    private void hide() {
        // Visibility becomes GONE right after the slide-out starts, so a new show() is accepted
        // even while that animation runs.
        if (mInfoLayout != null) {
            // build and start hiding animation
            Animation fadeOutAnimation = new TranslateAnimation(0f, 0f, 0f, -mInfoLayout.getHeight());
            fadeOutAnimation.setDuration(300);
            fadeOutAnimation.setFillAfter(true);
            mInfoLayout.startAnimation(fadeOutAnimation);

            // set gone at the end of the animation
            mInfoLayout.setVisibility(View.GONE);
        }
    }
}
