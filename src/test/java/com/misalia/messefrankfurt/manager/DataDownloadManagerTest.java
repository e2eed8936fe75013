package com.misalia.messefrankfurt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.server.FairServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/** Downloads over DataDownloadManager and the check for files changed on the server. */
@RunWith(RobolectricTestRunner.class)
public class DataDownloadManagerTest
{
    private final MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Ids reported finished and messages reported failed, across every download of the test.
     */
    private final List<String> finished = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();
    /**
     * The last overall percent reported; 100 after a complete download.
     */
    private int complete;

    @After
    public void stop()
    {
        host.stop();
    }

    private void download(String url, String title, File file) throws Exception
    {
        // The count before this call, so the wait below ends only once a further result has come
        // in.
        int done = finished.size() + failed.size();
        app.getDownloadManager().addDownloadListener(new DataDownloadManager.DataDownloadListener()
        {
            @Override
            public void onProgress(String id, int percent)
            {
            }

            @Override
            public void completeProgress(int percent)
            {
                complete = percent;
            }

            @Override
            public void onDownloadFinished(String id)
            {
                finished.add(id);
            }

            @Override
            public void onDownloadFailed(String message)
            {
                failed.add(message);
            }
        });
        app.getDownloadManager().downloadFile(Uri.parse(url), title, Uri.fromFile(file), title, "Download", app);
        // Fails the test if no result arrives within 10 seconds of looper and wall time.
        assertTrue(host.runUntil(() -> finished.size() + failed.size() > done, 10000));
    }

    /** The status of the HEAD check that the downloads screen makes for a saved file. */
    private int head(String url, File file) throws Exception
    {
        try (Response response = app.getOkHttpClient().newCall(RequestFactory.createModifiedHeadRequest(url, file.lastModified())).execute())
        {
            return response.code();
        }
    }

    @Test
    public void aFileIsDownloadedAndFetchedAnewOnceChangedOnTheServer() throws Exception
    {
        File data = AppHost.dataWith("files/docs/catalogue.pdf", "catalogue 2027");
        File served = new File(data, "files/docs/catalogue.pdf");
        // Dates the served copy 864,000,000 ms (ten days) back.
        served.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        // The host takes this copy of the data in place of the sample data.
        host = new AppHost(new FairServer(data));
        String url = host.serverUrl + "files/docs/catalogue.pdf";
        File file = app.createFile("catalogue.pdf");

        download(url, "Catalogue", file);
        assertEquals("[Catalogue]", finished.toString());
        assertEquals(100, complete);
        assertEquals("catalogue 2027", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Right after the download, the server answers the saved file's time as not modified.
        assertEquals(304, head(url, file));

        // a change in a later second than the saved file's
        Thread.sleep(1000);
        // New content, and a new modification time on the server through touchFile.
        Files.write(served.toPath(), "catalogue 2027, second edition".getBytes(StandardCharsets.UTF_8));
        host.server.touchFile("docs/catalogue.pdf");
        // Now the same check answers 200, which is what makes the file be fetched anew.
        assertEquals(200, head(url, file));
        download(url, "Catalogue", file);
        assertEquals("catalogue 2027, second edition", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // After the second download the saved file counts as current again.
        assertEquals(304, head(url, file));
    }

    @Test
    public void aMissingFileFailsAndLeavesNoFile() throws Exception
    {
        host = new AppHost();
        File file = app.createFile("missing.pdf");
        download(host.serverUrl + "files/docs/missing.pdf", "Price list", file);
        // The failure message is built from the title given to downloadFile.
        assertEquals("[Price list could not be downloaded.]", failed.toString());
        assertFalse(file.exists());
        // Neither the target nor a ".part" file beside it is left behind.
        assertFalse(new File(file.getPath() + ".part").exists());
    }
}
