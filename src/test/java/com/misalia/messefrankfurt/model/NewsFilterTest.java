/*
 * Tests NewsFilter on the sample news plus one added xing post. It covers the per-feed switches
 * that drop a feed's posts, the modified flag that getFilteredList resets, date order in both
 * directions, and word search. It also tests JobOffersFilter ordering exhibitors' job offers,
 * wrapped as ExhibitorDownload entries, by title or by exhibitor.
 */
package com.misalia.messefrankfurt.model;

import static com.misalia.messefrankfurt.model.SampleData.ids;
import static com.misalia.messefrankfurt.model.SampleData.sections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The news feeds' switches, order and search, and the order of the job offers, on the sample data. */
@RunWith(RobolectricTestRunner.class)
public class NewsFilterTest
{
    @Test
    public void switchedOffFeedsAreLeftOutAndTheRestIsOrderedAndSearched() throws Exception
    {
        List<News> all = SampleData.news();
        // The added post carries no date, so sortNews has to place an undated post.
        all.add(GsonUtils.getInstance().fromJson("{\"id\":\"news-6\",\"type\":\"xing\",\"title\":\"Apply now\"}", News.class));
        NewsFilter filter = new NewsFilter();
        // All six posts pass while every switch is still on.
        assertEquals(6, filter.getFilteredList(all).size());
        filter.setFilter("facebook", false);
        filter.setFilter("youtube", false);
        // a feed without a switch is always shown
        filter.setFilter("blog", false);
        // Changing a switch marks the filter as modified until the next getFilteredList call.
        assertTrue(filter.isModified());
        List<INews> news = filter.getFilteredList(all);
        assertFalse(filter.isModified());
        // The facebook and youtube posts are gone, while news-6 of type xing stays.
        assertEquals(Arrays.asList("news-2", "news-3", "news-4", "news-6"), ids(news));

        // the newest first, undated posts last
        NewsFilter.sortNews(news, true);
        assertEquals(Arrays.asList("news-3", "news-4", "news-2", "news-6"), ids(news));
        NewsFilter.sortNews(news, false);
        // With false the order is reversed, so the undated news-6 comes first.
        assertEquals(Arrays.asList("news-6", "news-3", "news-2", "news-4"), ids(news));

        // Search ignores case, and every word has to match the same post.
        assertEquals(Arrays.asList("news-2"), ids(NewsFilter.getFilteredListBySearch(news, "colour CARD")));
        assertTrue(NewsFilter.getFilteredListBySearch(news, "colour scenes").isEmpty());
        // A blank query returns the very same list instance.
        assertSame(news, NewsFilter.getFilteredListBySearch(news, " "));
    }

    @Test
    public void jobOffersAreOrderedByTitleOrByExhibitor() throws Exception
    {
        List<INews> offers = new ArrayList<>();
        for (Exhibitor exhibitor : SampleData.exhibitors())
        {
            for (Download offer : exhibitor.getJobOffers())
            {
                // Each offer is wrapped with its exhibitor's name, logo and id and the type
                // "job_offer".
                offers.add(new ExhibitorDownload(exhibitor.getName(), exhibitor.getLogo(), offer, null, exhibitor.getId(), "job_offer"));
            }
        }
        JobOffersFilter filter = new JobOffersFilter();
        // Sorted by title, the section is the first letter of the title.
        assertEquals(Arrays.asList("K: Knitwear designer (m/f/d)", "W: Weaving apprentice"), sections(filter.sortByName(offers)));
        assertEquals(Arrays.asList("Kettleworth & Loom: Weaving apprentice", "Quillbrook Knitwear: Knitwear designer (m/f/d)"),
                sections(filter.sortByExhibitor(offers)));
        // The title shown for an offer is the offer's own title, not the exhibitor's name.
        assertEquals("Weaving apprentice", offers.get(0).getDisplayTitle());
    }
}
