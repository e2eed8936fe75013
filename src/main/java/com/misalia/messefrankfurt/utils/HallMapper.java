package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Maps between the hall ids of the hall data, e.g. "3.1" or "Forum", and the hall names shown to
 * the user. Numbered halls are named "Hall 3.1"; a hall whose id is a word keeps it as its name.
 */
public class HallMapper
{
    private static final String HALL_LABEL = "Hall";

    /**
     * Accepts an id or a name, so "3.1" and "Hall 3.1" both give "Hall 3.1". Null and empty stay
     * as they are.
     */
    public static String getHallName(Context context, String hall)
    {
        String hallId = getHallId(context, hall);
        if (!TextUtils.isEmpty(hallId) && Character.isDigit(hallId.charAt(0)))
            return HALL_LABEL + " " + hallId;
        return hallId;
    }

    /**
     * Drops a leading hall label, so "Hall 3.1", "hall 3.1" and "3.1" all give "3.1".
     */
    public static String getHallId(Context context, String hall)
    {
        if (hall == null)
            return null;

        String hallId = hall.trim();
        String label = HALL_LABEL.toLowerCase(Locale.US) + " ";
        if (hallId.toLowerCase(Locale.US).startsWith(label))
            hallId = hallId.substring(label.length()).trim();
        return hallId;
    }
}
