/*
 * Follows the app from launch through the choice of fair configuration and the data import to the
 * dashboard, plus the error cases on the splash screen. Most tests give AppHost a FairServer whose
 * configurations file is replaced. With two fairs the user picks from a list, and with one fair
 * the list is skipped. No matching fair, a deprecated one, or an unreachable server leaves the
 * splash screen on top with an error text.
 */
package com.misalia.messefrankfurt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.server.FairServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** from the launcher through the configuration choice and the import to the dashboard, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    /** The app's fair id with the first configuration listed under the key. */
    private static String configurations(String key) throws Exception
    {
        // Reads the stub server's data file relative to the working directory and files the first
        // entry under the key as the only fair for "apparel", the app's own key.
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data/configurations.json")), "UTF-8")).getAsJsonObject();
        JsonArray used = new JsonArray();
        used.add(all.getAsJsonArray(key).get(0));
        JsonObject configurations = new JsonObject();
        configurations.add("apparel", used);
        return configurations.toString();
    }

    private String errorText() throws Exception
    {
        // The splash screen must still be on top once the host has run it; the error appears among
        // its texts.
        assertTrue(host.runToMain(0));
        assertTrue(host.activity instanceof SplashActivity);
        return AppHost.texts(host.topView()).toString();
    }

    @Test
    public void twoFairsAreListedAndTheTappedOneIsImportedAndShown() throws Exception
    {
        host = new AppHost();
        AppHost.returningUser();
        host.launch(null, null);
        ListView list = host.activity.findViewById(R.id.listView);
        // The list is filled only after the configurations are downloaded, so the wait allows up
        // to 30 seconds.
        assertTrue(host.runUntil(() -> list.isShown() && list.getAdapter() != null, 30000));
        assertEquals(Arrays.asList("Apparel Days 2027", "Apparel Days Kids 2027"), AppHost.texts(list));

        // Picks the second fair listed, whose API fair id is checked next as apparel2027b.
        host.runToMain(1);
        assertTrue(host.activity instanceof MainActivity);
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        assertEquals("apparel2027b", app.getFairConfiguration().getApiFairId());
        // The import is complete: the two exhibitors in the stub data are in the database.
        assertEquals(2, app.getDatabaseManager().selectAllExhibitorsFast().size());
        RecyclerView tiles = host.activity.findViewById(R.id.dashboard_view);
        assertTrue(tiles.getAdapter().getItemCount() > 0);
        ColorDrawable toolbar = (ColorDrawable) host.activity.findViewById(R.id.toolbar).getBackground();
        // The toolbar takes the fixed colour this test expects for the imported fair.
        assertEquals(0xFF2E7D5B, toolbar.getColor());
    }

    @Test
    public void aSingleFairIsTakenWithoutAList() throws Exception
    {
        // With only one configuration, no list is shown and the app goes straight to the
        // dashboard.
        host = new AppHost(new FairServer(AppHost.dataWith("configurations.json", configurations("apparel"))));
        host.launch(null, null);
        assertTrue(host.runToMain(0));
        assertTrue(host.activity instanceof MainActivity);
        assertEquals("apparel2027", ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getFairConfiguration().getApiFairId());
    }

    @Test
    public void noFairForTheAppIsAnError() throws Exception
    {
        // Configurations exist only under another key, so none belong to this app.
        host = new AppHost(new FairServer(AppHost.dataWith("configurations.json", "{\"otherfair\": []}")));
        host.launch(null, null);
        assertTrue(errorText().contains("No fair is available."));
    }

    @Test
    public void aDeprecatedFairIsAnError() throws Exception
    {
        host = new AppHost(new FairServer(AppHost.dataWith("configurations.json", configurations("legacyfair"))));
        host.launch(null, null);
        assertTrue(errorText().contains("no longer supported"));
    }

    @Test
    public void anUnreachableServerIsAnError() throws Exception
    {
        host = new AppHost();
        // With the server stopped before launch, the error text is the same as when no fair is
        // listed.
        host.server.stop();
        host.launch(null, null);
        assertTrue(errorText().contains("No fair is available."));
    }
}
