package com.misalia.messefrankfurt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: run by the README's start command, not by the test run. Starts the app through its
 * launcher against the server stand-in, goes on to MainActivity (or an error dialog), saves a
 * screenshot under target/screens/ and prints the texts on screen. The system properties
 * "fragment" and "id" are handed on as the launcher's extras; "returning" starts as a user who has
 * seen the onboarding pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        System.out.println("Server stand-in: " + host.serverUrl);
        // As if installed with its permissions granted, so that no permission question covers the screen.
        AppHost.grantPermissions();
        if (Boolean.getBoolean("returning"))
        {
            AppHost.returningUser();
        }
        host.launch(System.getProperty("fragment"), System.getProperty("id"));
        boolean shown = host.runToMain(0);
        // Lets the screen settle: images and the dashboard's content load after the start.
        host.runUntil(() -> false, 2000);
        System.out.println("Screen: " + host.activity.getClass().getSimpleName()
                + (host.dialog() != null ? " with a dialog" : ""));
        System.out.println("Screenshot: " + host.screenshot("start").getAbsolutePath());
        System.out.println("Texts: " + AppHost.texts(host.topView()));
        host.stop();
        assertTrue(shown);
    }
}
