/*
 * Walks an exhibitor's media through the bottom sheet that opens when a document or video is
 * tapped. The sheet offers an immediate action ("Load now", "Show" or "Watch video") and "Load
 * later". Loading now writes the file into app storage without recording a download. Reserving
 * records the item in My downloads with its type and, when online, also fetches the file. A
 * registered PDF viewer lets "Show" be checked through the VIEW intent it is sent. Offline, a
 * reservation is still stored, nothing is fetched and the user gets a message.
 */
package com.misalia.messefrankfurt.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorSteps;
import com.misalia.messefrankfurt.ui.fragment.VideoFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** the sheet of an exhibitor's document or video: load now and show, or reserve to My downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomBottomSheetDialogFragmentTest
{
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    private static MesseFrankfurtApp app()
    {
        return (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
    }

    private static List<String> myDownloads()
    {
        List<String> ids = new ArrayList<>();
        for (MyDownload download : app().getDatabaseManager().selectMyDownloads())
        {
            ids.add(download.getId() + " " + download.getDownloadType());
        }
        return ids;
    }

    @Test
    public void loadNowFetchesTheDocumentAndThenShowsItInAViewer() throws Exception
    {
        host = new AppHost();
        // Registers an app that takes VIEW intents for application/pdf, so "Show" has a receiver
        // whose intent can be inspected.
        ExhibitorSteps.install("org.example.viewer", Intent.ACTION_VIEW, null, "application/pdf");
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");
        steps.tap("Catalogue 2027");
        host.screenshot("download_sheet");
        // Before the file exists, the sheet shows the media type, then "Load now" and "Load
        // later".
        assertEquals(Arrays.asList("Document", "Load now", "Load later"), steps.texts());
        steps.tap("Load now");

        // createFile only gives the expected path, named after the document's title; the last
        // assertion expects it not to exist yet.
        File file = app().createFile("Catalogue 2027.pdf");
        // The download finishes asynchronously, so the test polls until the file appears.
        assertTrue(steps.waitFor(file::exists));
        // A byte-for-byte match with the server's file shows the content is saved unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/docs/catalogue.pdf")), Files.readAllBytes(file.toPath()));
        // Loading now does not count as a reservation.
        assertTrue(myDownloads().isEmpty());

        steps.tap("Catalogue 2027");
        // Once the file is stored, "Show" replaces "Load now".
        assertEquals(Arrays.asList("Document", "Show", "Load later"), steps.texts());
        steps.tap("Show");
        Intent view = steps.sent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI with a temporary read grant rather than a file path, and
        // the space in the name is percent-encoded.
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getDataString().endsWith("/Catalogue%202027.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath())).substring(0, 4));
    }

    @Test
    public void reservedDocumentsAndVideosGoToMyDownloads() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps.install("org.example.viewer", Intent.ACTION_VIEW, null, "application/pdf");
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.tap("Quillbrook Knitwear");

        steps.tap("Quillbrook opens a second knitting line");
        steps.tap("Load later");
        File file = app().createFile("Quillbrook opens a second knitting line.pdf");
        assertTrue(steps.waitFor(file::exists));
        // The reservation's id is the document's server path and its type is "Download".
        assertEquals(Arrays.asList("docs/announcement.pdf Download"), myDownloads());
        // Reserved, it opens without the sheet
        steps.tap("Quillbrook opens a second knitting line");
        // Tapping a reserved document skips the sheet and sends the viewer intent at once.
        assertTrue(steps.sent().getDataString().endsWith("/Quillbrook%20opens%20a%20second%20knitting%20line.pdf"));

        steps.tap("How our merino is spun");
        // A video offers "Watch video" in place of a download action.
        assertEquals(Arrays.asList("Video", "Watch video", "Load later"), steps.texts());
        steps.tap("Load later");
        // A reserved video is stored with its own id and the type "Video".
        assertTrue(myDownloads().contains("vid-quill-1 Video"));
        steps.tap("How our merino is spun");
        steps.tap("Watch video");
        assertTrue(steps.fragment() instanceof VideoFragment);
        // Watching streams from the URL passed in the fragment's arguments, not from a stored
        // file.
        assertEquals("https://www.example.com/media/quillbrook-spinning.mp4", steps.fragment().getArguments().getString("url"));

        // Offline a reservation is kept, and the user told that nothing loads
        steps.main.onBackPressed();
        // Returns to the exhibitor's details before the network is cut.
        steps.settle();
        // Clearing the active network info makes the app see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        steps.tap("Catalogue 2027");
        steps.tap("Load later");
        // The sheet closes, the details stay on screen, and the message tells the user nothing
        // will load.
        assertTrue(steps.fragment() instanceof ExhibitorDetailsFragment);
        assertTrue(steps.texts().contains("No network connection"));
        assertTrue(myDownloads().contains("docs/catalogue.pdf Download"));
        // Offline, the reservation is recorded but no file is written.
        assertFalse(app().createFile("Catalogue 2027.pdf").exists());
    }
}
