/*
 * Robolectric tests for the exhibitor filter. Leaving by back discards what was ticked; product
 * groups are picked through drill-down pages and stored in the app's data model; criteria ticked
 * on several pages must all hold; and a ticked parallel fair adds its exhibitors to the list.
 * Navigation goes through ExhibitorSteps, started on a fresh AppHost in each test, and stop ends
 * that host afterwards.
 */
package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

/** the exhibitor filter, its drill-down pages, apply and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitorFilterFragmentTest
{
    /**
     * Created at the start of each test and stopped after it.
     */
    private AppHost host;

    @After
    public void stop()
    {
        host.stop();
    }

    @Test
    public void aProductGroupFromTheTreeIsAppliedAndStored() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();

        // Leaving the filter by back drops what was ticked
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Novelties");
        steps.main.onBackPressed();
        // The unfiltered list has five exhibitors, so this shows that the ticked entry was not
        // applied.
        assertTrue(steps.waitFor(() -> steps.fragment() instanceof ExhibitorListFragment && steps.rows().size() == 5));

        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Product groups");
        // The page lists its title, an All entry, the three top-level groups and the Apply button,
        // in that order.
        assertEquals(Arrays.asList("Product groups", "All", "Womenswear & Menswear", "Fabrics & Materials", "Accessories", "Apply"), steps.texts());
        steps.tap("Womenswear & Menswear");
        // Opens the group's own page and ticks one of its sub-groups.
        steps.tap("Knitwear");
        host.screenshot("exhibitor_filter_product_groups");
        steps.tap("Apply");
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Kettleworth & Loom", "Quillbrook Knitwear"))));
        assertEquals(Collections.singletonList("Knitwear"), AppHost.texts(steps.main.findViewById(R.id.filter_tag_list)));
        // The applied choice is kept as a category id in the data model's exhibitor filter, not
        // only shown as a chip.
        assertEquals("c110", ((MesseFrankfurtApp) RuntimeEnvironment.getApplication()).getDataModelManager().getExhibitorFilter().getCategoryId());

        // The root page shows the choice
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.settle();
        assertTrue(steps.texts().toString(), steps.texts().containsAll(Arrays.asList("Product groups", "Knitwear")));

        // A parent group's All lists the exhibitors of its sub-groups
        steps.tap("Product groups");
        steps.tap("Fabrics & Materials");
        // All on a parent's page picks the parent group itself, so the single chip carries the
        // parent's name.
        steps.tap("All");
        steps.tap("Apply");
        assertTrue(steps.waitFor(() -> steps.rows().equals(Arrays.asList("Lumivane Textiles", "Tesserine Prints"))));
        assertEquals(Collections.singletonList("Fabrics & Materials"), AppHost.texts(steps.main.findViewById(R.id.filter_tag_list)));
    }

    @Test
    public void criteriaOfAllPagesMustMatchAndParallelFairsAddTheirExhibitors() throws Exception
    {
        host = new AppHost();
        ExhibitorSteps steps = ExhibitorSteps.start(host);
        steps.openList();
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Special");
        steps.tap("Green Fabrics Route");
        // Back from a sub-page keeps its tick and returns to the root page, unlike back from the
        // root page, which drops the ticks.
        steps.main.onBackPressed();
        steps.tap("Press releases");
        steps.tap("Country");
        assertTrue(steps.texts().containsAll(Arrays.asList("All", "France", "Germany", "Italy", "Spain", "United Kingdom")));
        steps.tap("Italy");
        steps.tap("Apply");
        // Only one exhibitor meets all three criteria at once.
        assertTrue(steps.waitFor(() -> steps.rows().equals(Collections.singletonList("Lumivane Textiles"))));
        // Clears every criterion before the parallel-fair part starts.
        steps.tap("Reset all");

        // The exhibitors of a parallel fair show once it is ticked
        steps.main.findViewById(R.id.filter_border).performClick();
        steps.tap("Parallel fair");
        steps.tap("Apparel Days Kids 2027");
        steps.tap("Apply");
        assertTrue(steps.waitFor(() -> !steps.rows().isEmpty() && steps.rows().get(0).equals("Fjordavik Outerwear")));
        // The fair's exhibitor comes first, and the adapter holds six items in all.
        assertEquals(6, steps.list().getAdapter().getItemCount());
    }
}
