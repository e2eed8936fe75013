/*
 * Robolectric tests for the services screen and the imprint, each reached through the navigation
 * drawer by open(). A service row either starts an external browser with the server's page or, for
 * a local page, shows an asset in a WebViewFragment under the service's title. With no app to take
 * a link, an error toast appears instead. The imprint page carries the fair's link colour, and its
 * mail link is handed to a mail app.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** the services' links and the imprint. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    private MainActivity open(int drawerEntry) throws Exception
    {
        // Permissions are granted before the activity starts, so no permission prompt covers the
        // drawer action.
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Runs the drawer item's action as if it had been tapped; the wait that follows lets the
        // new fragment appear.
        drawer.getMenu().performIdentifierAction(drawerEntry, 0);
        host.runUntil(() -> false, 500);
        return main;
    }

    private static ShadowWebView.LoadDataWithBaseURL page(MainActivity main)
    {
        // ShadowWebView records the last loadDataWithBaseURL call, so the page's HTML and base URL
        // can be checked without rendering.
        return shadowOf((WebView) main.getVisibleFragment().getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
    }

    private static void tapService(MainActivity main, int position)
    {
        RecyclerView services = main.findViewById(R.id.servicesList);
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the position must
        // be a visible row.
        services.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void servicesOpenInACustomTabOrTheAppsWebView() throws Exception
    {
        host = new AppHost();
        // A browser is installed before the screen opens, so the first service can leave the app.
        MainActivityTest.installBrowser();
        MainActivity main = open(R.id.drawer_services);
        host.screenshot("services");
        assertEquals("[Services, Visitor service, Imprint]", AppHost.texts(host.topView()).toString());

        tapService(main, 0);
        Intent tab = MainActivityTest.nextExternalIntent();
        assertEquals(host.serverUrl + "files/web/visitor-service.html", tab.getDataString());
        // The external intent is aimed at that browser's package, with a page on the test server
        // as its data.
        assertEquals(MainActivityTest.BROWSER, tab.getPackage());

        // local://imprint.html: the language's asset in a web view, under the service's title
        tapService(main, 1);
        // Only waits; the next line asserts the fragment class itself.
        host.runUntil(() -> main.getVisibleFragment() instanceof WebViewFragment, 5000);
        assertEquals(WebViewFragment.class, main.getVisibleFragment().getClass());
        assertEquals("Imprint", AppHost.texts(main.findViewById(R.id.toolbar)).get(0));
        ShadowWebView.LoadDataWithBaseURL imprint = page(main);
        // The asset folder as base URL lets relative references in the page resolve against the
        // app's assets.
        assertEquals("file:///android_asset/", imprint.baseUrl);
        assertTrue(imprint.data.contains("<h1>Imprint</h1>"));
    }

    @Test
    public void aLinkNoAppOpensIsAnError() throws Exception
    {
        host = new AppHost();
        MainActivity main = open(R.id.drawer_services);
        tapService(main, 0);
        // No browser is installed in this test, so no intent leaves the app and the generic error
        // toast is shown.
        assertNull(MainActivityTest.nextExternalIntent());
        assertEquals(main.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theImprintTakesTheFairsLinkColour() throws Exception
    {
        host = new AppHost();
        MainActivity main = open(R.id.drawer_imprint);
        assertEquals(ImprintFragment.class, main.getVisibleFragment().getClass());
        String imprint = page(main).data;
        assertTrue(imprint.contains("a { color: #E07A1F; }"));
        assertTrue(imprint.contains("mailto:info@example.com"));

        // Its mail link goes to a mail app
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        WebView view = main.getVisibleFragment().getView().findViewById(R.id.webView);
        // Calling the client directly stands for a tap on the link; true means the app took the
        // URL itself instead of loading it in the web view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:info@example.com"));
        Intent mail = MainActivityTest.nextExternalIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
    }
}
