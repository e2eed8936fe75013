/*
 * Hosts a Flutter view for the connect screen, passing it a JSON route that carries the fair's
 * connect title, the app language string, the build type, an account id from the launching intent
 * and the three fair colors, then tints the status bar with the primary color.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.ConnectRoute;
import com.misalia.messefrankfurt.tools.FlutterTools;

public class FlutterActivity extends AbstractBaseActivity {
    private static final String BUILD_TYPE = "release";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getFairConfiguration() != null ? getFairConfiguration().getTitle("connect") : null;
        String accountId = getIntent().getStringExtra("myacount_account_id");
        // The view is tied to this activity's lifecycle, so the embedded screen follows its start,
        // stop and destroy events.
        View view = FlutterTools.createView(this, getLifecycle(), new ConnectRoute(title, getString(R.string.connect_lang), BUILD_TYPE, accountId, getPrimaryColor(), getPrimaryForeColor(), getHighlightColor()).toJson());

        if( getWindow() != null) {
            getWindow().setStatusBarColor(getPrimaryColor());
            setStatusBarTextColor(getPrimaryColor());
        }
        setContentView(view);
        // The result is set to OK as soon as the screen is created, independent of what happens
        // inside the Flutter view.
        setResult(RESULT_OK);
    }
}
