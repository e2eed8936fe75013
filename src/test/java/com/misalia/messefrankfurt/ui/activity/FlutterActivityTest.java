/*
 * Taps the dashboard's connect tile while logged out and expects the account screen, logs in
 * there, then expects FlutterActivity carrying the account id. Finishing that activity gives
 * RESULT_OK; fed back to MainActivity by hand, it returns the app to the dashboard. A second tap
 * while logged in opens FlutterActivity directly. Helpers from the dashboard and account tests do
 * the tapping and typing.
 */
package com.misalia.messefrankfurt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragmentTest;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Connect asks for a login first, then opens FlutterActivity with the account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterActivityTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void connectOpensAfterTheLogin() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();

        DashboardFragmentTest.tapTile(main, "connect");
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof MyAccountFragment, 5000));
        MyAccountFragmentTest.logIn(main, "buyer@example.com", "buyer2027");
        // The login goes to the AppHost's stub server, after which the app moves on to
        // FlutterActivity by itself.
        assertTrue(host.runUntil(() -> host.activity instanceof FlutterActivity, 10000));
        FlutterActivity connect = (FlutterActivity) host.activity;
        host.screenshot("connect");
        // The extra's key is spelled exactly as the app reads it; the id is the one the stub
        // server holds for this login.
        assertEquals("acc-2", connect.getIntent().getStringExtra("myacount_account_id"));
        // With no Flutter engine running in the test, the screen shows the inactive notice as its
        // first text.
        assertTrue(AppHost.texts(host.topView()).get(0).startsWith("Flutter is currently not active"));
        assertEquals(0xFF1F3A5F, connect.getWindow().getStatusBarColor());

        // Closing it leaves the login behind
        connect.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        // Robolectric does not hand results back on its own, so the test takes the intent that
        // main started for a result and delivers RESULT_OK to it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        host.runUntil(() -> false, 300);
        assertTrue(main.getVisibleFragment() instanceof DashboardFragment);

        // Logged in, the tile goes straight there
        DashboardFragmentTest.tapTile(main, "connect");
        // Requiring a new instance rules out the connect activity that was finished above.
        assertTrue(host.runUntil(() -> host.activity instanceof FlutterActivity && host.activity != connect, 5000));
        assertTrue(main.getVisibleFragment() instanceof DashboardFragment);
    }
}
