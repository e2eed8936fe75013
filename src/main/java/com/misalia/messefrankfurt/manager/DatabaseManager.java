/*
 * Keeps a local SQLite copy of exhibition data (exhibition, exhibitors, specials, beacons,
 * products, categories, booths, outlets, events, news, sessions and session contacts) plus the
 * user's saved downloads. Each data set arrives as a LiveDataResponse: its delete list is applied
 * first and its insert list second, and rows are written with INSERT OR REPLACE keyed by the
 * element's id. Most tables keep the element's JSON text next to a few columns used for filtering
 * and sorting. Readers query those columns and rebuild model objects, either by parsing the stored
 * JSON or straight from the columns. All methods share the helper's cached connection, so a caller
 * can group several updates between beginTransaction and commitTransaction.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.BeaconModel;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventProgram;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.Outlet;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.net.ElementList;
import com.misalia.messefrankfurt.net.LiveDataResponse;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * As a SQLiteOpenHelper, the database opens lazily on the first getReadableDatabase or
 * getWritableDatabase call, and onCreate or onUpgrade runs at that point when the file's stored
 * version differs from DATABASE_VERSION.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    public static final String TAG = DatabaseManager.class.getName();
    /**
     * SQLiteOpenHelper writes this number into the database file. onUpgrade branches on stored
     * versions below 16 and below 17, so any higher value needs a matching branch there.
     */
    public static final int DATABASE_VERSION = 17;

    // <editor-fold desc="***** Create Items *****">
    private static final String SQL_CREATE_EXHIBITION = "CREATE TABLE exhibiton (id TEXT PRIMARY KEY,json TEXT )";

    /**
     * The list columns (categories, products, keywords, synonyms, specials, labels) hold values
     * joined with ";" by insertExhibitors. locations holds display text built from hall name and
     * stand, halls holds the distinct raw hall values, and json holds the element's full JSON
     * text.
     */
    private static final String SQL_CREATE_EXHIBITOR =
            "CREATE TABLE exhibitor (id TEXT PRIMARY KEY,fairId TEXT,name TEXT,sortKey TEXT,categories TEXT,products TEXT,keywords TEXT,synonyms TEXT,locations TEXT,halls TEXT,specials TEXT,countryIso3 TEXT,logo TEXT,labels TEXT,json TEXT )";
    /**
     * Supports the ORDER BY sortKey used by both selectAllExhibitors readers.
     */
    private static final String SQL_CREATE_EXHIBITOR_INDEX = "CREATE INDEX IF NOT EXISTS idx_exhibitor ON exhibitor (sortKey ASC )";

    private static final String SQL_CREATE_SPECIAL = "CREATE TABLE special (id TEXT PRIMARY KEY,name TEXT,icon TEXT,link TEXT,fairId TEXT )";

    /**
     * major and minor are integers; insertBeacons binds them through bindInt, which stores any
     * negative value as -1.
     */
    private static final String SQL_CREATE_BEACON = "CREATE TABLE beacon (id TEXT PRIMARY KEY,uuid TEXT,major INTEGER,minor INTEGER,json TEXT )";

    /**
     * novelty holds 1 or 0, written from a JSON boolean and queried by selectNoveltyProductIds.
     */
    private static final String SQL_CREATE_PRODUCT = "CREATE TABLE product (id TEXT PRIMARY KEY,name TEXT,novelty INTEGER,sortkey TEXT,json TEXT )";
    private static final String SQL_CREATE_PRODUCT_INDEX = "CREATE INDEX IF NOT EXISTS idx_product ON product (sortkey ASC )";

    /**
     * parentId links categories into the tree that selectAllCategories builds in memory;
     * exhibitors holds a number taken from the JSON as a long.
     */
    private static final String SQL_CREATE_CATEGORY = "CREATE TABLE category (id TEXT PRIMARY KEY,name TEXT,parentId TEXT,exhibitors INTEGER )";
    private static final String SQL_CREATE_CATEGORY_INDEX = "CREATE INDEX IF NOT EXISTS idx_category ON category (name ASC )";

    /**
     * hall is the only filter column; selectBooths and getBooth parse the json column for
     * everything else.
     */
    private static final String SQL_CREATE_BOOTH = "CREATE TABLE booth (id TEXT PRIMARY KEY,hall TEXT,json TEXT )";
    private static final String SQL_CREATE_BOOTH_INDEX = "CREATE INDEX IF NOT EXISTS idx_booth ON booth (hall ASC )";

    /**
     * Same layout as booth; selectOutlets filters on hall and parses json.
     */
    private static final String SQL_CREATE_OUTLET = "CREATE TABLE outlet (id TEXT PRIMARY KEY,hall TEXT,json TEXT )";
    private static final String SQL_CREATE_OUTLET_INDEX = "CREATE INDEX IF NOT EXISTS idx_outlet ON outlet (hall ASC )";

    /**
     * program and groupId drive the filtered readers, startDate is the sort key there, and
     * programPos orders the distinct program list. Dates are TEXT, so sorting is lexical on
     * whatever string the source sends.
     */
    private static final String SQL_CREATE_EVENT = "CREATE TABLE event (" +
            "id TEXT PRIMARY KEY,groupId TEXT,program TEXT,programPos INTEGER,title TEXT,location TEXT,stageTitle TEXT,startDate TEXT,endDate TEXT,json TEXT )";
    /**
     * Supports the ORDER BY programPos in selectEventPrograms.
     */
    private static final String SQL_CREATE_EVENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_event ON event (programPos ASC )";

    private static final String SQL_CREATE_NEWS = "CREATE TABLE news (id TEXT PRIMARY KEY,json TEXT )";

    /**
     * Both session tables store only id and JSON. onCreate creates them, and so does onUpgrade for
     * databases at version 16.
     */
    private static final String SQL_CREATE_SESSION = "CREATE TABLE session (id TEXT PRIMARY KEY,json TEXT )";
    private static final String SQL_CREATE_SESSION_CONTACT = "CREATE TABLE sessionContact (id TEXT PRIMARY KEY,json TEXT )";
    // </editor-fold>

    // <editor-fold desc="***** Drop Items *****">
    private static final String SQL_DROP_EXHIBITION = "DROP TABLE IF EXISTS exhibiton";

    private static final String SQL_DROP_EXHIBITOR = "DROP TABLE IF EXISTS exhibitor";
    private static final String SQL_DROP_EXHIBITOR_INDEX = "DROP TABLE IF EXISTS idx_exhibitor";

    private static final String SQL_DROP_SPECIAL = "DROP TABLE IF EXISTS special";

    private static final String SQL_DROP_BEACON = "DROP TABLE IF EXISTS beacon";

    private static final String SQL_DROP_PRODUCT = "DROP TABLE IF EXISTS product";
    private static final String SQL_DROP_PRODUCT_INDEX = "DROP TABLE IF EXISTS idx_product";

    private static final String SQL_DROP_CATEGORY = "DROP TABLE IF EXISTS category";
    private static final String SQL_DROP_CATEGORY_INDEX = "DROP TABLE IF EXISTS idx_category";

    private static final String SQL_DROP_BOOTH = "DROP TABLE IF EXISTS booth";
    private static final String SQL_DROP_BOOTH_INDEX = "DROP TABLE IF EXISTS idx_booth";

    private static final String SQL_DROP_OUTLET = "DROP TABLE IF EXISTS outlet";
    private static final String SQL_DROP_OUTLET_INDEX = "DROP TABLE IF EXISTS idx_outlet";

    private static final String SQL_DROP_EVENT = "DROP TABLE IF EXISTS event";
    private static final String SQL_DROP_EVENT_INDEX = "DROP TABLE IF EXISTS idx_event";

    private static final String SQL_DROP_NEWS = "DROP TABLE IF EXISTS news";

    private static final String SQL_DROP_SESSION = "DROP TABLE IF EXISTS session";
    private static final String SQL_DROP_SESSION_CONTACT = "DROP TABLE IF EXISTS sessionContact";
    // </editor-fold>

    private Context mContext;

    private Gson gson;


    /**
     * name is the database file name handed to SQLiteOpenHelper. A null factory selects the
     * default cursor type. The context is kept for resource lookups in insertExhibitors and
     * selectExhibitorDownloads.
     */
    public DatabaseManager(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);

        this.mContext = context;

    }

    /**
     * Runs once, for a file with no schema yet. Each index is created right after its table
     * because CREATE INDEX needs the table to exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_EXHIBITION);

        db.execSQL(SQL_CREATE_EXHIBITOR);
        db.execSQL(SQL_CREATE_EXHIBITOR_INDEX);

        db.execSQL(SQL_CREATE_SPECIAL);

        db.execSQL(SQL_CREATE_BEACON);

        db.execSQL(SQL_CREATE_PRODUCT);
        db.execSQL(SQL_CREATE_PRODUCT_INDEX);

        db.execSQL(SQL_CREATE_CATEGORY);
        db.execSQL(SQL_CREATE_CATEGORY_INDEX);

        db.execSQL(SQL_CREATE_BOOTH);
        db.execSQL(SQL_CREATE_BOOTH_INDEX);

        db.execSQL(SQL_CREATE_OUTLET);
        db.execSQL(SQL_CREATE_OUTLET_INDEX);

        db.execSQL(SQL_CREATE_EVENT);
        db.execSQL(SQL_CREATE_EVENT_INDEX);

        db.execSQL(SQL_CREATE_NEWS);

        db.execSQL(SQL_CREATE_SESSION);
        db.execSQL(SQL_CREATE_SESSION_CONTACT);

        // my_download holds the user's own saved downloads. No LiveDataResponse feeds it;
        // insertDownload, deleteDownload and deleteMyDownloads maintain it.
        db.execSQL("CREATE TABLE my_download (id TEXT PRIMARY KEY,exhibitor_id TEXT,type TEXT,download_type TEXT,json TEXT )");
    }

    /**
     * Migration chooses a branch only by oldVersion: versions below 16 are rebuilt from scratch,
     * and version 16 gains the two session tables. Example: a file at 15 goes through the drop
     * branch, while a file at 16 keeps its data and only gets session and sessionContact.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every table is dropped, including my_download, so saved downloads are lost along with
        // the cached data before onCreate rebuilds the current schema.
        if (oldVersion < 16) {
            db.execSQL(SQL_DROP_EXHIBITION);

            db.execSQL(SQL_DROP_EXHIBITOR);
            db.execSQL(SQL_DROP_EXHIBITOR_INDEX);

            db.execSQL(SQL_DROP_SPECIAL);

            db.execSQL(SQL_DROP_BEACON);

            db.execSQL(SQL_DROP_PRODUCT);
            db.execSQL(SQL_DROP_PRODUCT_INDEX);

            db.execSQL(SQL_DROP_CATEGORY);
            db.execSQL(SQL_DROP_CATEGORY_INDEX);

            db.execSQL(SQL_DROP_BOOTH);
            db.execSQL(SQL_DROP_BOOTH_INDEX);

            db.execSQL(SQL_DROP_OUTLET);
            db.execSQL(SQL_DROP_OUTLET_INDEX);

            db.execSQL(SQL_DROP_EVENT);
            db.execSQL(SQL_DROP_EVENT_INDEX);

            db.execSQL(SQL_DROP_NEWS);

            db.execSQL(SQL_DROP_SESSION);
            db.execSQL(SQL_DROP_SESSION_CONTACT);

            db.execSQL("DROP TABLE IF EXISTS my_download");

            // onCreate builds the full current schema, so a file from any version below 16 moves
            // straight to the version 17 layout.
            onCreate(db);
        } else if (oldVersion < 17) {
            // A version 16 file already has every other table. These CREATE TABLE statements have
            // no IF NOT EXISTS, so they expect the session tables to be absent.
            db.execSQL(SQL_CREATE_SESSION);
            db.execSQL(SQL_CREATE_SESSION_CONTACT);
        }
    }

    /**
     * onUpgrade's branches test only oldVersion. A downgrade starts from a stored version above
     * DATABASE_VERSION, so it matches neither branch and the schema stays as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    // <editor-fold desc="***** Exhibition *****">
    public Exhibition getExhibition() {
        // Returns the Exhibition parsed from the first row, or null when the table is empty or the
        // database could not be opened.
        Exhibition exhibition = null;

        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            GsonUtils gson = GsonUtils.getInstance();

            Cursor cursor = db.rawQuery("SELECT json FROM exhibiton", null);
            if (cursor != null && cursor.getCount() > 0) {
                // The break ends the loop after the first row, so with several rows only the one
                // SQLite returns first is used.
                while (cursor.moveToNext()) {
                    String jsonString = cursor.getString(0);
                    exhibition = gson.fromJson(jsonString, Exhibition.class);
                    break;
                }
            }
            close(cursor);
        }
        return exhibition;
    }

    /**
     * Writes one Exhibition row keyed by its id. With an empty id nothing is written, yet true is
     * still returned. true means the writable database was obtained; an SQLiteException from
     * compiling or executing is printed and not reported through the result.
     */
    public boolean insertExhibition(Exhibition exhibition) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "json"};
                String names = TextUtils.join(", ", cols);
                // Builds one placeholder per column; for two columns this gives "?, ?" and the
                // query "INSERT OR REPLACE INTO exhibiton (id, json) VALUES (?, ?);".
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO exhibiton (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();
                try {
                    stmt = db.compileStatement(query);

                    // Bind positions are 1-based and must follow the order of cols; each
                    // bindString call moves to the next position.
                    Integer index = 1;

                    String id = exhibition.getId();

                    if (!TextUtils.isEmpty(id)) {
                        bindString(stmt, index++, id);
                        // The stored JSON is the object serialized again through GsonUtils, not
                        // the text received from the server.
                        bindString(stmt, index++, GsonUtils.getInstance().toJson(exhibition));

                        stmt.execute();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    close(stmt);
                }
                // Set after the inner try, so it is reached whether or not the statement failed.
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }
    // </editor-fold>

    // <editor-fold desc="***** Exhibitor *****">
    public boolean updateExhibitors(LiveDataResponse response, List<String> fileNames) {
        // Deleting first and inserting second means an id present in both lists ends up stored.
        // The result reflects only the insert step.
        deleteExhibitors(response.getDeleteList());
        return insertExhibitors(response.getInsertList(), fileNames);
    }

    /**
     * Delegates to deleteElements, which removes every listed id in one DELETE statement.
     */
    public boolean deleteExhibitors(ElementList deleteList) {
        return deleteElements(deleteList, "id", "exhibitor");
    }


    /**
     * Writes each insert element as an exhibitor row and appends every non-empty logo name to
     * fileNames when that list is given. Without a context nothing is written, but true is still
     * returned once the database opens.
     */
    public boolean insertExhibitors(ElementList insertList, List<String> fileNames) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // The bind calls below follow this array, which lists specials before locations
                // and halls. Because the INSERT names its columns, this order need not match the
                // CREATE TABLE order; it only has to match the binds.
                String[] cols = new String[]{"id", "fairId", "name", "sortKey", "categories", "products", "keywords", "synonyms", "specials",
                                             "locations", "halls", "countryIso3", "logo", "labels", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO exhibitor (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();
                // The context is needed for the booth label resource and for HallMapper, so rows
                // are written only when one is present.
                if (insertList.size() > 0 && mContext != null) {
                    try {
                        stmt = db.compileStatement(query);

                        // Looked up once before the loop and reused for every location string.
                        String boothStr = mContext.getResources().getString(R.string.booth);

                        for (JsonElement element : insertList) {
                            // The compiled statement is reused for every element, so the index
                            // restarts at 1 and all 15 positions are bound again, overwriting the
                            // previous element's values.
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            // Rows without an id are skipped entirely; their logo names are not
                            // collected either.
                            if (TextUtils.isEmpty(id)) {
                                continue;
                            }

                            StringBuilder sbLocations = new StringBuilder();
                            StringBuilder sbHalls = new StringBuilder();
                            // Tracks halls already appended so that an exhibitor with several
                            // stands in one hall lists that hall once in the halls column.
                            HashSet<String> hallSet = new HashSet<>();

                            JsonArray locations = gson.getArray(element, "locations");
                            if (locations != null) {
                                for (int i = 0; i < locations.size(); i++) {
                                    JsonElement loc = locations.get(i);
                                    String hall = gson.getString(loc, "hall");
                                    String stand = gson.getString(loc, "stand");
                                    // Entries are separated with "; " in the display text, while
                                    // halls uses a bare ";".
                                    if (sbLocations.length() > 0) {
                                        sbLocations.append("; ");
                                    }
                                    // Example: locations [{hall "3", stand "A10"}, {hall "3",
                                    // stand "B20"}] gives "N, B A10; N, B B20", where N is
                                    // HallMapper's name for hall "3" and B is the booth resource
                                    // text. halls becomes "3".
                                    sbLocations.append(String.format("%s, %s %s", HallMapper.getHallName(mContext, hall), boothStr, stand));

                                    // A null hall still produces a display entry above, but it
                                    // never enters the halls column.
                                    if (hall != null && hallSet.add(hall)) {
                                        if (sbHalls.length() > 0) {
                                            sbHalls.append(";");
                                        }
                                        sbHalls.append(hall);
                                    }
                                }
                            }

                            String logoName = gson.getString(element, "logo");

                            bindString(stmt, index++, id);
                            bindString(stmt, index++, gson.getString(element, "fairId"));
                            bindString(stmt, index++, gson.getString(element, "name"));
                            bindString(stmt, index++, gson.getString(element, "sortKey"));
                            // getJoined joins the named JSON array with ";"; these joined strings
                            // are what the LIKE search in selectExhibitorDownloads matches against
                            // for labels.
                            bindString(stmt, index++, gson.getJoined(";", element, "categories"));
                            bindString(stmt, index++, gson.getJoined(";", element, "products"));
                            bindString(stmt, index++, gson.getJoined(";", element, "keywords"));
                            bindString(stmt, index++, gson.getJoined(";", element, "synonyms"));
                            bindString(stmt, index++, gson.getJoined(";", element, "specials"));
                            bindString(stmt, index++, sbLocations.toString());
                            bindString(stmt, index++, sbHalls.toString());
                            // countryIso3 is read from the nested address object rather than from
                            // the element itself.
                            bindString(stmt, index++, gson.getString(gson.getElement(element, "address"), "countryIso3"));
                            bindString(stmt, index++, logoName);
                            bindString(stmt, index++, gson.getJoined(";", element, "labels"));
                            // The raw element text is stored here, while the event, outlet, news
                            // and session inserts store GsonUtils.toJson output instead.
                            bindString(stmt, index++, element.toString());

                            stmt.execute();

                            // collect the logo names for the caller
                            if (fileNames != null && !TextUtils.isEmpty(logoName)) {
                                // Added only after the row is written. The list is not
                                // de-duplicated, so two exhibitors sharing a logo add it twice.
                                fileNames.add(logoName);
                            }
                        }
                    } catch (SQLiteException e) {
                        // The try surrounds the whole loop, so one SQLiteException stops the
                        // remaining elements; rows already executed stay written.
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Select all exhibitors from the db and fill Exhibitor-objects with all data.
     *
     * @return a map of all exhibitors ordered by sortKey
     */
    public LinkedHashMap<String, Exhibitor> selectAllExhibitorsFull() {
        // TimingLogger records the splits, and dumpToLog prints them only when the "Timing_Logger"
        // tag is loggable at VERBOSE.
        TimingLogger timingLogger = new TimingLogger("Timing_Logger", "DB Exhibitor Job");
        timingLogger.addSplit("Started reading");

        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "locations", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM exhibitor ORDER BY sortKey";

        GsonUtils gson = GsonUtils.getInstance();

        LinkedHashMap<String, Exhibitor> exhibitors = new LinkedHashMap<>();
        // LinkedHashMap keeps the cursor's sortKey order, and id is the primary key, so each row
        // fills its own entry.
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String displayLoc = cursor.getString(1);

                // Exhibitor.fromJson receives the prebuilt location text from the locations column
                // next to the JSON; a null result leaves that exhibitor out of the map.
                Exhibitor exhibitor = Exhibitor.fromJson(cursor.getString(2), displayLoc);
                if (exhibitor != null) {
                    exhibitors.put(id, exhibitor);
                }
            }
        }
        close(cursor);

        timingLogger.addSplit("Finished Reading");
        timingLogger.dumpToLog();

        return exhibitors;
    }

    /**
     * Select all exhibitors from the db and fill Exhibitor-objects from the single columns without parsing the json.
     *
     * @return a map of all exhibitors ordered by sortKey
     */
    public LinkedHashMap<String, Exhibitor> selectAllExhibitorsFast() {
        // Builds each Exhibitor from the columns alone without parsing JSON, so every row yields
        // an entry and the stored JSON plays no part in the result.
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "fairId", "name", "sortKey", "categories", "products", "keywords", "synonyms", "specials",
                                        "locations", "halls", "countryIso3", "logo", "labels", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM exhibitor ORDER BY sortKey";

        GsonUtils gson = GsonUtils.getInstance();

        LinkedHashMap<String, Exhibitor> exhibitors = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String fairId = cursor.getString(1);
                String name = cursor.getString(2);
                String sortKey = cursor.getString(3);
                String categories = cursor.getString(4);
                String products = cursor.getString(5);
                String keywords = cursor.getString(6);
                String synonyms = cursor.getString(7);
                String specials = cursor.getString(8);
                String displayLoc = cursor.getString(9);
                String halls = cursor.getString(10);
                String countryIso3 = cursor.getString(11);
                String logoId = cursor.getString(12);
                String labels = cursor.getString(13);
                String json = cursor.getString(14);

                // The constructor takes displayLoc and halls before keywords and synonyms, which
                // differs from the select order; the variables above carry the mapping.
                Exhibitor exhibitor = new Exhibitor(id, fairId, name, sortKey, categories, products, displayLoc, halls, keywords, synonyms,
                                                    specials, countryIso3, logoId, labels);
                exhibitors.put(id, exhibitor);
            }
        }
        close(cursor);

        return exhibitors;
    }

    /**
     * Select all exhibitor downloads from the db and fill ExhibitorDownload-objects with all data.
     *
     * @return a list of all ExhibitorDownload objects
     */
    public List<INews> selectExhibitorDownloads(String type) {

        // For every exhibitor whose labels column contains type, expands the downloads
        // Exhibitor.getExhibitorDownloads finds in its JSON into one ExhibitorDownload per file.
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"name", "logo", "labels", "json", "id"};
        String choice = TextUtils.join(", ", choices);
        // This yields "SELECT name, logo, labels, json, id FROM exhibitor WHERE labels LIKE ?".
        // The pattern is bound as an argument, not inlined.
        String query = String.format("SELECT %s FROM %s WHERE %s LIKE ?", choice, "exhibitor", "labels");

        List<INews> exhibitorDownloads = new ArrayList<>();

        // With type "pressRelease" the pattern is "%pressRelease%". LIKE matches substrings, so
        // any label containing that text also matches, and SQLite's LIKE ignores ASCII case.
        Cursor cursor = db.rawQuery(query, new String[]{"%" + type + "%"});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String logo = cursor.getString(1);
                String labels = cursor.getString(2);
                String json = cursor.getString(3);
                String exhibitorId = cursor.getString(4);

                List<Download> downloadList = Exhibitor.getExhibitorDownloads(json, type);
                String folderName = null;
                // Press releases all share one folder name from resources. Any other type starts
                // with null and takes a per-download name in the loop.
                if (type.equals("pressRelease")) folderName = mContext.getString(R.string.exhibitor_press_release);
                String beanType;
                // Only "pressRelease" maps to "press_release"; every other type value is labelled
                // "job_offer".
                beanType = type.equals("pressRelease") ? "press_release" : "job_offer";
                if (downloadList != null && downloadList.size() > 0) {
                    for (Download download : downloadList) {
                        // For job offers each download's title becomes its folder name, so entries
                        // of one exhibitor can land in different folders.
                        if (beanType.equals("job_offer")) folderName = download.getTitle();
                        exhibitorDownloads.add(new ExhibitorDownload(name, logo, download, folderName, exhibitorId, beanType));
                    }
                }

            }
        }
        close(cursor);


        return exhibitorDownloads;
    }

    /**
     * Returns null without querying when id is null or empty, and also when no row matches.
     */
    public Exhibitor getExhibitor(String id) {
        Exhibitor exhibitor = null;

        SQLiteDatabase db = getReadableDatabase();
        if (db != null && !TextUtils.isEmpty(id)) {
            String[] choices = new String[]{"json", "locations"};
            String choice = TextUtils.join(", ", choices);
            // SQLite column names are case-insensitive, so ID here refers to the id column.
            Cursor cursor = db.rawQuery("SELECT " + choice + " FROM exhibitor WHERE ID=?", new String[]{id});
            if (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(0);
                exhibitor = GsonUtils.getInstance().fromJson(json, Exhibitor.class);
                // The display location comes from the locations column built at insert time, not
                // from the JSON.
                exhibitor.setDisplayLocation(cursor.getString(1));
            }
            close(cursor);
        }

        return exhibitor;
    }


    // </editor-fold>

    // <editor-fold desc="***** Special *****">
    public boolean updateSpecials(LiveDataResponse response) {
        // Same delete-then-insert order as the other update methods; the result covers only the
        // insert.
        deleteSpecials(response.getDeleteList());
        return insertSpecials(response.getInsertList());
    }

    public boolean deleteSpecials(ElementList deleteList) {
        return deleteElements(deleteList, "id", "special");
    }

    /**
     * Unlike most tables, special keeps no JSON copy: only the five bound fields survive, and
     * selectAllSpecials rebuilds Special from them.
     */
    public boolean insertSpecials(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "name", "icon", "link", "fairId"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO special (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();
                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, gson.getString(element, "name"));
                                bindString(stmt, index++, gson.getString(element, "icon"));
                                bindString(stmt, index++, gson.getString(element, "link"));
                                bindString(stmt, index++, gson.getString(element, "fairId"));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public LinkedHashMap<String, Special> selectAllSpecials() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "name", "icon", "link", "fairId"};
        String choice = TextUtils.join(", ", choices);
        // No ORDER BY, so the map follows whatever order SQLite returns rows in.
        String query = "SELECT " + choice + " FROM special";

        GsonUtils gson = GsonUtils.getInstance();

        LinkedHashMap<String, Special> specials = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String icon = cursor.getString(2);
                String link = cursor.getString(3);
                String fairId = cursor.getString(4);
                specials.put(id, new Special(id, name, icon, link, fairId));
            }
        }
        close(cursor);

        return specials;
    }
    // </editor-fold>

    // <editor-fold desc="***** Beacon *****">
    public boolean updateBeacons(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteBeacons(response.getDeleteList());
        return insertBeacons(response.getInsertList());
    }

    public boolean deleteBeacons(ElementList deleteList) {
        return deleteElements(deleteList, "id", "beacon");
    }

    /**
     * Writes one beacon row per element with a non-empty id. major and minor go through bindInt,
     * and the element's raw text is kept in json.
     */
    public boolean insertBeacons(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "uuid", "major", "minor", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO beacon (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();
                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, gson.getString(element, "uuid"));
                                // If getInt returns a negative number for a missing or negative
                                // value, it is stored as -1; zero and positive values are stored
                                // unchanged.
                                bindInt(stmt, index++, gson.getInt(element, "major"));
                                bindInt(stmt, index++, gson.getInt(element, "minor"));
                                bindString(stmt, index++, element.toString());

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Builds BeaconModel from the columns only; the json column is not read here.
     */
    public LinkedHashMap<String, BeaconModel> selectAllBeacons() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "uuid", "major", "minor"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM beacon";

        LinkedHashMap<String, BeaconModel> beacons = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String uuid = cursor.getString(1);
                int major = cursor.getInt(2);
                int minor = cursor.getInt(3);
                beacons.put(id, new BeaconModel(id, uuid, major, minor));
            }
        }
        close(cursor);

        return beacons;
    }

    /**
     * Unlike selectAllBeacons, each model is parsed from the stored JSON, so fields beyond the
     * four columns are kept, and the result is a list rather than a map keyed by id.
     */
    public List<BeaconModel> selectBeacons() {

        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "uuid", "major", "minor", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM beacon";

        GsonUtils gson = GsonUtils.getInstance();

        List<BeaconModel> beaconList = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String uuid = cursor.getString(1);
                int major = cursor.getInt(2);
                int minor = cursor.getInt(3);
                String json = cursor.getString(4);

                beaconList.add(gson.fromJson(json, BeaconModel.class));
            }
        }
        close(cursor);
        return beaconList;
    }

    /**
     * Returns null for an empty id or when no row matches; otherwise the JSON of the single
     * matching row is parsed.
     */
    public BeaconModel getBeacon(String id) {
        BeaconModel beacon = null;

        SQLiteDatabase db = getReadableDatabase();
        if (db != null && !TextUtils.isEmpty(id)) {
            Cursor cursor = db.rawQuery("SELECT json FROM beacon WHERE ID=?", new String[]{id});
            if (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(0);
                beacon = GsonUtils.getInstance().fromJson(json, BeaconModel.class);
            }
            close(cursor);
        }

        return beacon;
    }
    // </editor-fold>

    // <editor-fold desc="***** Product *****">
    public boolean updateProducts(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteProducts(response.getDeleteList());
        return insertProducts(response.getInsertList());
    }

    public boolean deleteProducts(ElementList deleteList) {
        return deleteElements(deleteList, "id", "product");
    }

    /**
     * Writes one product row per element with a non-empty id, turning the novelty boolean into 1
     * or 0 and keeping the raw element text as json.
     */
    public boolean insertProducts(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "name", "novelty", "sortkey", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO product (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();
                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, gson.getString(element, "name"));
                                stmt.bindLong(index++, gson.getBoolean(element, "novelty") ? 1 : 0);
                                // The JSON key and the column are both the lowercase "sortkey",
                                // unlike exhibitor's sortKey.
                                bindString(stmt, index++, gson.getString(element, "sortkey"));
                                bindString(stmt, index++, element.toString());

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the products whose ids appear in productIds, parsed from JSON. Null or empty input
     * returns an empty map without a query.
     */
    public LinkedHashMap<String, Product> selectProducts(List<String> productIds) {
        SQLiteDatabase db = getReadableDatabase();
        LinkedHashMap<String, Product> prdList = new LinkedHashMap<>();

        if (db != null && productIds != null && productIds.size() > 0) {
            // ids are inlined as quoted literals, so single quotes have to be doubled
            List<String> escapedIds = new ArrayList<>();
            for (String productId : productIds) {
                // Example: the id o'x becomes o''x, so the literal stays closed; String.valueOf
                // turns a null id into the text "null".
                escapedIds.add(String.valueOf(productId).replace("'", "''"));
            }
            // For ids p1 and o'x this gives "'p1','o''x'", and the query becomes "SELECT json FROM
            // product WHERE ID in ('p1','o''x')".
            String commaSeparatedIds = "'" + TextUtils.join("','", escapedIds) + "'";
            String query = String.format("SELECT json FROM product WHERE ID in (%s)", commaSeparatedIds);
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String json = cursor.getString(0);
                    Product product = GsonUtils.getInstance().fromJson(json, Product.class);
                    if (product != null) {
                        // The map is keyed by the parsed product's id and follows SQLite's row
                        // order, not the order of productIds; ids with no row are simply absent.
                        prdList.put(product.getId(), product);
                    }

                }
            }
            close(cursor);
        }

        return prdList;
    }

    public HashSet<String> selectNoveltyProductIds() {
        SQLiteDatabase db = getReadableDatabase();
        HashSet<String> prdIdList = new HashSet<>();

        if (db != null) {
            // Relies on insertProducts storing novelty as exactly 1 or 0.
            Cursor cursor = db.rawQuery("SELECT id FROM product WHERE novelty == 1", null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String prdId = cursor.getString(0);
                    if (prdId != null) prdIdList.add(prdId);
                }
            }
            close(cursor);
        }

        return prdIdList;
    }
    // </editor-fold>

    // <editor-fold desc="***** Category *****">
    public boolean updateCategories(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteCategories(response.getDeleteList());
        return insertCategories(response.getInsertList());
    }

    public boolean deleteCategories(ElementList deleteList) {
        return deleteElements(deleteList, "id", "category");
    }

    /**
     * Loads every category in a first pass and links children to parents in a second, so a child
     * can be attached even when its row comes before its parent's.
     */
    public LinkedHashMap<String, Category> selectAllCategories() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "name", "parentId", "exhibitors"};
        String choice = TextUtils.join(", ", choices);
        // id is TEXT, so ordering is lexical: "10" sorts before "2".
        String query = "SELECT " + choice + " FROM category ORDER BY id";

        LinkedHashMap<String, Category> categories = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentId = cursor.getString(2);
                long exhibitors = cursor.getLong(3);
                categories.put(id, new Category(id, name, parentId, exhibitors));
            }
        }
        close(cursor);

        for (Category category : categories.values()) {
            String parentId = category.getParentId();
            // A category whose parent is missing from the table keeps no parent link. Every
            // category, child or not, stays a top-level entry of the returned map.
            if (!TextUtils.isEmpty(parentId) && categories.containsKey(parentId)) {
                categories.get(parentId).addChild(category);
            }
        }

        return categories;
    }

    /**
     * Writes id, name, parentId and the exhibitors count; no JSON copy is kept for categories.
     */
    public boolean insertCategories(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "name", "parentId", "exhibitors"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO category (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, gson.getString(element, "name"));
                                bindString(stmt, index++, gson.getString(element, "parentId"));
                                // getLong's value is bound directly and, unlike beacon major and
                                // minor, is not clamped.
                                stmt.bindLong(index++, gson.getLong(element, "exhibitors"));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }
    // </editor-fold>

    // <editor-fold desc="***** Booth *****">
    public boolean updateBooths(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteBooths(response.getDeleteList());
        return insertBooths(response.getInsertList());
    }

    public boolean deleteBooths(ElementList deleteList) {
        return deleteElements(deleteList, "id", "booth");
    }

    /**
     * Writes id, hall and the raw element text for each element with a non-empty id.
     */
    public boolean insertBooths(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "hall", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO booth (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, gson.getString(element, "hall"));
                                bindString(stmt, index++, element.toString());

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns all booths when hall is null or empty, otherwise only those whose hall column equals
     * it.
     */
    public List<Booth> selectBooths(String hall) {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM booth";
        String[] args = null;

        if (!TextUtils.isEmpty(hall)) {
            query += " WHERE hall=?";
            args = new String[]{hall};
        }

        List<Booth> booths = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);

                // The JSON is parsed into a generic tree and handed to Booth.fromJson; null
                // results are left out.
                JsonElement boothJson = GsonUtils.getInstance().fromJson(json, JsonElement.class);
                Booth booth = Booth.fromJson(boothJson);
                if (booth != null) {
                    booths.add(booth);
                }
            }
        }
        close(cursor);

        return booths;
    }

    /**
     * Returns the first booth with the given id, or null when none matches. String.valueOf makes a
     * null id search for the text "null".
     */
    public Booth getBooth(String id) {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM booth";
        query += " WHERE id=?";
        Booth booth = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                JsonElement boothJson = GsonUtils.getInstance().fromJson(json, JsonElement.class);
                booth = Booth.fromJson(boothJson);
                break;
            }
        }
        close(cursor);

        return booth;
    }

    // </editor-fold>

    // <editor-fold desc="***** Outlet *****">
    public boolean updateOutlets(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteOutlets(response.getDeleteList());
        return insertOutlets(response.getInsertList());
    }

    public boolean deleteOutlets(ElementList deleteList) {
        return deleteElements(deleteList, "id", "outlet");
    }

    /**
     * Same layout as insertBooths, but the json column gets GsonUtils.toJson of the element
     * instead of its toString.
     */
    public boolean insertOutlets(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "hall", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO outlet (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, gson.getString(element, "hall"));
                                bindString(stmt, index++, GsonUtils.getInstance().toJson(element));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns all outlets for an empty hall, otherwise only that hall's, parsed straight into
     * Outlet objects.
     */
    public List<Outlet> selectOutlets(String hall) {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM outlet";
        String[] args = null;

        if (!TextUtils.isEmpty(hall)) {
            query += String.format(" WHERE %s=?", "hall");
            args = new String[]{hall};
        }

        List<Outlet> outlets = new ArrayList<>();
        GsonUtils gson = GsonUtils.getInstance();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);

                Outlet outlet = gson.fromJson(json, Outlet.class);
                if (outlet != null) {
                    outlets.add(outlet);
                }
            }
        }
        close(cursor);

        return outlets;
    }
    // </editor-fold>

    // <editor-fold desc="***** Event *****">
    public boolean updateEvents(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteEvents(response.getDeleteList());
        return insertEvents(response.getInsertList());
    }

    public boolean deleteEvents(ElementList deleteList) {
        return deleteElements(deleteList, "id", "event");
    }

    /**
     * Writes each event with its filter columns and a JSON copy; groupId, program and startDate
     * are what selectEvents and selectEventsGroup query on.
     */
    public boolean insertEvents(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "groupId", "program", "programPos", "title", "location", "stageTitle", "startDate",
                                             "endDate", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO event (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                // Unlike the other fields, this call passes the event's own id as
                                // a third argument to getString.
                                bindString(stmt, index++, gson.getString(element, "groupId", id));
                                bindString(stmt, index++, gson.getString(element, "program"));
                                // programPos is stored as a number, so selectEventPrograms orders
                                // programs numerically.
                                stmt.bindLong(index++, gson.getLong(element, "programPos"));
                                bindString(stmt, index++, gson.getString(element, "title"));
                                bindString(stmt, index++, gson.getString(element, "location"));
                                bindString(stmt, index++, gson.getString(element, "stageTitle"));
                                bindString(stmt, index++, gson.getString(element, "startDate"));
                                bindString(stmt, index++, gson.getString(element, "endDate"));
                                bindString(stmt, index++, GsonUtils.getInstance().toJson(element));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns events keyed by id, optionally restricted to one program, parsed via Event.fromJson;
     * rows that fail to parse are left out.
     */
    public LinkedHashMap<String, Event> selectEvents(String program) {
        SQLiteDatabase db = getReadableDatabase();
        // Start and end timestamps in milliseconds are logged so the duration of the read shows in
        // the debug log.
        Log.d(TAG, String.format("selectEvents(%s) start: %d", program, System.currentTimeMillis()));

        String[] choices = new String[]{"id", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM event";
        String[] args = null;

        // ORDER BY is added only together with the program filter; without a program, rows come in
        // SQLite's own order.
        if (!TextUtils.isEmpty(program)) {
            query += String.format(" WHERE %s=? ORDER BY %s", "program", "startDate");
            args = new String[]{program};
        }

        LinkedHashMap<String, Event> events = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String json = cursor.getString(1);

                Event event = Event.fromJson(json);
                if (event != null) {
                    events.put(id, event);
                }
            }
        }
        close(cursor);

        Log.d(TAG, String.format("selectEvents(%s) end: %d", program, System.currentTimeMillis()));
        return events;
    }

    /**
     * Returns the events of one group ordered by startDate text. A null groupId becomes the string
     * "null" through String.valueOf.
     */
    public List<Event> selectEventsGroup(String groupId) {
        SQLiteDatabase db = getReadableDatabase();
        Log.d(TAG, String.format("selectEventsGroup(%s) start: %d", groupId, System.currentTimeMillis()));

        String[] choices = new String[]{"json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM event";

        query += String.format(" WHERE %s=? ORDER BY %s", "groupId", "startDate");

        List<Event> events = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);

                Event event = Event.fromJson(json);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        close(cursor);

        Log.d(TAG, String.format("selectEventsGroup(%s) end: %d", groupId, System.currentTimeMillis()));
        return events;
    }

    /**
     * DISTINCT applies to the program and programPos pair, so one program stored with two
     * different positions appears twice.
     */
    public List<EventProgram> selectEventPrograms() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"program", "programPos"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT DISTINCT " + choice + " FROM event ORDER BY programPos";

        List<EventProgram> programs = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String program = cursor.getString(0);
                long position = cursor.getLong(1);
                programs.add(new EventProgram(program, position));
            }
        }
        close(cursor);

        return programs;
    }

    /**
     * Parses with GsonUtils directly rather than Event.fromJson, which the list readers use; null
     * or empty ids return null without a query.
     */
    public Event getEvent(String id) {
        Event event = null;

        SQLiteDatabase db = getReadableDatabase();
        if (db != null && !TextUtils.isEmpty(id)) {
            Cursor cursor = db.rawQuery("SELECT json FROM event WHERE ID=?", new String[]{id});
            if (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(0);
                event = GsonUtils.getInstance().fromJson(json, Event.class);
            }
            close(cursor);
        }

        return event;
    }
    // </editor-fold>

    // <editor-fold desc="***** News *****">
    public boolean updateNews(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteNews(response.getDeleteList());
        return insertNews(response.getInsertList());
    }

    public boolean deleteNews(ElementList deleteList) {
        return deleteElements(deleteList, "id", "news");
    }

    /**
     * Stores only id and the JSON from GsonUtils.toJson; selectNews parses it back into News.
     */
    public boolean insertNews(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO news (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, GsonUtils.getInstance().toJson(element));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }
    // </editor-fold>

    // <editor-fold desc="***** Session *****">
    public boolean updateSessions(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteSessions(response.getDeleteList());
        return insertSessions(response.getInsertList());
    }

    public boolean deleteSessions(ElementList deleteList) {
        return deleteElements(deleteList, "id", "session");
    }

    /**
     * Stores only id and JSON; the parent and child links are rebuilt when selectSessions reads
     * the table.
     */
    public boolean insertSessions(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO session (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, GsonUtils.getInstance().toJson(element));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Reads every session and then attaches sub-sessions to their parents, so the map holds both
     * parents and children as top-level entries.
     */
    public LinkedHashMap<String, Session> selectSessions() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM session";

        List<Session> subSessions = new ArrayList<>();
        LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String json = cursor.getString(1);

                Session s = Session.fromJson(json);
                if (s != null) {
                    sessions.put(id, s);
                    // Only sessions with a non-empty parent id are queued for linking; linking
                    // waits until all rows are loaded because a child may be read before its
                    // parent.
                    if (!TextUtils.isEmpty(s.getParentId())) subSessions.add(s);
                }
            }
        }
        close(cursor);

        // map sub-sessions to their parent session
        for (Session session : subSessions) {
            // A sub-session whose parent id matches no loaded session stays unlinked and appears
            // only as its own map entry.
            Session parent = sessions.get(session.getParentId());
            if (parent != null) {
                parent.getSubSessions().add(session);
                session.setParentSession(parent);
            }
        }

        return sessions;
    }
    // </editor-fold>

    // <editor-fold desc="***** Session-Contact *****">
    public boolean updateSessionContacts(LiveDataResponse response) {
        // Delete list first, insert list second; the result covers only the insert.
        deleteSessionContacts(response.getDeleteList());
        return insertSessionContacts(response.getInsertList());
    }

    public boolean deleteSessionContacts(ElementList deleteList) {
        return deleteElements(deleteList, "id", "sessionContact");
    }

    /**
     * Stores id and JSON for each contact with a non-empty id, using the same pattern as
     * insertSessions.
     */
    public boolean insertSessionContacts(ElementList insertList) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO sessionContact (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();

                if (insertList.size() > 0) {
                    try {
                        stmt = db.compileStatement(query);

                        for (JsonElement element : insertList) {
                            Integer index = 1;

                            String id = gson.getString(element, "id");
                            if (!TextUtils.isEmpty(id)) {
                                bindString(stmt, index++, id);
                                bindString(stmt, index++, GsonUtils.getInstance().toJson(element));

                                stmt.execute();
                            }
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    } finally {
                        close(stmt);
                    }
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Parses every contact with SessionContact.fromJson and leaves out rows that return null; no
     * ORDER BY is applied.
     */
    public LinkedHashMap<String, SessionContact> selectSessionContacts() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM sessionContact";

        LinkedHashMap<String, SessionContact> sessions = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String json = cursor.getString(1);

                SessionContact s = SessionContact.fromJson(json);
                if (s != null) {
                    sessions.put(id, s);
                }
            }
        }
        close(cursor);

        return sessions;
    }
    // </editor-fold>

    // <editor-fold desc="***** News *****">
    public LinkedHashMap<String, News> selectNews() {
        // Returns news keyed by id in SQLite's row order, each parsed from its stored JSON.
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM news";

        LinkedHashMap<String, News> newsList = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                String id = cursor.getString(0);
                String json = cursor.getString(1);

                newsList.put(id, GsonUtils.getInstance().fromJson(json, News.class));
            }
        }
        close(cursor);

        return newsList;
    }


    /**
     * Removes saved downloads whose ids are listed, through the same bulk DELETE as the synced
     * tables.
     */
    public boolean deleteMyDownloads(ElementList deleteList) {
        return deleteElements(deleteList, "id", "my_download");
    }

    /**
     * Deletes one saved download by id. An empty id skips the DELETE, but true is still returned
     * once the database opens.
     */
    public boolean deleteDownload(String id) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                SQLiteStatement stmt = null;
                try {
                    String query = "DELETE FROM my_download WHERE id= ?";

                    stmt = db.compileStatement(query);
                    if (!TextUtils.isEmpty(id)) {
                        bindString(stmt, 1, id);

                        stmt.execute();
                    }

                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    close(stmt);
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns true when a saved download with this id exists and false when the query returns no
     * rows.
     */
    public boolean isDownload(String id) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            String query = "SELECT * FROM my_download WHERE id = ?";
            String[] selection = new String[]{id};
            Cursor cursor = db.rawQuery(query, selection);
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            } else {
                close(cursor);
                return true;
            }
        }
        return true;
    }

    /**
     * Inserts or replaces one saved download, using the id from MyDownload as the key. With an
     * empty id nothing is written, but true is still returned once the database opens.
     */
    public boolean insertDownload(MyDownload myDownload) {
        boolean flag = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String[] cols = new String[]{"id", "exhibitor_id", "type", "download_type", "json"};
                String names = TextUtils.join(", ", cols);
                String chars = TextUtils.join(", ", Collections.nCopies(cols.length, "?"));
                String query = "INSERT OR REPLACE INTO my_download (" + names + ") VALUES (" + chars + ");";

                SQLiteStatement stmt = null;

                GsonUtils gson = GsonUtils.getInstance();
                try {
                    stmt = db.compileStatement(query);

                    Integer index = 1;

                    String id = myDownload.getId();
                    String exhibitorId = myDownload.getExhibitorId();
                    String type = myDownload.getType();
                    String downloadType = myDownload.getDownloadType();
                    String json = myDownload.getJson();

                    if (!TextUtils.isEmpty(id)) {
                        bindString(stmt, index++, id);
                        bindString(stmt, index++, exhibitorId);
                        bindString(stmt, index++, type);
                        bindString(stmt, index++, downloadType);
                        bindString(stmt, index++, json);

                        stmt.execute();
                    }

                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    close(stmt);
                }
                flag = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns every saved download as stored, without parsing its JSON and without any ordering.
     */
    public ArrayList<MyDownload> selectMyDownloads() {
        SQLiteDatabase db = getReadableDatabase();
        String[] choices = new String[]{"id", "exhibitor_id", "type", "download_type", "json"};
        String choice = TextUtils.join(", ", choices);
        String query = "SELECT " + choice + " FROM my_download";

        GsonUtils gson = GsonUtils.getInstance();

        ArrayList<MyDownload> ed = new ArrayList<MyDownload>();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String exhibitorId = cursor.getString(1);
                String type = cursor.getString(2);
                String downloadType = cursor.getString(3);
                String json = cursor.getString(4);

                ed.add(new MyDownload(id, exhibitorId, type, downloadType, json));
            }
        }
        close(cursor);

        return ed;
    }

    /**
     * Collects the non-empty values under key from each element and deletes matching rows in one
     * statement. Returns false only for a null list or an SQLiteException; an empty id list
     * returns true without touching the table.
     */
    private boolean deleteElements(ElementList deleteList, String key, String table) {
        if (deleteList == null) {
            return false;
        }

        // Collect all IDs that should be deleted
        List<String> ids = new ArrayList<>();
        GsonUtils gson = GsonUtils.getInstance();
        for (JsonElement element : deleteList) {
            String id = gson.getString(element, key);
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }

        // Delete all IDs with a single statement
        try {
            // Example: for table exhibitor and ids a and b'c, the statement becomes "DELETE FROM
            // exhibitor WHERE ID in ('a','b''c')".
            execute("DELETE FROM " + table + " WHERE ID in (%s)", ids);
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lets callers pass values straight from JSON lookups, since a null is bound as SQL NULL
     * instead of reaching bindString.
     */
    private void bindString(SQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Example: -5 and -1 are both stored as -1, while 0 and 7 are stored unchanged.
     */
    private void bindInt(SQLiteStatement stmt, int index, int value) {
        if (value < 0) {
            stmt.bindLong(index, -1);
        } else {
            stmt.bindLong(index, value);
        }
    }

    // </editor-fold>

    private void close(SQLiteStatement stmt) {
        // Makes the finally blocks safe to run when compileStatement failed and stmt is still
        // null.
        if (stmt == null) return;

        stmt.releaseReference();
        stmt.close();
    }

    private void close(Cursor cursor) {
        // Readers call this even when rawQuery returned null, so a null cursor has to be accepted.
        if (cursor == null) return;

        cursor.close();
    }

    private void execute(String query, List<String> ids) {
        // An empty list returns before any SQL runs, which also keeps "IN ()" out of the
        // statement.
        if (ids == null || ids.size() == 0) return;

        // ids are inlined as quoted literals, so single quotes have to be doubled
        List<String> escapedIds = new ArrayList<>();
        for (String id : ids) {
            // Quotes are doubled so that each id stays one SQL string literal; for example, x'y
            // becomes x''y.
            escapedIds.add(String.valueOf(id).replace("'", "''"));
        }
        String idStr = "'" + TextUtils.join("','", escapedIds) + "'";
        // The query must contain exactly one %s, which receives the joined literal list.
        query = String.format(query, idStr);
        getWritableDatabase().execSQL(query);
    }

    /**
     * getWritableDatabase returns the helper's cached connection, so the inserts and deletes that
     * follow, which fetch the same instance, run inside this transaction until commitTransaction
     * or rollbackTransaction.
     */
    public synchronized void beginTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Marks the open transaction successful and ends it, which commits the work. Without an open
     * transaction it does nothing.
     */
    public synchronized void commitTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Ending without setTransactionSuccessful discards the changes. Closing the database
     * afterwards means the next getReadableDatabase or getWritableDatabase call opens it again.
     */
    public synchronized void rollbackTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        if (db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
    }
}
