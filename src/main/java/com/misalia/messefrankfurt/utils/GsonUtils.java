package com.misalia.messefrankfurt.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One shared Gson with null-safe getters on parsed elements. A getter returns its default when the
 * element is not an object or the key is missing, null or of another kind.
 *
 * Event dates come as the fair's local time without a zone ("yyyy-MM-dd'T'HH:mm:ss") and are kept
 * as that wall-clock time in UTC, so they are parsed and formatted in UTC.
 */
public class GsonUtils
{
    private static final String EVENT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static GsonUtils instance;

    private final Gson gson = new Gson();

    private GsonUtils()
    {
    }

    public static synchronized GsonUtils getInstance()
    {
        if (instance == null)
            instance = new GsonUtils();
        return instance;
    }

    /**
     * Returns null for empty or unreadable JSON.
     */
    public <T> T fromJson(String json, Class<T> type)
    {
        try
        {
            return gson.fromJson(json, type);
        }
        catch (JsonParseException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public <T> T fromJson(Reader reader, Class<T> type)
    {
        try
        {
            return gson.fromJson(reader, type);
        }
        catch (JsonParseException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String toJson(Object object)
    {
        return gson.toJson(object);
    }

    public JsonElement getElement(JsonElement element, String key)
    {
        if (element != null && element.isJsonObject())
        {
            JsonElement value = element.getAsJsonObject().get(key);
            if (value != null && !value.isJsonNull())
                return value;
        }
        return null;
    }

    public JsonArray getArray(JsonElement element, String key)
    {
        JsonElement value = getElement(element, key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    public String getString(JsonElement element, String key)
    {
        return getString(element, key, null);
    }

    public String getString(JsonElement element, String key, String defaultValue)
    {
        JsonPrimitive value = getPrimitive(element, key);
        return value != null ? value.getAsString() : defaultValue;
    }

    public int getInt(JsonElement element, String key)
    {
        try
        {
            JsonPrimitive value = getPrimitive(element, key);
            if (value != null)
                return value.getAsInt();
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return 0;
    }

    public long getLong(JsonElement element, String key)
    {
        try
        {
            JsonPrimitive value = getPrimitive(element, key);
            if (value != null)
                return value.getAsLong();
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return 0;
    }

    public float getFloat(JsonElement element, String key)
    {
        return getFloat(element, key, 0f);
    }

    public float getFloat(JsonElement element, String key, float defaultValue)
    {
        try
        {
            JsonPrimitive value = getPrimitive(element, key);
            if (value != null)
                return value.getAsFloat();
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    public boolean getBoolean(JsonElement element, String key)
    {
        JsonPrimitive value = getPrimitive(element, key);
        return value != null && value.getAsBoolean();
    }

    /**
     * Returns the array's plain values as strings, or null without an array. Objects, arrays and
     * nulls inside it are skipped.
     */
    public List<String> getStringArray(JsonElement element, String key)
    {
        JsonArray array = getArray(element, key);
        if (array == null)
            return null;

        List<String> list = new ArrayList<>();
        for (JsonElement item : array)
        {
            if (item != null && item.isJsonPrimitive())
                list.add(item.getAsString());
        }
        return list;
    }

    /**
     * The array's strings joined by the separator, e.g. "a;b" for ["a", "b"], or null without an
     * array.
     */
    public String getJoined(String separator, JsonElement element, String key)
    {
        List<String> list = getStringArray(element, key);
        return list != null ? TextUtils.join(separator, list) : null;
    }

    /**
     * Parses an HTTP date header such as "Sun, 06 Nov 1994 08:49:37 GMT" to milliseconds. A
     * missing or unreadable header gives 0.
     */
    public long parseGMTDateTime(String dateTime)
    {
        if (!TextUtils.isEmpty(dateTime))
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format.parse(dateTime).getTime();
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns null for null or unreadable text. Anything after the seconds, such as a zone, is
     * ignored.
     */
    public Date parseDate(String date)
    {
        if (date != null)
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(EVENT_DATE_FORMAT, Locale.US);
                format.setTimeZone(UTC);
                return format.parse(date);
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The time of day, e.g. "09:30", or null for a null date.
     */
    public String getEventTime(Date date)
    {
        if (date == null)
            return null;

        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(UTC);
        return format.format(date);
    }

    /**
     * The weekday and short date, e.g. "Mon, 3/14/16", or null for a null date.
     */
    public String getEventDay(Date date)
    {
        if (date == null)
            return null;

        SimpleDateFormat weekday = new SimpleDateFormat("EEE, ", Locale.getDefault());
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        weekday.setTimeZone(UTC);
        day.setTimeZone(UTC);
        return weekday.format(date) + day.format(date);
    }

    private JsonPrimitive getPrimitive(JsonElement element, String key)
    {
        JsonElement value = getElement(element, key);
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
    }
}
