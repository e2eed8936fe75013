// Stands in for the fair's backend: a small HTTP server on localhost that serves stubs/server/data and
// computes each answer from that data and the request.
package com.misalia.messefrankfurt.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * URLs, relative to the base URL that {@link #start()} returns:
 * <ul>
 * <li>GET config: data/configurations.json.</li>
 * <li>GET fairs/FAIR/ENTITY: the elements of data/FAIR/ENTITY.json with a Date header; with
 * since=TIME (milliseconds or an HTTP date) only the changes after it, as {"method": "create" or
 * "update", "data": element} and {"method": "delete", "id": id}. A JSON object file is served as
 * it is, a missing one as an empty list.</li>
 * <li>GET fairs/FAIR/search?query&amp;category&amp;hall&amp;country&amp;novelty&amp;pressRelease&amp;sort&amp;start&amp;size:
 * {"exhibitorIds", "topExhibitorIds", "resultsPosition" (1-based), "resultsTotal"}.</li>
 * <li>GET fairs/FAIR/topbox?category: {"topType", "topExhibitorId", "topProductId"}.</li>
 * <li>POST fairs/FAIR/watchlist with {"name", "password", "exhibitor"/"event": {"insert",
 * "delete"}}: {"accountId", "exhibitor", "event"}; 403 for a wrong account (data/accounts.json).</li>
 * <li>POST fairs/FAIR/tickets/NUMBER with {"lang", "name", "password"}: the ticket's contact
 * (data/ticket_contacts.json); 403 for a wrong account, 404 for an unknown number.</li>
 * <li>POST devices with a device's JSON: kept, see {@link #getDevices()}; answers it back, with a
 * new "uuid" if it has none.</li>
 * <li>GET fairs/FAIR/PATH.EXT: the file data/FAIR/PATH.EXT (e.g. trends.json and its images).</li>
 * <li>GET and HEAD files/PATH: data/files/PATH with Last-Modified; 304 if not modified after
 * If-Modified-Since.</li>
 * </ul>
 * Every "{server}" in served JSON becomes the base URL without its final '/'.
 */
public class FairServer {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static class Element {
        JsonObject data;
        long created;
        long modified;
        boolean deleted;
    }

    private final File mDataDir;
    private final Gson mGson = new Gson();
    // Elements by id, keyed by "FAIR/ENTITY"
    private final Map<String, Map<String, Element>> mEntities = new HashMap<>();
    // Watch-list keys, keyed by "FAIR/ACCOUNT/TYPE"
    private final Map<String, Set<String>> mWatchLists = new HashMap<>();
    private final Map<String, Long> mTouchedFiles = new HashMap<>();
    private final List<String> mDevices = new CopyOnWriteArrayList<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private long mLoadTime;

    public FairServer() {
        this(new File("stubs/server/data"));
    }

    public FairServer(File dataDir) {
        mDataDir = dataDir;
    }

    /**
     * Starts serving on a free localhost port and returns the base URL, ending with '/'. Every
     * element of the data counts as changed at the start time, in whole seconds as the Date header
     * gives it.
     */
    public String start() throws IOException {
        // Stamps are cut to whole seconds so that a Date header passed back as since equals them:
        // data loaded at 10:00:00.750 is stamped 10:00:00.000, and since=10:00:00 then reports
        // none of it as changed.
        mLoadTime = System.currentTimeMillis() / 1000 * 1000;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Adds the element, or replaces the one with its id, as changed now.
     */
    public synchronized void putElement(String apiFairId, String entity, String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        Map<String, Element> elements = getElements(apiFairId, entity);
        String id = data.get("id").getAsString();
        Element element = elements.get(id);
        long now = System.currentTimeMillis();
        // A deleted element is replaced by a fresh one, so a later since query reports it as a
        // create rather than an update.
        if (element == null || element.deleted) {
            element = new Element();
            element.created = now;
            elements.put(id, element);
        }
        element.data = data;
        element.modified = now;
        element.deleted = false;
    }

    /**
     * Deletes the element now.
     */
    public synchronized void removeElement(String apiFairId, String entity, String id) {
        Element element = getElements(apiFairId, entity).get(id);
        if (element != null) {
            element.deleted = true;
            element.modified = System.currentTimeMillis();
        }
    }

    /**
     * Marks the file under data/files as modified now.
     */
    public synchronized void touchFile(String path) {
        mTouchedFiles.put(path, System.currentTimeMillis());
    }

    /**
     * The JSON of each registered device, in the order received.
     */
    public List<String> getDevices() {
        return mDevices;
    }

    /**
     * The keys of an account's watch list; type is "exhibitor" or "event".
     */
    public synchronized List<String> getWatchList(String apiFairId, String login, String type) {
        return new ArrayList<>(getWatchListKeys(apiFairId, login, type));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String[] parts = path.split("/");
            if (path.contains("..")) {
                send(exchange, 404, null, null);
            } else if (path.equals("config")) {
                sendJson(exchange, 200, read(new File(mDataDir, "configurations.json")));
            } else if (path.equals("devices")) {
                JsonObject device = readBody(exchange);
                if (string(device, "uuid").isEmpty()) {
                    device.addProperty("uuid", UUID.randomUUID().toString());
                }
                mDevices.add(device.toString());
                sendJson(exchange, 200, device.toString());
            } else if (parts[0].equals("files") && parts.length > 1) {
                sendFile(exchange, path.substring("files/".length()));
            } else if (parts[0].equals("fairs") && parts.length > 2) {
                // The name is the path after fairs/FAIR/; for example, fairs/ab/tickets/7 gives 5
                // + 2 + 2 = 9 characters cut and the name tickets/7.
                handleFair(exchange, parts[1], path.substring(parts[0].length() + parts[1].length() + 2));
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null, null);
        }
    }

    private void handleFair(HttpExchange exchange, String fair, String name) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!new File(mDataDir, fair).isDirectory()) {
            send(exchange, 404, null, null);
        } else if (name.contains(".")) {
            File file = new File(new File(mDataDir, fair), name);
            if (name.endsWith(".json") && file.isFile()) {
                sendJson(exchange, 200, read(file));
            } else {
                send(exchange, file.isFile() ? 200 : 404, contentType(name), file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            }
        } else if (name.equals("search")) {
            sendJson(exchange, 200, mGson.toJson(search(fair, query)));
        } else if (name.equals("topbox")) {
            sendJson(exchange, 200, mGson.toJson(topBox(fair, query.get("category"))));
        } else if (name.equals("watchlist")) {
            JsonObject answer = synchronizeWatchList(fair, readBody(exchange));
            sendJson(exchange, answer != null ? 200 : 403, answer != null ? answer.toString() : "{}");
        } else if (name.startsWith("tickets/")) {
            JsonObject request = readBody(exchange);
            JsonElement contact = JsonParser.parseString(read(new File(mDataDir, "ticket_contacts.json")))
                    .getAsJsonObject().get(name.substring("tickets/".length()));
            if (findAccount(request) == null) {
                sendJson(exchange, 403, "{}");
            } else {
                sendJson(exchange, contact != null ? 200 : 404, contact != null ? contact.toString() : "{}");
            }
        } else {
            File file = new File(new File(mDataDir, fair), name + ".json");
            if (file.isFile() && JsonParser.parseString(read(file)).isJsonObject()) {
                sendJson(exchange, 200, read(file));
            } else {
                String since = query.get("since");
                sendJson(exchange, 200, since != null ? changes(fair, name, parseTime(since)).toString() : list(fair, name).toString());
            }
        }
    }

    // Entities

    private synchronized Map<String, Element> getElements(String fair, String entity) {
        Map<String, Element> elements = mEntities.get(fair + "/" + entity);
        if (elements == null) {
            elements = new LinkedHashMap<>();
            File file = new File(new File(mDataDir, fair), entity + ".json");
            if (file.isFile()) {
                JsonArray array = JsonParser.parseString(read(file)).getAsJsonArray();
                for (JsonElement item : array) {
                    Element element = new Element();
                    element.data = item.getAsJsonObject();
                    element.created = mLoadTime;
                    element.modified = mLoadTime;
                    elements.put(element.data.get("id").getAsString(), element);
                }
            }
            mEntities.put(fair + "/" + entity, elements);
        }
        return elements;
    }

    private synchronized JsonArray list(String fair, String entity) {
        JsonArray array = new JsonArray();
        for (Element element : getElements(fair, entity).values()) {
            if (!element.deleted) {
                array.add(element.data);
            }
        }
        return array;
    }

    private synchronized JsonArray changes(String fair, String entity, long since) {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, Element> entry : getElements(fair, entity).entrySet()) {
            Element element = entry.getValue();
            // Skips anything unchanged since that time, and deletions of elements created after
            // it, which the client never received. Only the latest state is kept, so several edits
            // after since show as one change.
            if (element.modified <= since || (element.deleted && element.created > since)) {
                continue;
            }
            JsonObject change = new JsonObject();
            if (element.deleted) {
                change.addProperty("method", "delete");
                change.addProperty("id", entry.getKey());
            } else {
                change.addProperty("method", element.created > since ? "create" : "update");
                change.add("data", element.data);
            }
            array.add(change);
        }
        return array;
    }

    // Search and top box

    private synchronized Map<String, Object> search(String fair, Map<String, String> query) {
        String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        // novelty=true: one of its products is a novelty; pressRelease=true: it has the label
        Set<String> novelties = novelties(fair);
        List<JsonObject> hits = new ArrayList<>();
        List<String> nameHits = new ArrayList<>();
        for (JsonElement item : list(fair, "exhibitors")) {
            JsonObject exhibitor = item.getAsJsonObject();
            String name = string(exhibitor, "name").toLowerCase(Locale.ROOT);
            String text = (name + " " + exhibitor.get("keywords") + " " + exhibitor.get("synonyms")).toLowerCase(Locale.ROOT);
            boolean inName = true;
            boolean matches = matches(exhibitor, "categories", null, query.get("category"))
                    && matches(exhibitor, "locations", "hall", query.get("hall"))
                    && (query.get("country") == null || exhibitor.has("address")
                    && query.get("country").equals(string(exhibitor.getAsJsonObject("address"), "countryIso3")))
                    && matches(exhibitor, "labels", null, "true".equals(query.get("pressRelease")) ? "pressRelease" : null);
            if ("true".equals(query.get("novelty"))) {
                boolean novelty = false;
                for (JsonElement product : exhibitor.has("products") ? exhibitor.getAsJsonArray("products") : new JsonArray()) {
                    novelty |= novelties.contains(product.getAsString());
                }
                matches &= novelty;
            }
            for (String word : words) {
                matches &= text.contains(word);
                inName &= name.contains(word);
            }
            if (matches) {
                hits.add(exhibitor);
                // An empty query splits into one empty word, which every text contains, so every
                // exhibitor passing the filters matches but none counts as a name hit.
                if (inName && words[0].length() > 0) {
                    nameHits.add(string(exhibitor, "id"));
                }
            }
        }
        // By name, or by relevance: the hits in the name first
        hits.sort(Comparator.comparing((JsonObject e) -> "name".equals(query.get("sort")) || nameHits.contains(string(e, "id")) ? 0 : 1)
                .thenComparing(e -> string(e, "sortKey")));

        int position = Math.max(1, Integer.parseInt(query.getOrDefault("start", "0")));
        int size = Integer.parseInt(query.getOrDefault("size", "40"));
        List<String> ids = new ArrayList<>();
        // A start of 0 or 1 both mean the first hit. With start=41 and size=40, the page holds
        // hits 41 to 80, that is, indices 40 to 79.
        for (int i = position - 1; i < hits.size() && i < position - 1 + size; i++) {
            ids.add(string(hits.get(i), "id"));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("exhibitorIds", ids);
        // The best hit in the name tops the first page
        List<String> top = new ArrayList<>();
        for (int i = 0; i < hits.size() && position == 1 && top.isEmpty(); i++) {
            if (nameHits.contains(string(hits.get(i), "id"))) {
                top.add(string(hits.get(i), "id"));
            }
        }
        result.put("topExhibitorIds", top);
        result.put("resultsPosition", position);
        result.put("resultsTotal", hits.size());
        return result;
    }

    /**
     * With a category: its first exhibitor. Without: the first exhibitor with a novelty product
     * and that product, else the exhibitor with the most products.
     */
    private synchronized Map<String, String> topBox(String fair, String category) {
        Set<String> novelties = novelties(fair);
        List<JsonObject> exhibitors = new ArrayList<>();
        for (JsonElement item : list(fair, "exhibitors")) {
            exhibitors.add(item.getAsJsonObject());
        }
        exhibitors.sort(Comparator.comparing(e -> string(e, "sortKey")));

        Map<String, String> result = new LinkedHashMap<>();
        JsonObject most = null;
        for (JsonObject exhibitor : exhibitors) {
            JsonArray products = exhibitor.has("products") ? exhibitor.getAsJsonArray("products") : new JsonArray();
            if (category != null) {
                if (matches(exhibitor, "categories", null, category)) {
                    result.put("topType", "TopOfCategory");
                    result.put("topExhibitorId", string(exhibitor, "id"));
                    return result;
                }
                continue;
            }
            for (JsonElement product : products) {
                if (novelties.contains(product.getAsString())) {
                    result.put("topType", "TopProduct");
                    result.put("topExhibitorId", string(exhibitor, "id"));
                    result.put("topProductId", product.getAsString());
                    return result;
                }
            }
            // Ties keep the exhibitor that comes first by sortKey, since only a strictly larger
            // product count replaces it.
            if (exhibitor.has("products") && (most == null || products.size() > most.getAsJsonArray("products").size())) {
                most = exhibitor;
            }
        }
        if (most != null) {
            result.put("topType", "TopCompany");
            result.put("topExhibitorId", string(most, "id"));
        }
        return result;
    }

    /**
     * The ids of the fair's novelty products.
     */
    private Set<String> novelties(String fair) {
        Set<String> novelties = new LinkedHashSet<>();
        for (JsonElement product : list(fair, "products")) {
            if (product.getAsJsonObject().has("novelty") && product.getAsJsonObject().get("novelty").getAsBoolean()) {
                novelties.add(string(product.getAsJsonObject(), "id"));
            }
        }
        return novelties;
    }

    /**
     * True without a value; otherwise the array under key holds it (or, with a field, one of its
     * objects holds it there).
     */
    private static boolean matches(JsonObject object, String key, String field, String value) {
        if (value == null) {
            return true;
        }
        if (object.has(key)) {
            for (JsonElement item : object.getAsJsonArray(key)) {
                JsonElement found = field != null ? item.getAsJsonObject().get(field) : item;
                if (found != null && value.equals(found.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Accounts and watch lists

    private JsonObject findAccount(JsonObject request) {
        // The accounts file is read again on every call, so edits to it apply without a restart.
        for (JsonElement item : JsonParser.parseString(read(new File(mDataDir, "accounts.json"))).getAsJsonArray()) {
            JsonObject account = item.getAsJsonObject();
            if (string(account, "login").equals(string(request, "name"))
                    && string(account, "password").equals(string(request, "password"))) {
                return account;
            }
        }
        return null;
    }

    /**
     * Merges the request's inserts and deletes into the account's lists and answers them, or
     * returns null for a wrong account.
     */
    private synchronized JsonObject synchronizeWatchList(String fair, JsonObject request) {
        JsonObject account = findAccount(request);
        if (account == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("accountId", string(account, "id"));
        for (String type : new String[]{"exhibitor", "event"}) {
            Set<String> keys = getWatchListKeys(fair, string(account, "login"), type);
            JsonObject changes = request.getAsJsonObject(type);
            if (changes != null) {
                if (changes.has("delete")) {
                    for (JsonElement key : changes.getAsJsonArray("delete")) {
                        keys.remove(key.getAsString());
                    }
                }
                if (changes.has("insert")) {
                    for (JsonElement key : changes.getAsJsonArray("insert")) {
                        keys.add(key.getAsString());
                    }
                }
            }
            answer.add(type, mGson.toJsonTree(keys));
        }
        return answer;
    }

    private Set<String> getWatchListKeys(String fair, String login, String type) {
        // Watch lists live only in this object: they start empty and are lost with it.
        return mWatchLists.computeIfAbsent(fair + "/" + login + "/" + type, key -> new LinkedHashSet<>());
    }

    // Files

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(new File(mDataDir, "files"), path);
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        long modified;
        synchronized (this) {
            // A touched time overrides the file's own time. Both are cut to whole seconds because
            // Last-Modified has no milliseconds, so a client that sends that header back as
            // If-Modified-Since gets 304.
            modified = mTouchedFiles.getOrDefault(path, file.lastModified()) / 1000 * 1000;
        }
        exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && modified <= parseTime(since)) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
        }
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    // Helpers

    private void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        String server = mBaseUrl.substring(0, mBaseUrl.length() - 1);
        send(exchange, code, "application/json; charset=utf-8", json.replace("{server}", server).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || code == 304 || "HEAD".equals(exchange.getRequestMethod());
        // For HEAD, the size still goes out as Content-Length, because the length -1 given below
        // sends no body and no length.
        if (noBody && body != null) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : "";
    }

    /**
     * Milliseconds, or an HTTP date.
     */
    private static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            // HTTP dates carry whole seconds only, so a time parsed from one always ends in 000
            // milliseconds.
            return Instant.from(HTTP_DATE.parse(time)).toEpochMilli();
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }
}
