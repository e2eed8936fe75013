/*
 * Checks SortUtils' text helpers. Normalization folds case and accents. splitWords breaks a title
 * into words at spaces and punctuation. A prefix search matches only the start of the text or of
 * one of its words. In comparisons, null comes first and numeric text is compared by value.
 * ExhibitorFilter.sortHalls is checked for the same ordering of hall names.
 */
package com.misalia.messefrankfurt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misalia.messefrankfurt.model.ExhibitorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The prefix matching of searches and the comparisons of sorted lists. */
@RunWith(RobolectricTestRunner.class)
public class SortUtilsTest
{
    @Test
    public void prefixesMatchWordStartsIgnoringCaseAndAccents()
    {
        assertTrue(SortUtils.startsWithNormalized("UBER", "Überseehaus"));
        assertTrue(SortUtils.startsWithNormalized("über", "uberseehaus"));
        // "see" appears inside the word, not at its start, so it does not match.
        assertFalse(SortUtils.startsWithNormalized("see", "Überseehaus"));
        assertFalse(SortUtils.startsWithNormalized(null, "Überseehaus"));
        assertTrue(SortUtils.startsWithNormalized("Cafe", "café"));

        // "&", commas and parentheses are dropped and only non-empty words remain; a string made
        // only of separators gives an empty array.
        String[] words = SortUtils.splitWords("Kettleworth & Loom, (Élan) 2027");
        assertArrayEquals(new String[]{"Kettleworth", "Loom", "Élan", "2027"}, words);
        assertTrue(SortUtils.startsWithNormalized("elan", words));
        assertTrue(SortUtils.startsWithNormalized("20", Arrays.asList(words)));
        // "worth" is inside "Kettleworth" but starts no word, so neither the array nor the list
        // overload matches it.
        assertFalse(SortUtils.startsWithNormalized("worth", words));
        assertEquals(0, SortUtils.splitWords(" - ").length);
    }

    @Test
    public void comparisonsPutNullFirstAndNumbersInTheirOrder()
    {
        assertEquals(0, SortUtils.compareTextNormalized("Äpfel", "apfel"));
        assertTrue(SortUtils.compareTextNormalized("Äpfel", "Birne") < 0);
        assertTrue(SortUtils.compareText(null, "a") < 0);
        assertTrue(SortUtils.compareTextNormalized("a", null) > 0);
        // Compared by value, 9.1 comes before 10.1, although as text "1" sorts before "9".
        assertTrue(SortUtils.compareTextAsNumber("9.1", "10.1") < 0);
        // Text that is not a number sorts after any number.
        assertTrue(SortUtils.compareTextAsNumber("Forum", "3.0") > 0);
        // Returns the first letter or digit in upper case, skipping punctuation, and "" when there
        // is none.
        assertEquals("M", SortUtils.getFirstAlphanumeric("(mueller)"));
        assertEquals("", SortUtils.getFirstAlphanumeric("--"));

        List<String> halls = new ArrayList<>(Arrays.asList("Forum", "10.0", "3.1", null, "4.1", "3.0"));
        ExhibitorFilter.sortHalls(halls);
        // The result is null first, then numbers ascending (3.0, 3.1, 4.1, 10.0), then text.
        assertEquals(Arrays.asList(null, "3.0", "3.1", "4.1", "10.0", "Forum"), halls);
    }
}
