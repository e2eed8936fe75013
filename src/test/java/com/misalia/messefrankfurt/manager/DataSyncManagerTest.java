package com.misalia.messefrankfurt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.net.ConfigResponse;
import com.misalia.messefrankfurt.net.ExhibitorSearchResult;
import com.misalia.messefrankfurt.server.FairServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

/** The configuration sync, the full and the change import, the watch-list sync and the online search against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest
{
    /**
     * The application shared by the managers; the sync manager, the settings and the data model
     * are all reached through it.
     */
    private final MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
    /**
     * Set by each test and replaced within some tests; every replaced host has its server stopped
     * by the test first.
     */
    private AppHost host;

    /** Keeps what a call of the sync manager answered. */
    private static class Result<T> extends DataSyncManager.DataSyncCallback<T>
    {
        T data;
        Error error;
        boolean done;
        /**
         * The last progress reported; a full import ends at 1.
         */
        float progress;

        @Override
        public void onProgress(float progress)
        {
            this.progress = progress;
        }

        @Override
        protected void onFinish(T data, Error error)
        {
            this.data = data;
            this.error = error;
            // done is set last, so a wait that sees it also sees data and error.
            done = true;
        }
    }

    @After
    public void stop()
    {
        // Stops the last host of the test; the servers of earlier hosts were already stopped.
        host.stop();
    }

    private <T> Result<T> await(Result<T> result) throws Exception
    {
        // Runs the looper, for at most 20 seconds, until onFinish has run.
        assertTrue(host.runUntil(() -> result.done, 20000));
        return result;
    }

    private Result<ConfigResponse> sync(int mode) throws Exception
    {
        Result<ConfigResponse> result = new Result<>();
        app.getDataSyncManager().syncData(result, mode);
        return await(result);
    }

    private List<String> configIds(int mode) throws Exception
    {
        Result<ConfigResponse> result = sync(mode);
        assertNull(result.error);
        List<String> ids = new ArrayList<>();
        // Only the configurations under the "apparel" key are listed.
        for (FairConfiguration config : result.data.getUsedConfigurations("apparel"))
        {
            ids.add(config.getId());
        }
        return ids;
    }

    private Result<FairConfiguration> importData(int mode) throws Exception
    {
        Result<FairConfiguration> result = new Result<>();
        app.getDataSyncManager().importData(result, mode);
        return await(result);
    }

    /** Takes the first fair of the server and imports it, as the splash screen does. */
    private void importFirstFair() throws Exception
    {
        // A successful mode-0 sync is expected here; its first apparel configuration becomes the
        // current fair.
        app.setFairConfiguration(sync(0).data.getUsedConfigurations("apparel").get(0));
        assertNull(importData(0).error);
    }

    /** The sample configurations, with apparel2027 deprecated and apparel2027b gone. */
    private static String changedConfigurations() throws Exception
    {
        // Reads the sample file from the working directory and keeps its other keys unchanged, so
        // only the apparel list differs from the sample.
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data/configurations.json")), "UTF-8")).getAsJsonObject();
        JsonObject first = all.getAsJsonArray("apparel").get(0).getAsJsonObject();
        first.addProperty("deprecated", true);
        JsonArray apparel = new JsonArray();
        apparel.add(first);
        all.add("apparel", apparel);
        return all.toString();
    }

    @Test
    public void syncHandsOnAllFairsOrTheCurrentFairsFreshConfiguration() throws Exception
    {
        host = new AppHost();
        // With no current fair, sync mode 0 answers both sample fairs in the served order.
        assertEquals(Arrays.asList("apparel2027", "apparel2027b"), configIds(0));

        // With apparel2027b current, the same mode answers only that fair.
        app.setFairConfiguration(sync(0).data.getUsedConfigurations("apparel").get(1));
        assertEquals(Arrays.asList("apparel2027b"), configIds(0));
    }

    @Test
    public void aCurrentFairGoneFromTheListIsAnUpgradeUnlessDeclinedAndADeprecatedOneIsHandedOn() throws Exception
    {
        host = new AppHost();
        // The fairs are taken from the sample server before the changed data is served.
        List<FairConfiguration> fairs = sync(0).data.getUsedConfigurations("apparel");
        host.server.stop();
        // The new AppHost stores its own server URL, so later calls reach the changed data.
        host = new AppHost(new FairServer(AppHost.dataWith("configurations.json", changedConfigurations())));

        app.setFairConfiguration(fairs.get(1));
        Result<ConfigResponse> upgrade = sync(0);
        // The current fair is gone from the list, so no data comes back, only the FAIR_UPGRADE
        // error.
        assertNull(upgrade.data);
        assertEquals(Error.FAIR_UPGRADE, upgrade.error.getCode());
        // declined: the current fair stays; accepted: the server's list
        assertEquals(Arrays.asList("apparel2027b"), configIds(2));
        assertEquals(Arrays.asList("apparel2027"), configIds(1));

        app.setFairConfiguration(fairs.get(0));
        // apparel2027 is still listed, so mode 0 hands on its fresh entry, now marked deprecated.
        FairConfiguration fresh = sync(0).data.getUsedConfigurations("apparel").get(0);
        assertEquals("apparel2027", fresh.getId());
        assertTrue(fresh.isDeprecated());
    }

    @Test
    public void noFairOrNoServerLeavesNoneOrKeepsTheCurrentFair() throws Exception
    {
        // A server whose configurations have no apparel key yields an empty list and no error.
        host = new AppHost(new FairServer(AppHost.dataWith("configurations.json", "{\"otherfair\": []}")));
        assertEquals(Arrays.asList(), configIds(0));

        host.server.stop();
        // With the server stopped and no current fair, the answer is NO_CONFIG and no data.
        Result<ConfigResponse> unreachable = sync(0);
        assertNull(unreachable.data);
        assertEquals(Error.NO_CONFIG, unreachable.error.getCode());

        host = new AppHost();
        app.setFairConfiguration(sync(0).data.getUsedConfigurations("apparel").get(0));
        host.server.stop();
        // With a current fair set, an unreachable server still answers that fair.
        assertEquals(Arrays.asList("apparel2027"), configIds(0));
    }

    @Test
    public void aFullImportThenAChangeImportAreSeenInTheDataModel() throws Exception
    {
        host = new AppHost();
        app.setFairConfiguration(sync(0).data.getUsedConfigurations("apparel").get(0));
        Result<FairConfiguration> full = importData(0);
        assertNull(full.error);
        // The progress reported by a full import reaches exactly 1.
        assertEquals(1f, full.progress, 0f);
        LinkedHashMap<String, Exhibitor> exhibitors = app.getDataModelManager().getExhibitors();
        assertEquals(6, exhibitors.size());
        // Names are read from the imported sample data.
        assertEquals("Lumivane Textiles", exhibitors.get("ex-lumivane").getName());
        assertEquals("Recycled Nylon Shell", app.getDataModelManager().getProduct("prd-shell").getName());
        // nothing changed on the server
        assertNull(importData(3).error);

        // A new exhibitor with three locations, one of them without a hall.
        host.server.putElement("apparel2027", "exhibitors", "{\"id\": \"ex-northwind\", \"name\": \"Northwind Denim\", \"sortKey\": \"NORTHWIND DENIM\","
                + " \"locations\": [{\"hall\": \"13.0\", \"stand\": \"A1\"}, {\"stand\": \"B1\"}, {\"hall\": \"3.0\", \"stand\": \"B2\"}]}");
        // A rename of an existing exhibitor, and below a removal of another.
        host.server.putElement("apparel2027", "exhibitors", "{\"id\": \"ex-lumivane\", \"name\": \"Lumivane Fabrics\", \"sortKey\": \"LUMIVANE FABRICS\"}");
        host.server.removeElement("apparel2027", "exhibitors", "ex-quillbrook");
        // Mode 3 only reports that the server has changes.
        assertEquals(Error.DATA_UPDATE_AVAILABLE, importData(3).error.getCode());
        // the check wrote nothing
        app.resetManagers();
        // After the managers are reset, the stored data still has the old name, so the check
        // stored nothing.
        assertEquals("Lumivane Textiles", app.getDataModelManager().getExhibitors().get("ex-lumivane").getName());

        // the changes fall into an earlier second than the next import's Date
        Thread.sleep(1000);
        // The current configuration is set again before the next full import.
        app.setFairConfiguration(app.getFairConfiguration());
        assertNull(importData(0).error);
        exhibitors = app.getDataModelManager().getExhibitors();
        // Six ids again: ex-quillbrook is gone and ex-northwind is in, in this order.
        assertEquals(Arrays.asList("ex-fjordavik", "ex-kettleworth", "ex-lumivane", "ex-marigoldia", "ex-northwind", "ex-tesserine"),
                new ArrayList<>(exhibitors.keySet()));
        assertEquals("Lumivane Fabrics", exhibitors.get("ex-lumivane").getName());
        assertEquals("Northwind Denim", exhibitors.get("ex-northwind").getName());
        // a hall within another hall's name and a location without a hall
        assertEquals(Arrays.asList("13.0", "3.0"), exhibitors.get("ex-northwind").getHalls());
        // Once the changes are imported, the mode-3 check finds nothing new.
        assertNull(importData(3).error);
    }

    @Test
    public void anImportWithoutServerKeepsStoredDataOrFails() throws Exception
    {
        host = new AppHost();
        app.setFairConfiguration(sync(0).data.getUsedConfigurations("apparel").get(0));
        host.server.stop();
        // No server and no stored data yet: the import fails with NO_DATA.
        assertEquals(Error.NO_DATA, importData(0).error.getCode());

        host = new AppHost();
        // A reachable server gives a successful mode-0 import, so data is stored.
        assertNull(importData(0).error);
        host.server.stop();
        // With the server stopped, a mode-0 import still answers without error because data is
        // stored, while a mode-3 check answers HTTP_ERROR.
        assertNull(importData(0).error);
        assertEquals(Error.HTTP_ERROR, importData(3).error.getCode());
        // The stored six exhibitors stay after the failed check.
        assertEquals(6, app.getDataModelManager().getExhibitors().size());
    }

    @Test
    public void theWatchListIsSyncedWithTheAccountAndAWrongPasswordLogsOut() throws Exception
    {
        host = new AppHost();
        importFirstFair();
        SettingsManager settings = app.getSettingsManager();
        FavoriteManager favorites = app.getFavoriteManager();
        // Settings keys are used exactly as the app spells them.
        settings.storeStringValue("myacount_user", "visitor@example.com");
        settings.storeStringValue("myacount_pwd", "secret");
        settings.storeBooleanValue("myacount_loggedin", true);
        // Two exhibitors are pinned locally, in this order.
        favorites.togglePinned(app.getDataModelManager().getExhibitorById("ex-lumivane", false));
        favorites.togglePinned(app.getDataModelManager().getExhibitorById("ex-fjordavik", false));

        Result<String> first = new Result<>();
        app.getDataSyncManager().synchronizeWatchList(first);
        // The sync answers the account id given by the server.
        assertEquals("acc-1", await(first).data);
        // The server keeps the watch list in the order the items were pinned.
        assertEquals(Arrays.asList("ex-lumivane", "ex-fjordavik"), host.server.getWatchList("apparel2027", "visitor@example.com", "exhibitor"));
        // After the sync the local entries are no longer marked as inserted.
        assertFalse(favorites.getWatchList("Exhibitor").get(0).isInserted());

        // Removes ex-lumivane locally; the next sync removes it on the server too.
        favorites.removeItem("ex-lumivane", "Exhibitor", true);
        Result<String> second = new Result<>();
        app.getDataSyncManager().synchronizeWatchList(second);
        assertEquals("acc-1", await(second).data);
        assertEquals(Arrays.asList("ex-fjordavik"), host.server.getWatchList("apparel2027", "visitor@example.com", "exhibitor"));
        assertEquals(Arrays.asList("ex-fjordavik"), favorites.getWatchListKeys("Exhibitor"));

        // A wrong password, with an account id stored beforehand.
        settings.storeStringValue("myacount_pwd", "wrong");
        settings.storeStringValue("myacount_account_id", "acc-1");
        Result<String> wrong = new Result<>();
        app.getDataSyncManager().synchronizeWatchList(wrong);
        // The server refuses with 403, which the callback hands on as the error code.
        assertEquals(403, await(wrong).error.getCode());
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        // The failed login logs out and drops the stored account id, but leaves the local watch
        // list.
        assertNull(settings.getStringValue("myacount_account_id"));
        assertEquals(Arrays.asList("ex-fjordavik"), favorites.getWatchListKeys("Exhibitor"));
    }

    private ExhibitorSearchResult search(ExhibitorFilter filter) throws Exception
    {
        Result<ExhibitorSearchResult> result = new Result<>();
        app.getDataSyncManager().searchExhibitor(filter, result);
        assertNull(await(result).error);
        // as the exhibitor list does with each page
        filter.setResultsPosition(result.data.getResultsPosition());
        // Without these two, the next search would start over at the same position.
        filter.setResultsTotal(result.data.getResultsTotal());
        return result.data;
    }

    @Test
    public void theOnlineSearchPagesThroughAllHitsAndTheTopBoxNamesAnExhibitor() throws Exception
    {
        host = new AppHost();
        importFirstFair();
        ExhibitorFilter filter = app.getDataModelManager().getExhibitorFilter();
        filter.setSortOrder(ExhibitorFilter.SORT_BY_NAME, ExhibitorFilter.SEARCH_MODE_ONLINE);
        // Four hits per page: the six hits come as a page of four, then a page of two.
        filter.setMaxResults(4);
        ExhibitorSearchResult first = search(filter);
        assertEquals(Arrays.asList("ex-fjordavik", "ex-kettleworth", "ex-lumivane", "ex-marigoldia"), first.getExhibitorIds());
        assertEquals(6, first.getResultsTotal());
        assertTrue(first.hasMoreResults());
        ExhibitorSearchResult second = search(filter);
        assertEquals(Arrays.asList("ex-quillbrook", "ex-tesserine"), second.getExhibitorIds());
        // The second page answers position 5 and no further page.
        assertEquals(5, second.getResultsPosition());
        assertFalse(second.hasMoreResults());

        filter.setQuery("knit");
        filter.setResultsPosition(0);
        ExhibitorSearchResult knit = search(filter);
        // The query "knit" puts ex-quillbrook in the top box.
        assertEquals(Arrays.asList("ex-quillbrook"), knit.getTopExhibitorIds());
        filter.setQuery("velvet");
        // The position goes back to 0 for each new query.
        filter.setResultsPosition(0);
        ExhibitorSearchResult none = search(filter);
        // A query with no hits gives a total of 0 and no further page.
        assertEquals(0, none.getResultsTotal());
        assertFalse(none.hasMoreResults());

        // novelties and press releases narrow the hits and their count as they do offline
        filter.setQuery(null);
        // The novelty ids come from the imported data model.
        filter.setNovelty(true, app.getDataModelManager().getNoveltyProductIds(), "Novelties");
        filter.setResultsPosition(0);
        ExhibitorSearchResult novelties = search(filter);
        assertEquals(Arrays.asList("ex-fjordavik", "ex-lumivane", "ex-quillbrook", "ex-tesserine"), novelties.getExhibitorIds());
        assertEquals(4, novelties.getResultsTotal());
        assertFalse(novelties.hasMoreResults());
        // The novelty filter stays set, so the press release filter narrows the four novelty hits
        // to three.
        filter.setPressRelease(true, "Press releases");
        filter.setResultsPosition(0);
        assertEquals(Arrays.asList("ex-lumivane", "ex-quillbrook", "ex-tesserine"), search(filter).getExhibitorIds());

        // a cancelled search calls back no more
        Result<ExhibitorSearchResult> cancelled = new Result<>();
        Call call = app.getDataSyncManager().searchExhibitor(filter, cancelled);
        // The call returned by searchExhibitor is cancelled right after it starts.
        call.cancel();
        // One second of looper time passes without any callback, so runUntil answers false.
        assertFalse(host.runUntil(() -> cancelled.done, 1000));

        filter.setQuery(null);
        Result<ExhibitorSearchResult> top = new Result<>();
        app.getDataSyncManager().loadTopBoxExhibitor(filter, top);
        // With no category set, the top box answers a top product.
        assertTrue(await(top).data.isTopProduct());
        // A category id makes the top box answer the top exhibitor of that category.
        filter.setCategoryId("c120");
        Result<ExhibitorSearchResult> category = new Result<>();
        app.getDataSyncManager().loadTopBoxExhibitor(filter, category);
        assertTrue(await(category).data.isTopOfCategory());
        assertEquals("ex-fjordavik", category.data.getTopExhibitorId());
    }
}
