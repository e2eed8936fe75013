package com.misalia.messefrankfurt.utils;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats the app's texts. In a text with a list, each line that starts with "-", "*" or "•" is a
 * list entry and the other lines are the text around it, e.g. "Intro\n- one\n- two".
 */
public class FairTextUtils
{
    private static final String LIST_MARKERS = "-*•";

    public static Spanned fromHtml(String html)
    {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Returns null when there is no text. Line breaks are kept, and HTML markup is applied.
     */
    public static CharSequence formatTutorialText(String text)
    {
        if (TextUtils.isEmpty(text))
            return null;
        return fromHtml(text.replace("\n", "<br>"));
    }

    public static String[] splitByLineBreak(String text)
    {
        return text != null ? text.split("\n") : null;
    }

    /**
     * The list entries without their markers, in order. Empty for a text without a list.
     */
    public static ArrayList<String> getList(String text)
    {
        ArrayList<String> list = new ArrayList<>();
        if (text != null)
        {
            for (String line : splitByLineBreak(text))
            {
                String trimmed = line.trim();
                if (isListEntry(trimmed))
                    list.add(trimmed.substring(1).trim());
            }
        }
        return list;
    }

    /**
     * The lines that are not list entries, joined by line breaks.
     */
    public static String getTextWithoutList(String text)
    {
        if (text == null)
            return null;

        List<String> lines = new ArrayList<>();
        for (String line : splitByLineBreak(text))
        {
            if (!isListEntry(line.trim()))
                lines.add(line);
        }
        return TextUtils.join("\n", lines).trim();
    }

    private static boolean isListEntry(String line)
    {
        return line.length() > 0 && LIST_MARKERS.indexOf(line.charAt(0)) >= 0;
    }
}
