/*
 * Drives the settings screen from the navigation drawer and checks what each entry does to app
 * state, files and outgoing intents. openSettings() starts at the dashboard and picks the drawer's
 * settings item. tap() clicks a view and returns whichever fragment is visible 300 ms later, and
 * answer() presses a button of the open platform dialog. Other apps never run: the tests read the
 * intents the shadows recorded, and fake apps are registered in the shadow package manager so
 * intents can resolve. The Near test restarts on a second server whose configuration moves the
 * fair to today.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.analytics.Analytics;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivityTest;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** settings with about (versions, clear cache, reset), Near, privacy, licences, rate and recommend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    private MainActivity openSettings() throws Exception
    {
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Runs the menu action for settings directly instead of opening the drawer and clicking
        // it.
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        // The wait's result is not asserted, so a failed navigation shows up in the caller's next
        // check.
        host.runUntil(() -> main.getVisibleFragment() instanceof SettingsFragment, 5000);
        return main;
    }

    private AbstractBaseFragment tap(MainActivity main, int id) throws Exception
    {
        main.findViewById(id).performClick();
        // A condition that never holds makes runUntil just run the loop for 300 ms so the screen
        // change completes.
        host.runUntil(() -> false, 300);
        return main.getVisibleFragment();
    }

    /** Settings' own dialogs are the platform's. */
    private void answer(int button)
    {
        ((android.app.AlertDialog) host.dialog()).getButton(button).performClick();
        // Idling the main looper runs the click's callbacks before the caller checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsTheVersionsAndClearsTheCache() throws Exception
    {
        host = new AppHost();
        MainActivity main = openSettings();
        host.screenshot("settings");
        assertTrue(tap(main, R.id.about_app) instanceof SettingsAboutFragment);
        host.screenshot("settings_about");
        assertEquals("4.6.1.1524", ((TextView) main.findViewById(R.id.buildVersionText)).getText().toString());
        assertEquals("17", ((TextView) main.findViewById(R.id.dbVersionText)).getText().toString());
        // The date range of the fair is formatted from the stub configuration the host serves.
        assertEquals("16 - 18 March 2027", ((TextView) main.findViewById(R.id.time)).getText().toString());

        // Writing a file into the cache directory lets the test prove that clear cache deletes it.
        File cached = new File(main.getCacheDir(), "page.html");
        Files.write(cached.toPath(), "cached".getBytes());
        tap(main, R.id.clear_cache);
        // The confirmation appears as a text in the top view.
        assertTrue(AppHost.texts(host.topView()).contains(main.getString(R.string.settings_cache_cleared)));
        assertFalse(cached.exists());
    }

    @Test
    public void resetAsksAndThenForgetsTheFair() throws Exception
    {
        host = new AppHost();
        MainActivity main = openSettings();
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        SettingsManager settings = app.getSettingsManager();
        tap(main, R.id.about_app);

        // "No" keeps everything
        tap(main, R.id.reset);
        // The negative button keeps the configuration loaded and the activity running.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(app.getFairConfiguration());
        assertFalse(main.isFinishing());

        tap(main, R.id.reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive button finishes the main activity and starts the splash screen, whose
        // intent is read next.
        assertTrue(main.isFinishing());
        Intent splash = MainActivityTest.nextExternalIntent();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(app.getFairConfiguration());
        // Reset deletes every database and clears the new-features onboarding flag, but the server
        // URL stays the host's.
        assertEquals(0, app.databaseList().length);
        assertFalse(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_NEW_FEATURES));
        assertEquals(host.serverUrl, settings.getServerUrl());

        // The splash asks for the fair again
        host.start(splash);
        // The splash screen's list of fairs loads from the server, and 30 s covers the fresh
        // start.
        ListView fairs = host.activity.findViewById(R.id.listView);
        assertTrue(host.runUntil(() -> fairs.isShown() && fairs.getAdapter() != null, 30000));
    }

    @Test
    public void privacyOptOutStopsTheTracking() throws Exception
    {
        host = new AppHost();
        // A browser has to be present so that the privacy policy link at the end can start.
        MainActivityTest.installBrowser();
        MainActivity main = openSettings();
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        assertTrue(tap(main, R.id.privacy) instanceof SettingsPrivacyFragment);
        host.screenshot("settings_privacy");
        SwitchCompat tracking = main.findViewById(R.id.switchTracking);
        // Tracking starts switched on.
        assertTrue(tracking.isChecked());

        // Switching it off stores tracking_disabled as true.
        tracking.performClick();
        assertTrue(app.getSettingsManager().getBooleanValue("tracking_disabled"));
        // The event count is taken after the opt-out, so opening another page must not add to it.
        int events = Analytics.getInstance().getEvents().size();
        main.onBackPressed();
        tap(main, R.id.about_app);
        assertEquals(events, Analytics.getInstance().getEvents().size());

        // Back in: tracked again
        main.onBackPressed();
        tap(main, R.id.privacy);
        SwitchCompat again = main.findViewById(R.id.switchTracking);
        // The switch reloads in its off state, which shows the flag persisted across the screen
        // change.
        assertFalse(again.isChecked());
        again.performClick();
        main.onBackPressed();
        tap(main, R.id.about_app);
        // After opting back in, opening the about page logs an event whose page is the fragment's
        // class name.
        assertEquals("SettingsAboutFragment", Analytics.getInstance().getEvents().get(Analytics.getInstance().getEvents().size() - 1).get("page"));

        main.onBackPressed();
        tap(main, R.id.privacy);
        main.findViewById(R.id.privacyPolicy).performClick();
        Intent policy = MainActivityTest.nextExternalIntent();
        // The policy link is built on the host's server URL.
        assertEquals(host.serverUrl + "files/web/privacy.html", policy.getDataString());
    }

    @Test
    public void licencesRateAndRecommendGoToTheirApps() throws Exception
    {
        host = new AppHost();
        // A store app and an app to share with
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // The store is registered before settings open, so the rate entry can resolve a market
        // link.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, market);
        // The messenger is built here but registered only after the first recommend tap, to cover
        // the case with no share target.
        ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Share");
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("text/plain");
        MainActivity main = openSettings();

        main.findViewById(R.id.license).performClick();
        Intent licences = MainActivityTest.nextExternalIntent();
        // Licences open the licences menu activity, checked by class name.
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());

        main.findViewById(R.id.rate).performClick();
        // Rate opens a market details link for the app's package.
        assertEquals("market://details?id=com.misalia.messefrankfurt", MainActivityTest.nextExternalIntent().getDataString());

        // Nothing to share with: nothing happens
        main.findViewById(R.id.recommend).performClick();
        // With no app for ACTION_SEND with plain text, no intent is started at all.
        assertNull(MainActivityTest.nextExternalIntent());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, share);
        main.findViewById(R.id.recommend).performClick();
        // Once the messenger resolves, recommend sends the store link inside a plain-text share.
        Intent recommend = MainActivityTest.nextExternalIntent();
        assertEquals(Intent.ACTION_SEND, recommend.getAction());
        assertEquals("Have a look at this fair app: https://play.google.com/store/apps/details?id=com.misalia.messefrankfurt",
                recommend.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nearSwitchesWorkOnFairDaysOnly() throws Exception
    {
        host = new AppHost();
        MainActivity main = openSettings();
        SettingsManager settings = ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getSettingsManager();
        assertTrue(tap(main, R.id.near) instanceof SettingsNearFragment);
        host.screenshot("settings_near_no_fair_day");
        // On a day without the fair the notification switch is dimmed to alpha 0.2 and stays
        // unchecked when tapped.
        SwitchCompat notification = main.findViewById(R.id.switchNotification);
        assertFalse(notification.isChecked());
        assertEquals(0.2f, notification.getAlpha(), 0.001f);
        notification.performClick();
        assertFalse(notification.isChecked());
        // The tap still stores true for nearby_notification, even though the switch shows
        // unchecked.
        assertTrue(settings.getNearbyBooleanValue("nearby_notification"));
        // The first server is stopped before a second host starts its own.
        host.server.stop();

        // The fair is held today
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Both fair days in the stub configuration are replaced with today's date in the same
        // yyyy-MM-dd form, which makes today a fair day.
        String configurations = new String(Files.readAllBytes(Paths.get("stubs/server/data/configurations.json")), "UTF-8")
                .replace("2027-03-16", today).replace("2027-03-17", today);
        // The old activity is finished before the new host opens settings again.
        main.finish();
        host = new AppHost(new FairServer(AppHost.dataWith("configurations.json", configurations)));
        MainActivity fairDay = openSettings();
        tap(fairDay, R.id.near);
        SwitchCompat vibration = fairDay.findViewById(R.id.switchVibration);
        // On a fair day the vibration switch starts on and fully opaque.
        assertTrue(vibration.isChecked());
        assertEquals(1f, vibration.getAlpha(), 0.001f);
        vibration.performClick();
        assertFalse(vibration.isChecked());
        // The settings manager read from the application before the restart still sees the values
        // stored after it.
        assertFalse(settings.getNearbyBooleanValue("nearby_vibration"));
        SwitchCompat background = fairDay.findViewById(R.id.switchForeground);
        // Tapping the foreground switch stores nearby_disable_foreground as false and
        // nearby_foreground as true.
        background.performClick();
        assertFalse(settings.getNearbyBooleanValue("nearby_disable_foreground"));
        assertTrue(settings.getBooleanValue("nearby_foreground"));
    }
}
