/*
 * Runs ExhibitorFilter and WatchListExhibitorFilter on the sample exhibitors. Search words, hall,
 * country, category, special, press release and novelty narrow the list together. The favourite
 * flags (visited, note, photo, appointment) let an exhibitor through when it has any flag that is
 * set. The static sort helpers order a list and fill each entry's section. The filter is given the
 * current fair id, and in these checks an exhibitor of a parallel fair appears only while that
 * fair is toggled on. The last case shows the watch list filter sorting by offline orders and
 * otherwise leaving its list alone.
 */
package com.misalia.messefrankfurt.model;

import static com.misalia.messefrankfurt.model.SampleData.byId;
import static com.misalia.messefrankfurt.model.SampleData.ids;
import static com.misalia.messefrankfurt.model.SampleData.sections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/** The exhibitor list's and the watch list's exhibitor filter on the sample exhibitors. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorFilterTest
{
    /**
     * The hall ids passed to sortByHall and sortOffline; the hall sections come out as 3.0 first,
     * then 4.1.
     */
    private static final List<String> HALLS = Arrays.asList("3.0", "4.1");

    @Test
    public void criteriaAndSearchWordsAllMustMatch() throws Exception
    {
        List<Exhibitor> all = SampleData.exhibitors();
        ExhibitorFilter filter = new ExhibitorFilter();
        // Without criteria the very same list instance is returned.
        assertSame(all, filter.getFilteredList(all, null));
        filter.setCurrentFairId("apparel2027");

        // a word matches the start of a name word, a keyword or a synonym; every word must match
        filter.setQuery("jack");
        // At first only exhibitors of the main fair match; ex-fjordavik appears only once its
        // parallel fair is toggled on.
        assertEquals(Arrays.asList("ex-kettleworth"), ids(filter.getFilteredList(all, null)));
        filter.toggleParallelFair("apparel2027b", "Apparel Days Kids 2027");
        assertEquals(Arrays.asList("ex-kettleworth", "ex-fjordavik"), ids(filter.getFilteredList(all, null)));
        // Toggling the same fair a second time removes it again.
        filter.toggleParallelFair("apparel2027b", "Apparel Days Kids 2027");
        assertEquals(Arrays.asList("ex-kettleworth"), ids(filter.getFilteredList(all, null)));
        // Matching ignores case: "KNIT" matches as "knit" would.
        filter.setQuery("quill KNIT");
        assertEquals(Arrays.asList("ex-quillbrook"), ids(filter.getFilteredList(all, null)));
        filter.setQuery("merino wool");
        // No exhibitor matches both words, so nothing is left.
        assertTrue(filter.getFilteredList(all, null).isEmpty());
        filter.setQuery(" ");
        // A blank query counts as no query, which leaves all five exhibitors of the main fair out
        // of the six read.
        assertEquals(5, filter.getFilteredList(all, null).size());

        filter.toggleLocation("4.1", "Hall 4.1");
        // Hall 4.1 holds three main-fair exhibitors, including ex-kettleworth, which also stands
        // in 3.0.
        assertEquals(Arrays.asList("ex-kettleworth", "ex-tesserine", "ex-marigoldia"), ids(filter.getFilteredList(all, null)));
        filter.toggleCountry("GBR", "United Kingdom");
        assertEquals(Arrays.asList("ex-kettleworth"), ids(filter.getFilteredList(all, null)));
        filter.toggleCountry("GBR", "United Kingdom");
        // Toggling the country again removes it, so from here on hall and category apply together.
        filter.toggleCategory("c220", "Prints");
        assertEquals(Arrays.asList("ex-tesserine"), ids(filter.getFilteredList(all, null)));
        // getFilteredDisplay joins the labels of the set criteria with ", ", and here the category
        // comes before the hall.
        assertEquals("Prints, Hall 4.1", filter.getFilteredDisplay());

        // A second toggle removes a criterion, so the label passed with it can be null.
        filter.toggleLocation("4.1", null);
        filter.toggleCategory("c220", null);
        filter.toggleSpecial("sp-green", "Green Fabrics Route");
        assertEquals(Arrays.asList("ex-quillbrook", "ex-lumivane"), ids(filter.getFilteredList(all, null)));
        filter.setPressRelease(true, "Press");
        filter.setNovelty(true, new HashSet<>(Collections.singletonList("prd-shell")), "New");
        // Press release and novelty together leave only ex-lumivane; the novelty set here holds
        // prd-shell.
        assertEquals(Arrays.asList("ex-lumivane"), ids(filter.getFilteredList(all, null)));
    }

    @Test
    public void favouriteFlagsLetThroughWhatHasAnyOfThem() throws Exception
    {
        MesseFrankfurtApp app = SampleData.app();
        FavoriteManager favorites = app.getFavoriteManager();
        List<Exhibitor> all = SampleData.exhibitors();
        // Each exhibitor gets one flag: quillbrook is visited, lumivane has a note, kettleworth a
        // photo and tesserine an appointment, while marigoldia is only pinned.
        favorites.toggleVisited(byId(all, "ex-quillbrook"));
        favorites.setPinned(byId(all, "ex-lumivane"), true);
        favorites.getWatchListItem(byId(all, "ex-lumivane")).setNote("Ask for the nylon samples");
        favorites.setPinned(byId(all, "ex-kettleworth"), true);
        favorites.getWatchListItem(byId(all, "ex-kettleworth")).getPhotos().add("/photos/IMG_1.jpg");
        favorites.setPinned(byId(all, "ex-tesserine"), true);
        favorites.getWatchListItem(byId(all, "ex-tesserine")).setAppointments(new ArrayList<>(
                Collections.singletonList(new Appointment(7, 1805191200000L, 1805194800000L, "Europe/Berlin", "Hall 4.1"))));
        favorites.setPinned(byId(all, "ex-marigoldia"), true);

        ExhibitorFilter filter = new ExhibitorFilter();
        filter.setCurrentFairId("apparel2027");
        filter.setVisited(true, "Visited");
        assertEquals(Arrays.asList("ex-quillbrook"), ids(filter.getFilteredList(all, favorites)));
        filter.setNote(true, "Note");
        // With two flags set, an exhibitor with either one passes, so the list grows instead of
        // narrowing.
        assertEquals(Arrays.asList("ex-quillbrook", "ex-lumivane"), ids(filter.getFilteredList(all, favorites)));
        filter.setVisited(false, null);
        filter.setNote(false, null);
        filter.setPhoto(true, "Photo");
        // The merely pinned ex-marigoldia never passes a flag criterion.
        assertEquals(Arrays.asList("ex-kettleworth"), ids(filter.getFilteredList(all, favorites)));
        filter.setPhoto(false, null);
        filter.setAppointment(true, "Appointment");
        assertEquals(Arrays.asList("ex-tesserine"), ids(filter.getFilteredList(all, favorites)));
    }

    @Test
    public void sortOrdersSetTheSections() throws Exception
    {
        List<IListContent> list = new ArrayList<>(SampleData.exhibitors());
        // With no hall chosen, an exhibitor of several halls gets one entry per hall, so six
        // exhibitors become seven entries. Within a hall the entries are in name order, and the
        // list is rearranged in place.
        ExhibitorFilter.sortByHall(list, null, HALLS, null);
        assertEquals(Arrays.asList("3.0: Kettleworth & Loom", "3.0: Lumivane Textiles", "3.0: Quillbrook Knitwear",
                "4.1: Fjordavik Outerwear", "4.1: Kettleworth & Loom", "4.1: Marigoldia Accessories", "4.1: Tesserine Prints"),
                sections(list));
        // with a hall chosen, an exhibitor of several halls is listed once, under that hall
        ExhibitorFilter.sortByHall(list, "4.1", HALLS, null);
        // The list now has six entries, because ex-kettleworth is listed only under 4.1.
        assertEquals(Arrays.asList("3.0: Lumivane Textiles", "3.0: Quillbrook Knitwear", "4.1: Fjordavik Outerwear",
                "4.1: Kettleworth & Loom", "4.1: Marigoldia Accessories", "4.1: Tesserine Prints"), sections(list));

        ExhibitorFilter.sortByCountry(list);
        // Country sections carry the country names in alphabetical order, and the list is sorted
        // in place.
        assertEquals(Arrays.asList("France: Tesserine Prints", "Germany: Quillbrook Knitwear", "Italy: Lumivane Textiles",
                "Norway: Fjordavik Outerwear", "Spain: Marigoldia Accessories", "United Kingdom: Kettleworth & Loom"),
                sections(list));

        LinkedHashMap<String, Special> specials = new LinkedHashMap<>();
        for (JsonElement json : JsonParser.parseString(SampleData.read("apparel2027/specials.json")).getAsJsonArray())
        {
            Special special = GsonUtils.getInstance().fromJson(json.toString(), Special.class);
            specials.put(special.getId(), special);
        }
        // sortBySpecial returns its result. Exhibitors without a special get a single-space
        // section, which sorts ahead of the named specials.
        List<IListContent> bySpecial = ExhibitorFilter.sortBySpecial(list, specials);
        assertEquals(Arrays.asList(" : Marigoldia Accessories", " : Tesserine Prints", "Denim Lab: Fjordavik Outerwear",
                "Denim Lab: Kettleworth & Loom", "Green Fabrics Route: Lumivane Textiles",
                "Green Fabrics Route: Quillbrook Knitwear"), sections(bySpecial));

        ExhibitorFilter.sortByName(bySpecial);
        assertEquals(Arrays.asList("null: Marigoldia Accessories", "null: Tesserine Prints"), sections(bySpecial));
    }

    @Test
    public void theWatchListFilterSortsOfflineOrdersOnlyAndKeepsItsOwnOrder() throws Exception
    {
        WatchListExhibitorFilter filter = new WatchListExhibitorFilter();
        // A new watch list filter starts out with name order.
        assertEquals(ExhibitorFilter.SORT_BY_NAME, filter.getSortOrder());
        List<IListContent> list = new ArrayList<>(SampleData.exhibitors());
        filter.setSortOrder("country");
        // Asked with the online search mode, getSortOrder gives back the stored order unchanged.
        assertEquals("country", filter.getSortOrder(ExhibitorFilter.SEARCH_MODE_ONLINE));
        // "country" is sorted offline, so sortOffline reorders the list and returns true, with
        // France first.
        assertTrue(filter.sortOffline(list, HALLS, null));
        assertEquals("France", list.get(0).getSection());

        Collections.reverse(list);
        List<String> kept = ids(list);
        // Neither "special" nor "individually" is sorted offline: sortOffline returns false and
        // the reversed list keeps its order.
        for (String order : new String[]{"special", "individually"})
        {
            filter.setSortOrder(order);
            assertEquals(order, filter.getSortOrder());
            assertFalse(filter.sortOffline(list, HALLS, null));
            assertEquals(kept, ids(list));
        }
    }
}
