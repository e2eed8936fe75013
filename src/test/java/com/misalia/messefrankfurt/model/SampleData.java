/*
 * Loads the sample fair's JSON files from stubs/server/data and passes each array element, turned
 * back into a JSON string, to the model's own reader, so tests get models built as the app builds
 * them. Helpers find an entry by id and reduce lists to ids or "section: title" strings for
 * checking order. Clicks records opened items, and app() sets the first apparel configuration on
 * the running application. Every call reads its file anew and returns a new ArrayList, so tests
 * may reverse or extend it.
 */
package com.misalia.messefrankfurt.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.utils.GsonUtils;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The server stand-in's sample fair apparel2027, read through the models' own JSON readers. */
public class SampleData
{
    public static String read(String file) throws Exception
    {
        // The relative path resolves against the working directory, so the tests must run from the
        // project directory.
        return new String(Files.readAllBytes(Paths.get("stubs/server/data/" + file)), StandardCharsets.UTF_8);
    }

    private static <T> List<T> list(String file, Function<String, T> reader) throws Exception
    {
        List<T> list = new ArrayList<>();
        // The file must hold a JSON array at its top level; its elements go through the reader one
        // at a time, in file order.
        for (JsonElement element : JsonParser.parseString(read("apparel2027/" + file)).getAsJsonArray())
        {
            list.add(reader.apply(element.toString()));
        }
        return list;
    }

    public static List<Exhibitor> exhibitors() throws Exception
    {
        return list("exhibitors.json", json -> Exhibitor.fromJson(json, null));
    }

    public static List<Event> events() throws Exception
    {
        return list("events.json", Event::fromJson);
    }

    public static List<Session> sessions() throws Exception
    {
        return list("sessions.json", Session::fromJson);
    }

    public static List<SessionContact> sessionContacts() throws Exception
    {
        return list("sessionContacts.json", SessionContact::fromJson);
    }

    public static List<News> news() throws Exception
    {
        return list("news.json", json -> GsonUtils.getInstance().fromJson(json, News.class));
    }

    /**
     * A linear search where the first match wins. A missing id throws AssertionError naming the
     * id, so the test fails there; the id must not be null, because equals is called on it.
     */
    public static <T extends IListContent> T byId(List<T> list, String id)
    {
        for (T item : list)
        {
            if (id.equals(item.getId()))
            {
                return item;
            }
        }
        throw new AssertionError("No " + id);
    }

    public static List<String> ids(List<? extends IListContent> list)
    {
        List<String> ids = new ArrayList<>();
        for (IListContent item : list)
        {
            ids.add(item.getId());
        }
        return ids;
    }

    /** "section: title" of each entry, to read an order with its sections. */
    public static List<String> sections(List<? extends IListContent> list)
    {
        List<String> sections = new ArrayList<>();
        for (IListContent item : list)
        {
            // A null section prints as "null", as the exhibitor tests expect.
            sections.add(item.getSection() + ": " + item.getDisplayTitle());
        }
        return sections;
    }

    /** Records the items that a list opens. */
    public static class Clicks extends ArrayList<IListContent> implements IListContent.OnClickListener
    {
        @Override
        public void onListContentClick(IListContent content)
        {
            add(content);
        }

        /**
         * The typed click is ignored; only the plain click is recorded.
         */
        @Override
        public void onListContentClick(String type, String value, IListContent content)
        {
        }
    }

    /** The app with the sample fair's configuration selected, as the splash screen leaves it. */
    public static MesseFrankfurtApp app() throws Exception
    {
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        // The first entry of the "apparel" array in configurations.json.
        String configuration = JsonParser.parseString(read("configurations.json")).getAsJsonObject()
                .getAsJsonArray("apparel").get(0).toString();
        // The configuration is set on the shared test application, so it stays in place for the
        // rest of the calling test.
        app.setFairConfiguration(GsonUtils.getInstance().fromJson(configuration, FairConfiguration.class));
        return app;
    }
}
