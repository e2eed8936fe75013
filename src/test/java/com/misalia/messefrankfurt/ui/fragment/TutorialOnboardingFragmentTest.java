/*
 * Drives the app through its first run with Robolectric to check the onboarding pager and the
 * one-off module tips. Each test builds its own AppHost and keeps it in the shared host field, so
 * the @After method can stop it. firstRun launches the app, waits for the main activity and lets
 * time pass; pageTitle then reads the key of whichever page the pager shows. The first test pages
 * through with the next button and checks the analytics event and the stored flags, then
 * relaunches twice: once to reach the dashboard and once to get the shorter update pager. The
 * second test logs in from the last page, and the third visits each module tile twice so its tip
 * appears only once.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.analytics.Analytics;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TutorialOnboardingAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** the onboarding pages on the first run, and the one-off module tips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialOnboardingFragmentTest
{
    /**
     * Assigned as the first step of every test; stop() uses it without a null check.
     */
    private AppHost host;

    /**
     * Runs after each test, whether it passed or failed, so the host that test started is shut
     * down before the next test builds its own.
     */
    @After
    public void stop()
    {
        host.stop();
    }

    /**
     * Launches with no arguments and asserts that runToMain(0) succeeds. It then waits on a
     * condition that never holds, so the whole 300 of run time passes and the first screen can
     * settle. The cast assumes the host's activity is a MainActivity; after finish() a call
     * returns whatever activity the new launch produced, which the relaunch checks rely on.
     */
    private MainActivity firstRun() throws Exception
    {
        host.launch(null, null);
        assertTrue(host.runToMain(0));
        host.runUntil(() -> false, 300);
        return (MainActivity) host.activity;
    }

    /**
     * Each page is a fragment whose arguments carry its key under "onboarding_key". Reading the
     * key of the current item tells which page is shown without depending on its texts.
     */
    private static String pageTitle(ViewPager pager)
    {
        TutorialOnboardingAdapter adapter = (TutorialOnboardingAdapter) pager.getAdapter();
        return adapter.getItem(pager.getCurrentItem()).getArguments().getString("onboarding_key");
    }

    @Test
    public void theFirstRunShowsThePagesOnceAndStoresTheAnswers() throws Exception
    {
        // Permissions are granted before the launch, since firstRun asserts that the main activity
        // is reached.
        host = new AppHost();
        AppHost.grantPermissions();
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        SettingsManager settings = app.getSettingsManager();
        MainActivity main = firstRun();
        assertTrue(main.getVisibleFragment() instanceof TutorialOnboardingFragment);
        host.screenshot("onboarding_new_features");

        ViewPager pager = main.findViewById(R.id.tutorial_view_pager);
        Button next = main.findViewById(R.id.onboarding_next);
        // A first run has four pages, in the order the following asserts walk them: new features,
        // important data, questions, login.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(TutorialOnboardingFragment.ONBOARDING_NEW_FEATURES, pageTitle(pager));
        next.performClick();
        assertEquals(TutorialOnboardingFragment.ONBOARDING_IMPORTANT_DATA, pageTitle(pager));
        // The texts of page 1 in view order: the title, the description, then one label for each
        // module offered offline.
        List<String> important = AppHost.texts(((TutorialOnboardingAdapter) pager.getAdapter()).getItem(1).getView());
        assertEquals("[Important data, Exhibitors, hall plans, events and the conference programme are available offline., Exhibitors, Ground plan, Events, Congress]",
                important.toString());
        next.performClick();

        // The questions: nothing ticked is a skip; a tick turns it into an answer
        assertEquals(TutorialOnboardingFragment.ONBOARDING_QUESTIONS, pageTitle(pager));
        // With no box ticked the button reads skip; ticking the box tagged visitor_press turns it
        // into continue, so the label follows whether any answer is set.
        assertEquals(main.getString(R.string.onboarding_skip), next.getText().toString());
        CheckBox press = ((TutorialOnboardingAdapter) pager.getAdapter()).getItem(2).getView().findViewWithTag("visitor_press");
        press.performClick();
        assertEquals(main.getString(R.string.onboarding_continue), next.getText().toString());
        // The pager slides on as the clock runs and the screen is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.screenshot("onboarding_questions");
        // The event count taken before the click is the index where the survey event must land, so
        // events logged earlier at startup cannot disturb the check.
        int events = Analytics.getInstance().getEvents().size();
        next.performClick();
        assertEquals(TutorialOnboardingFragment.ONBOARDING_LOGIN, pageTitle(pager));
        Map<String, String> answer = Analytics.getInstance().getEvents().get(events);
        assertEquals("onboarding_survey", answer.get("action"));
        assertEquals("visitor_press", answer.get("name"));
        // back to the questions and on again: the same answer is not sent twice
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(3, false);
        // Counts every survey event in the whole log, so a second send on coming back to page 3
        // would make the count 2.
        assertEquals(1, Analytics.getInstance().getEvents().stream().filter(e -> "onboarding_survey".equals(e.get("action"))).count());

        // On the login page the button reads skip again, because this page is left without logging
        // in.
        assertEquals(main.getString(R.string.onboarding_skip), next.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.screenshot("onboarding_login");
        next.performClick();
        // Waits up to 5000 for the dashboard; the assert that follows checks it actually came
        // rather than the wait running out.
        host.runUntil(() -> main.getVisibleFragment() instanceof DashboardFragment, 5000);
        assertTrue(main.getVisibleFragment() instanceof DashboardFragment);
        // Every page seen stores its key as true, and the answered flag is true because a ticked
        // answer was sent; in the login test below it stays false.
        assertTrue(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_NEW_FEATURES));
        assertTrue(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_IMPORTANT_DATA));
        assertTrue(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_QUESTIONS));
        assertTrue(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_QUESTIONS_ANSWERED));

        // The next start goes straight to the dashboard
        main.finish();
        MainActivity again = firstRun();
        assertTrue(again.getVisibleFragment() instanceof DashboardFragment);

        // An update of the app shows the new features again (and the login while logged out)
        settings.storeIntValue("version_name", 1);
        again.finish();
        MainActivity updated = firstRun();
        assertTrue(updated.getVisibleFragment() instanceof TutorialOnboardingFragment);
        ViewPager pages = updated.findViewById(R.id.tutorial_view_pager);
        // Two pages here, against four on the first run.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(TutorialOnboardingFragment.ONBOARDING_NEW_FEATURES, pageTitle(pages));
    }

    @Test
    public void loggingInFromTheLastPageEndsTheOnboarding() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        SettingsManager settings = ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getSettingsManager();
        MainActivity main = firstRun();
        ViewPager pager = main.findViewById(R.id.tutorial_view_pager);
        // Jumps straight to the last page without animation, so the three pages before it are
        // never stepped through.
        pager.setCurrentItem(3, false);
        ((TutorialOnboardingAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.accountStartLoginButton).performClick();
        // The login button leaves the onboarding for the account screen; runUntil returns whether
        // that fragment appeared within 5000, hence the assert.
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof MyAccountFragment, 5000));
        MyAccountFragmentTest.logIn(main, "visitor@example.com", "secret");
        // After the login the app goes to the dashboard, not back to the pager, so logging in ends
        // the onboarding.
        assertTrue(host.runUntil(() -> main.getVisibleFragment() instanceof DashboardFragment, 10000));
        assertTrue(settings.getBooleanValue("myacount_loggedin"));
        assertTrue(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_QUESTIONS));
        // The questions page counts as seen although it was jumped over, while answered stays
        // false because no ticked answer was sent.
        assertFalse(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_QUESTIONS_ANSWERED));
    }

    /**
     * Returns the text of the tip sheet if its dialog is showing, else null. It dismisses the
     * sheet so the next tile starts without an open one. The first text found in the dialog window
     * is taken as the tip.
     */
    private String tip(MainActivity main)
    {
        // The scanner shows its own tip from its child fragments
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(TutorialBottomSheetFragment.TAG);
        // Looks first in the activity's fragment manager, then in the child manager of the visible
        // fragment.
        if (sheet == null)
        {
            sheet = (DialogFragment) main.getVisibleFragment().getChildFragmentManager().findFragmentByTag(TutorialBottomSheetFragment.TAG);
        }
        // A sheet whose dialog is gone or hidden counts as no tip, so a sheet left over from an
        // earlier visit cannot match.
        if (sheet == null || sheet.getDialog() == null || !sheet.getDialog().isShowing())
        {
            return null;
        }
        String text = AppHost.texts(sheet.getDialog().getWindow().getDecorView()).get(0);
        sheet.dismiss();
        return text;
    }

    @Test
    public void eachModuleTipShowsOnTheFirstVisitOnly() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        // Pairs of a dashboard tile key and the tip string that tile's module must show.
        String[][] tips = {
                {"exhibitor", main.getString(R.string.tutorial_exhibitor)},
                {"ground_plan", main.getString(R.string.tutorial_groundplan)},
                {"near", main.getString(R.string.tutorial_near)},
                {"downloads", main.getString(R.string.tutorial_downloads)},
                {"scanner", main.getString(R.string.tutorial_scanner)}};
        // Two passes over the same tiles: the first expects each tip, the second expects none,
        // since each tip was already shown once.
        for (int visit = 0; visit < 2; visit++)
        {
            for (String[] tip : tips)
            {
                DashboardFragmentTest.tapTile(main, tip[0]);
                // A 500 wait on a condition that never holds gives the module time to open and
                // post its tip sheet.
                host.runUntil(() -> false, 500);
                if (visit == 0)
                {
                    if (tip[0].equals("exhibitor"))
                    {
                        host.screenshot("tip_exhibitor");
                    }
                    // The tile key is the assert message, so a failure names the module.
                    assertEquals(tip[0], tip[1], tip(main));
                }
                else
                {
                    assertNull(tip[0], tip(main));
                }
                // Pops the module off the back stack so the next tile is tapped from the
                // dashboard.
                main.getSupportFragmentManager().popBackStackImmediate();
                host.runUntil(() -> false, 300);
            }
        }
        // Other screens have none
        DashboardFragmentTest.tapTile(main, "events");
        host.runUntil(() -> false, 500);
        assertNull(tip(main));
        // The app is still running after all the visits and pops.
        assertFalse(main.isFinishing());
    }
}
