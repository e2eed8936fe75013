package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Comparisons for sorting lists and prefix matching for searching them. Every compare method sorts
 * null first.
 */
public class SortUtils
{
    public static int compareInt(int lhs, int rhs)
    {
        return Integer.compare(lhs, rhs);
    }

    public static int compareDate(Date lhs, Date rhs)
    {
        if (lhs == rhs)
            return 0;
        else if (lhs == null)
            return -1;
        else if (rhs == null)
            return 1;
        return lhs.compareTo(rhs);
    }

    /**
     * Ignores case, so "apple" and "Banana" keep alphabetical order.
     */
    public static int compareText(String lhs, String rhs)
    {
        if (lhs == rhs)
            return 0;
        else if (lhs == null)
            return -1;
        else if (rhs == null)
            return 1;
        return lhs.compareToIgnoreCase(rhs);
    }

    /**
     * Ignores case and accents, so "Äpfel" sorts with "apfel" ahead of "Birne".
     */
    public static int compareTextNormalized(String lhs, String rhs)
    {
        return compareText(normalize(lhs), normalize(rhs));
    }

    /**
     * Compares the numbers that the texts start with, so "9.1" comes before "10.1". Text without a
     * leading number sorts after numbered text, and two such texts, or equal numbers, give 0.
     */
    public static int compareTextAsNumber(String lhs, String rhs)
    {
        Long lhsNumber = getLeadingNumber(lhs);
        Long rhsNumber = getLeadingNumber(rhs);
        if (lhsNumber == null && rhsNumber == null)
            return 0;
        else if (lhsNumber == null)
            return 1;
        else if (rhsNumber == null)
            return -1;
        return Long.compare(lhsNumber, rhsNumber);
    }

    /**
     * Splits at every character that is neither a letter nor a digit. Empty parts are dropped, so
     * a text without words gives an empty array.
     */
    public static String[] splitWords(String text)
    {
        List<String> words = new ArrayList<>();
        if (text != null)
        {
            for (String word : text.split("[^\\p{L}\\p{N}]+"))
            {
                if (!word.isEmpty())
                    words.add(word);
            }
        }
        return words.toArray(new String[0]);
    }

    /**
     * True if the text starts with the prefix, ignoring case and accents.
     */
    public static boolean startsWithNormalized(String prefix, String text)
    {
        if (prefix == null || text == null)
            return false;
        return normalize(text).startsWith(normalize(prefix));
    }

    /**
     * True if any of the words starts with the prefix.
     */
    public static boolean startsWithNormalized(String prefix, String[] words)
    {
        if (words != null)
        {
            for (String word : words)
            {
                if (startsWithNormalized(prefix, word))
                    return true;
            }
        }
        return false;
    }

    public static boolean startsWithNormalized(String prefix, List<String> words)
    {
        return words != null && startsWithNormalized(prefix, words.toArray(new String[0]));
    }

    /**
     * The first letter or digit in upper case, e.g. "M" for "(mueller)" or "3" for "3M", as a list
     * section label. Accents stay, as compareText keeps them too. Null or text without one gives
     * "".
     */
    public static String getFirstAlphanumeric(String text)
    {
        if (text != null)
        {
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c))
                    return String.valueOf(c).toUpperCase(Locale.getDefault());
            }
        }
        return "";
    }

    public static DisplayMetrics getDisplayMetrics(Context context)
    {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Lower case without accents: "Über" becomes "uber".
     */
    private static String normalize(String text)
    {
        if (text == null)
            return null;
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.getDefault());
    }

    private static Long getLeadingNumber(String text)
    {
        if (text == null)
            return null;
        int end = 0;
        while (end < text.length() && end < 18 && Character.isDigit(text.charAt(end)))
            end++;
        return end > 0 ? Long.parseLong(text.substring(0, end)) : null;
    }
}
