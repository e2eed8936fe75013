/*
 * Tests open the account screen through the drawer's menu item and drive the login form with
 * logIn. They read results from the settings manager, the dialog on top and the analytics event
 * list. A wrong password shows a failure dialog and stores no login. A right one lands on the
 * dashboard and stores the flag, account id, user and password, and logout clears the flag and
 * empties the password. The other test checks that the register and lost-password buttons start
 * view intents at pages under the host's server URL, with a browser installed first.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.analytics.Analytics;
import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** my account: log in, a wrong password, log out, and the register and lost-password links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAccountFragmentTest
{
    private AppHost host;

    /**
     * Stops the host created by the test.
     */
    @After
    public void stop()
    {
        host.stop();
    }

    private MainActivity openMyAccount(MainActivity main) throws Exception
    {
        // Fires the drawer's menu item directly instead of opening the drawer, then waits up to
        // 5000 ms for the account fragment.
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_myaccount, 0);
        host.runUntil(() -> main.getVisibleFragment() instanceof MyAccountFragment, 5000);
        return main;
    }

    /** Types the account into the login form and taps "Log in"; the form is shown first when needed. */
    public static void logIn(MainActivity main, String user, String password) throws Exception
    {
        // Presses the start-login button only when the user field is not on screen, so a second
        // call reuses the form that is already open, as after the failed attempt.
        if (!main.findViewById(R.id.editAccountUser).isShown())
        {
            main.findViewById(R.id.accountStartLoginButton).performClick();
        }
        ((EditText) main.findViewById(R.id.editAccountUser)).setText(user);
        ((EditText) main.findViewById(R.id.editAccountPassword)).setText(password);
        main.findViewById(R.id.accountLoginButton).performClick();
    }

    @Test
    public void logInWithAWrongAndARightPasswordAndLogOut() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        SettingsManager settings = ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getSettingsManager();
        MainActivity main = openMyAccount(host.startAtDashboard());
        host.screenshot("my_account");

        // Nothing typed: nothing to send
        main.findViewById(R.id.accountStartLoginButton).performClick();
        // With both fields empty, the login button stays disabled.
        assertFalse(main.findViewById(R.id.accountLoginButton).isEnabled());

        logIn(main, "visitor@example.com", "wrong");
        // A failed login shows a dialog, which the test waits up to 10000 ms for.
        assertTrue(host.runUntil(() -> host.dialog() != null, 10000));
        host.screenshot("my_account_wrong_password");
        assertTrue(AppHost.texts(host.topView()).contains(main.getString(R.string.myaccount_login_failed)));
        // On failure, the logged-in flag stays false and no account id is saved.
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        assertNull(settings.getStringValue("myacount_account_id"));
        // The dialog is dismissed so the form can take the next attempt.
        host.dialog().dismiss();

        logIn(main, "visitor@example.com", "secret");
        // A successful login leaves the account screen for the dashboard.
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof DashboardFragment, 10000));
        assertTrue(settings.getBooleanValue("myacount_loggedin"));
        assertEquals("acc-1", settings.getStringValue("myacount_account_id"));
        assertEquals("visitor@example.com", settings.getStringValue("myacount_user"));
        assertEquals("secret", settings.getStringValue("myacount_pwd"));

        openMyAccount(main);
        // Opening the account screen again records an analytics event tagged with the stored
        // account id.
        assertEquals("acc-1", lastEvent().get("user"));
        host.screenshot("my_account_logged_in");
        TextView user = main.findViewById(R.id.textAccountUser);
        assertTrue(user.isShown());
        assertEquals("visitor@example.com", user.getText().toString());

        main.findViewById(R.id.accountLogoutButton).performClick();
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        // Logout leaves the stored password as an empty string rather than null.
        assertEquals("", settings.getStringValue("myacount_pwd"));
        assertEquals(View.GONE, main.findViewById(R.id.loggedinLayout).getVisibility());
        assertTrue(main.findViewById(R.id.editAccountUser).isShown());

        // The next page views go without the account
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_dashboard, 0);
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof DashboardFragment, 5000));
        // After logout, page events no longer carry a user entry.
        assertEquals("page", lastEvent().get("type"));
        assertNull(lastEvent().get("user"));
    }

    private static Map<String, String> lastEvent()
    {
        // The newest event is the last element of the analytics list; an empty list makes get(-1)
        // throw.
        List<Map<String, String>> events = Analytics.getInstance().getEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void registerAndLostPasswordOpenTheFairsPages() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivityTest.installBrowser();
        MainActivity main = openMyAccount(host.startAtDashboard());

        main.findViewById(R.id.accountRegisterButton).performClick();
        // The register page's address is the server URL plus a fixed path.
        assertEquals(host.serverUrl + "files/web/register.html", MainActivityTest.nextExternalIntent().getDataString());
        // The lost-password link sits in the login form, so the form is opened first.
        main.findViewById(R.id.accountStartLoginButton).performClick();
        main.findViewById(R.id.linkPasswordLost).performClick();
        assertEquals(host.serverUrl + "files/web/lost-password.html", MainActivityTest.nextExternalIntent().getDataString());
    }
}
