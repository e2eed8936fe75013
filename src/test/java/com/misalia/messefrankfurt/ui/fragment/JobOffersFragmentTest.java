/*
 * One Robolectric test drives the job offers screen from its dashboard tile and reads its list
 * through static helpers of MyDownloadsFragmentTest. It checks the initial A-Z order, switches the
 * sort in the dialog, filters with the fragment's search view, then follows a row's PDF icon
 * twice: once to download and once to open. A PDF viewer is registered beforehand so the view
 * intent has a target. The expected local path is taken from createFile, so the test can wait for
 * the file to appear.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** the job offers of the exhibitors, search, sort and the attached PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobOffersFragmentTest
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

    @Test
    public void offersAreSearchedSortedAndOpenTheirPdf() throws Exception
    {
        host = new AppHost();
        AppHost.grantPermissions();
        MainActivity main = host.startAtDashboard();
        // Registers a viewer for the PDF type before anything is tapped, so the later view intent
        // resolves to an activity.
        MyDownloadsFragmentTest.installViewer("application/pdf");
        MyDownloadsFragmentTest.tapTile(host, "job_offers");
        RecyclerView list = MyDownloadsFragmentTest.list(host, R.id.jobList);
        // Keeps the visible fragment to reach its search view later.
        JobOffersFragment offers = (JobOffersFragment) main.getVisibleFragment();
        assertEquals(Arrays.asList("Knitwear designer (m/f/d)", "Quillbrook Knitwear", "Weaving apprentice", "Kettleworth & Loom"),
                AppHost.texts(list));
        // A-Z at first, not the fair's default order of its time lists
        TextView sortButton = main.findViewById(R.id.sort_button);
        assertEquals(main.getString(R.string.sort_az), sortButton.getText().toString());

        // Sorted by exhibitor, under the exhibitors' names
        sortButton.performClick();
        // Clicking the sort button opens a dialog, and its first two texts are the two sort
        // choices.
        assertEquals(Arrays.asList(main.getString(R.string.sort_az), main.getString(R.string.label_exhibitor)), AppHost.texts(host.topView()).subList(0, 2));
        // The sort rows live in the dialog's window, not the activity, so they are searched among
        // that window's touchables. Every row with the exhibitor label is clicked.
        for (View row : host.dialog().getWindow().getDecorView().getTouchables())
        {
            if (row.getId() == R.id.sort_radio_layout && AppHost.texts(row).contains(main.getString(R.string.label_exhibitor)))
            {
                row.performClick();
            }
        }
        // A condition that is true at once only gives the host a turn before the list is read
        // again.
        host.runUntil(() -> true, 100);
        host.screenshot("job_offers_by_exhibitor");
        assertEquals(Arrays.asList("Weaving apprentice", "Kettleworth & Loom", "Knitwear designer (m/f/d)", "Quillbrook Knitwear"),
                AppHost.texts(list));
        assertEquals(main.getString(R.string.label_exhibitor), sortButton.getText().toString());

        // A search, and an empty one that shows all again in the chosen order
        offers.getSearchView().setQuery("weav", false);
        host.runUntil(() -> true, 100);
        assertEquals(Arrays.asList("Weaving apprentice", "Kettleworth & Loom"), AppHost.texts(list));
        // A query of blanks only counts as empty: all four texts return, in the exhibitor order
        // chosen above, not A-Z.
        offers.getSearchView().setQuery("  ", false);
        host.runUntil(() -> true, 100);
        assertEquals(Arrays.asList("Weaving apprentice", "Kettleworth & Loom", "Knitwear designer (m/f/d)", "Quillbrook Knitwear"),
                AppHost.texts(list));

        // The icon fetches the PDF, and opens it once it is there
        File pdf = main.getFairApp().createFile("Knitwear designer (m_f_d).pdf");
        // After the exhibitor sort, the second row holds the knitwear offer, and the assert makes
        // sure the icon belongs to that row.
        View icon = list.getChildAt(1).findViewById(R.id.icon_right);
        assertEquals("Knitwear designer (m/f/d)", AppHost.texts(list.getChildAt(1)).get(0));
        // The first tap starts the download. After waiting up to 5000 ms for the file, the second
        // tap, with the file present, starts a view intent of the PDF type.
        icon.performClick();
        assertTrue(host.runUntil(pdf::exists, 5000));
        icon.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
    }
}
