/*
 * Stands in for an embedded screen by returning a centered TextView that shows a fixed notice
 * text. The initialization hook does nothing.
 */
package com.misalia.messefrankfurt.tools;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

public class FlutterTools {

    /**
     * Intentionally empty, so calling it has no effect.
     */
    public static void startInitialization(Context context) {
    }

    /**
     * The lifecycle and route arguments are not used, and the same message view is returned for
     * every route.
     */
    public static View createView(Activity activity, Lifecycle lifecycle, String route) {
        TextView message = new TextView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        message.setLayoutParams(params);
        message.setGravity(Gravity.CENTER);
        message.setText("Flutter is currently not active, please check the README \uD83D\uDC7B");
        return message;
    }

}
