/*
 * Talks to the server whose URL the settings hold. It fetches the configuration list, a fair's
 * entity lists and files, the watch list, exhibitor searches and ticket contacts. Each public
 * request method reads the current fair configuration on the calling thread and runs the blocking
 * OkHttp call as a task on a cached thread pool. The task posts onSuccess, onError or onProgress
 * to the main thread through deliver and deliverProgress. importData writes the entity lists in
 * one database transaction and the whole-file lists as JSON in the fair's folder, where
 * restoreObject reads them back.
 */
package com.misalia.messefrankfurt.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.TicketContact;
import com.misalia.messefrankfurt.model.TicketContactRequest;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.model.WatchListRequest;
import com.misalia.messefrankfurt.model.WatchListResponse;
import com.misalia.messefrankfurt.net.ConfigResponse;
import com.misalia.messefrankfurt.net.ElementList;
import com.misalia.messefrankfurt.net.ExhibitorSearchResult;
import com.misalia.messefrankfurt.net.LiveDataResponse;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to the fair's server: the configuration list, the import of a fair's data, the watch-list
 * sync, the online exhibitor search with its top box and the ticket contacts. The network work
 * runs on background threads; callbacks arrive on the main thread.
 */
public class DataSyncManager {

    private static final String TAG = DataSyncManager.class.getSimpleName();

    // Import modes
    private static final int MODE_UPGRADE_ACCEPTED = 1;
    /**
     * Any mode other than 1, 2 and 3, such as 0, takes each method's default path.
     */
    private static final int MODE_UPGRADE_DECLINED = 2;
    private static final int MODE_CHECK_FOR_UPDATES = 3;

    /**
     * The entity lists of a fair, each written through the DatabaseManager's update method.
     */
    private static final String[] ENTITIES = {"exhibitors", "products", "categories", "booths", "outlets", "events",
            "news", "sessions", "sessionContacts", "specials", "beacons"};
    /**
     * Fetched in full on each import and stored as "<name>.json" for restoreObject.
     */
    private static final String[] FILES = {"hall_data", "audio_guide"};

    /**
     * Every call arrives on the main thread; onProgress gets a fraction from 0 to 1, and only
     * importData reports it.
     */
    public interface IDataSyncCallback<T> {
        void onSuccess(T data);

        void onError(Error error);

        void onProgress(float progress);
    }

    /**
     * Hands success and error both to onFinish, for callers that want one place for the result.
     */
    public static class DataSyncCallback<T> implements IDataSyncCallback<T> {
        @Override
        public void onSuccess(T data) {
            onFinish(data, null);
        }

        @Override
        public void onError(Error error) {
            onFinish(null, error);
        }

        @Override
        public void onProgress(float progress) {
        }

        /**
         * Called once per request; error is null exactly when the result came through onSuccess.
         */
        protected void onFinish(T data, Error error) {
        }
    }

    private final MesseFrankfurtApp mApp;
    /**
     * Each task runs on an idle or new thread, so a long import doesn't hold back a search or a
     * watch-list sync.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DataSyncManager(MesseFrankfurtApp app) {
        mApp = app;
    }

    /**
     * Fetches the configuration list. Without a current fair, or in mode 1 (upgrade accepted),
     * the whole list is handed on. With a current fair, only its fresh configuration is handed on;
     * if the list no longer holds it, mode 0 reports a fair upgrade and mode 2 (upgrade declined)
     * keeps the current one. When the server can't be reached, the current fair is kept; without
     * one, "no configuration" is reported.
     */
    public void syncData(final IDataSyncCallback<ConfigResponse> callback, final int importMode) {
        // The fair and the request are taken before the task starts, so the background thread
        // compares against the fair current at the time of the call.
        final FairConfiguration current = mApp.getFairConfiguration();
        final String fairId = mApp.getString(R.string.application_fair_id);
        final Request request = RequestFactory.createConfigRequest(getServerUrl());
        mExecutor.execute(() -> {
            ConfigResponse response = null;
            String message = null;
            try (Response r = execute(request)) {
                // An unsuccessful HTTP status leaves response null and is handled like an
                // unreachable server.
                if (r.isSuccessful()) {
                    response = GsonUtils.getInstance().fromJson(r.body().charStream(), ConfigResponse.class);
                }
                // The message is only used for the NO_CONFIG error, when nothing could be parsed.
                message = r.message();
            } catch (IOException e) {
                message = e.getMessage();
            }

            if (response == null) {
                if (current != null) {
                    // The current configuration is wrapped as a one-entry response, so the caller
                    // reads it just like a fresh list.
                    deliver(callback, configResponse(fairId, current), null);
                } else {
                    deliver(callback, null, new Error(Error.ACTION_REQUEST, Error.NO_CONFIG, "Configuration", message));
                }
            } else if (current == null || importMode == MODE_UPGRADE_ACCEPTED) {
                deliver(callback, response, null);
            } else {
                FairConfiguration fresh = null;
                // Matching is by configuration id; a current fair without an id never matches, and
                // if several entries share the id the last one wins.
                for (FairConfiguration config : response.getUsedConfigurations(fairId)) {
                    if (config != null && current.getId() != null && current.getId().equals(config.getId())) {
                        fresh = config;
                    }
                }
                if (fresh != null) {
                    deliver(callback, configResponse(fairId, fresh), null);
                } else if (importMode == MODE_UPGRADE_DECLINED) {
                    deliver(callback, configResponse(fairId, current), null);
                } else {
                    // Only reached when the fair has left the list and the mode is neither 1 nor
                    // 2.
                    deliver(callback, null, new Error(Error.ACTION_LOAD, Error.FAIR_UPGRADE, "Configuration", null));
                }
            }
        });
    }

    /**
     * Imports the current fair's data: the first time (and in mode 1) every list in full, later
     * only the changes since the last import, whose time is the server's Date of that import.
     * Mode 3 only checks: it writes nothing and reports DATA_UPDATE_AVAILABLE if there are
     * changes. When the server can't be reached, an import with data already stored succeeds
     * with that data.
     */
    public void importData(final IDataSyncCallback<FairConfiguration> callback, final int importMode) {
        final FairConfiguration config = mApp.getFairConfiguration();
        final DatabaseManager db = mApp.getDatabaseManager();
        final String serverUrl = getServerUrl();
        // Without a fair or a database the error is posted at once, and no task is started.
        if (config == null || db == null) {
            deliver(callback, null, new Error(Error.ACTION_LOAD, Error.NO_CONFIG, "Configuration", null));
            return;
        }
        mExecutor.execute(() -> {
            Exhibition last = db.getExhibition();
            boolean hasData = last != null && last.getLastImport() > 0;
            // With a stored import time T, the lists are asked for changes since T; mode 1 or a
            // first import uses 0, which fetches every list in full.
            long since = hasData && importMode != MODE_UPGRADE_ACCEPTED ? last.getLastImport() : 0;
            boolean check = importMode == MODE_CHECK_FOR_UPDATES;
            // With 11 entities, a check has 11 steps; an import has 11 + 2 files + 1 = 14, so
            // after the first list progress is 1/14 and after the last file 13/14.
            int steps = ENTITIES.length + (check ? 0 : FILES.length + 1);

            LiveDataResponse[] lists = new LiveDataResponse[ENTITIES.length];
            JsonElement[] files = new JsonElement[FILES.length];
            JsonElement exhibition = null;
            long timestamp = 0;
            // Holds the name of the request in flight, so the log and the NO_DATA error name the
            // list that failed.
            String entity = null;
            try {
                for (int i = 0; i < ENTITIES.length; i++) {
                    entity = ENTITIES[i];
                    try (Response r = execute(RequestFactory.createListRequest(serverUrl, config, entity, since))) {
                        lists[i] = LiveDataResponse.fromResponse(r);
                        // A response that can't be read as a list aborts the whole import through
                        // the catch below.
                        if (lists[i] == null) {
                            throw new IOException(r.code() + " " + r.message());
                        }
                    }
                    // The earliest server time of the import, so that no later change is missed
                    timestamp = (i == 0) ? lists[i].getTimestamp() : Math.min(timestamp, lists[i].getTimestamp());
                    // Progress is posted after each list, never before the first request.
                    deliverProgress(callback, (i + 1f) / steps);
                }
                if (check) {
                    // Every list is non-null here, since a null one throws above. One insert or
                    // delete in any list is enough to report an update, and a check never writes
                    // anything.
                    for (LiveDataResponse list : lists) {
                        if (!isEmpty(list.getInsertList()) || !isEmpty(list.getDeleteList())) {
                            deliver(callback, null, new Error(Error.ACTION_LOAD, Error.DATA_UPDATE_AVAILABLE, null, null));
                            return;
                        }
                    }
                    deliver(callback, config, null);
                    return;
                }
                for (int i = 0; i < FILES.length; i++) {
                    entity = FILES[i];
                    // Passing 0 always fetches these files in full, whatever the mode.
                    files[i] = fetchJson(RequestFactory.createListRequest(serverUrl, config, entity, 0));
                    deliverProgress(callback, (ENTITIES.length + i + 1f) / steps);
                }
                entity = "exhibition";
                // Fetched last; its progress step is only filled by the final 1f.
                exhibition = fetchJson(RequestFactory.createListRequest(serverUrl, config, entity, 0));
            } catch (IOException e) {
                Log.w(TAG, "Import failed at " + entity, e);
                // A failed check reports the network error. A normal import with stored data falls
                // back to that data. Mode 1 or a first import fails with NO_DATA, naming the list.
                if (check) {
                    deliver(callback, null, networkError(e));
                } else if (hasData && importMode != MODE_UPGRADE_ACCEPTED) {
                    deliver(callback, config, null);
                } else {
                    deliver(callback, null, new Error(Error.ACTION_LOAD, Error.NO_DATA, entity, e.getMessage()));
                }
                return;
            }

            if (exhibition != null && exhibition.isJsonArray()) {
                // A list answer is reduced to its first entry; an empty array gives null, so no
                // exhibition is stored and the stored import time stays as it was.
                exhibition = exhibition.getAsJsonArray().size() > 0 ? exhibition.getAsJsonArray().get(0) : null;
            }
            Exhibition newExhibition = exhibition != null ? GsonUtils.getInstance().fromJson(exhibition.toString(), Exhibition.class) : null;

            // The compound &= on booleans evaluates the right side every time, so every list is
            // written even after one fails; one false then rolls back all of them.
            boolean written = true;
            db.beginTransaction();
            try {
                for (int i = 0; i < ENTITIES.length; i++) {
                    written &= update(db, ENTITIES[i], lists[i]);
                }
                if (newExhibition != null) {
                    // The earliest list timestamp becomes the next import's since value, so a
                    // change made during this import is fetched again rather than lost.
                    newExhibition.setLastImport(timestamp);
                    written &= db.insertExhibition(newExhibition);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Import could not be stored", e);
                written = false;
            }
            if (!written) {
                db.rollbackTransaction();
                deliver(callback, null, new Error(Error.ACTION_STORE, Error.DB_ERROR, "Database", null));
                return;
            }
            // Only committed data reaches the flag and file writes below.
            db.commitTransaction();
            // The dashboard shows the job offers tile only while this flag is set
            mApp.getSettingsManager().storeBooleanValue("has_job_offers" + config.getId() + mApp.getString(R.string.lang),
                    !db.selectExhibitorDownloads("jobOffer").isEmpty());
            // The files are written after the commit, and storeObject only logs its failures, so a
            // file that can't be written doesn't fail the import.
            for (int i = 0; i < FILES.length; i++) {
                storeObject(mApp, files[i], FILES[i] + ".json", config);
            }
            // Progress ends at 1 before the success callback, both posted in this order to the
            // main thread.
            deliverProgress(callback, 1f);
            deliver(callback, config, null);
        });
    }

    /**
     * Sends the watch list's pending inserts and deletes with the stored account and takes the
     * server's lists as the new watch list. The answer's account id goes to the callback, which
     * may be null. A 403 (wrong account) logs the user out.
     */
    public void synchronizeWatchList(final IDataSyncCallback<String> callback) {
        final SettingsManager settings = mApp.getSettingsManager();
        final FavoriteManager favorites = mApp.getFavoriteManager();
        final FairConfiguration config = mApp.getFairConfiguration();
        // A null callback is allowed, and then the missing setup goes unreported.
        if (settings == null || favorites == null || config == null) {
            deliver(callback, null, new Error(Error.ACTION_REQUEST, Error.NO_CONFIG, "WatchList", null));
            return;
        }
        // The body is built on the calling thread from the watch lists as they are at this moment.
        WatchListRequest body = new WatchListRequest(mApp.getDataModelManager().getEventsExhibitionKey());
        body.setName(settings.getStringValue("myacount_user"));
        body.setPassword(settings.getStringValue("myacount_pwd"));
        // Only items flagged as deleted or inserted are sent; an item with both flags is sent as a
        // delete.
        addChanges(body, favorites.getWatchList("Exhibitor"), "Exhibitor");
        addChanges(body, favorites.getWatchList("Event"), "Event");
        final Request request = RequestFactory.createWatchListRequest(getServerUrl(), config, body);

        mExecutor.execute(() -> {
            try (Response r = execute(request)) {
                // A 403 clears the stored login state before the error is posted.
                if (r.code() == 403) {
                    settings.storeBooleanValue("myacount_loggedin", false);
                    settings.storeStringValue("myacount_account_id", null);
                    deliver(callback, null, new Error(Error.ACTION_RESPONSE, 403, "WatchList",
                            mApp.getString(R.string.myaccount_login_failed), 403));
                    return;
                }
                final WatchListResponse response = r.isSuccessful()
                        ? GsonUtils.getInstance().fromJson(r.body().charStream(), WatchListResponse.class) : null;
                // A non-2xx status other than 403, or an empty parse, gives a server error with
                // the status code.
                if (response == null) {
                    deliver(callback, null, new Error(Error.ACTION_RESPONSE, mApp.getString(R.string.response_server_error), r.code()));
                    return;
                }
                // The lists are replaced and stored on the main thread, queued before onSuccess,
                // so the callback already sees the new watch list.
                mMainHandler.post(() -> {
                    favorites.getWatchList("Exhibitor").syncronizeByKeys(response.getExhibitorKeyList(), "Exhibitor");
                    favorites.getWatchList("Event").syncronizeByKeys(response.getEventKeyList(), "Event");
                    favorites.storeWatchList();
                    if (callback != null) {
                        callback.onSuccess(response.getAccountId());
                    }
                });
            } catch (IOException e) {
                // Covers a failed connection as well as a body that can't be read.
                deliver(callback, null, networkError(e));
            }
        });
    }

    /**
     * One page of the online search, from the filter's start position. The returned call can be
     * cancelled; a cancelled search calls back no more.
     */
    public Call searchExhibitor(ExhibitorFilter filter, IDataSyncCallback<ExhibitorSearchResult> callback) {
        FairConfiguration config = mApp.getFairConfiguration();
        if (config == null) {
            // With no fair, nothing is sent, and the callback is never called.
            return null;
        }
        return load(RequestFactory.createSearchRequest(getServerUrl(), config, filter), ExhibitorSearchResult.class, callback);
    }

    public void loadTopBoxExhibitor(ExhibitorFilter filter, IDataSyncCallback<ExhibitorSearchResult> callback) {
        FairConfiguration config = mApp.getFairConfiguration();
        // With no fair, nothing happens, and the callback is never called.
        if (config != null) {
            load(RequestFactory.createTopBoxRequest(getServerUrl(), config, filter), ExhibitorSearchResult.class, callback);
        }
    }

    public void loadTicketContact(String ticketId, TicketContactRequest request, IDataSyncCallback<TicketContact> callback) {
        FairConfiguration config = mApp.getFairConfiguration();
        // Same rule as the top box: no fair means no request and no callback.
        if (config != null) {
            load(RequestFactory.createTicketContactRequest(getServerUrl(), config, ticketId, request), TicketContact.class, callback);
        }
    }

    /**
     * Writes the object as JSON to the named file of the fair.
     */
    public static void storeObject(MesseFrankfurtApp app, Object object, String fileName, FairConfiguration configuration) {
        File file = getFairFile(app, fileName, configuration);
        // Overwrites any earlier file; a write failure is only logged.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(GsonUtils.getInstance().toJson(object));
        } catch (IOException e) {
            Log.w(TAG, "Could not store " + file, e);
        }
    }

    /**
     * Reads the named file of the fair, or returns null if it is missing or unreadable.
     */
    public static <T> T restoreObject(MesseFrankfurtApp app, String fileName, Class<T> type, FairConfiguration configuration) {
        File file = getFairFile(app, fileName, configuration);
        // A missing file gives null without any attempt to read it.
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                return GsonUtils.getInstance().fromJson(reader, type);
            } catch (IOException e) {
                Log.w(TAG, "Could not restore " + file, e);
            }
        }
        return null;
    }

    /**
     * The fair's files live in a folder named after its configuration id.
     */
    private static File getFairFile(MesseFrankfurtApp app, String fileName, FairConfiguration configuration) {
        // A configuration with id 42 maps to the folder "fair_42"; with no configuration the
        // folder is "fair".
        String folder = configuration != null ? "fair_" + configuration.getId() : "fair";
        return new File(FileUtils.getDir(app, folder), fileName);
    }

    private String getServerUrl() {
        return mApp.getSettingsManager().getServerUrl();
    }

    private Response execute(Request request) throws IOException {
        // Blocks until the answer arrives, so it is only called from executor tasks.
        return mApp.getOkHttpClient().newCall(request).execute();
    }

    /**
     * Runs the request in the background and reads its JSON answer as type.
     */
    private <T> Call load(Request request, final Class<T> type, final IDataSyncCallback<T> callback) {
        // The call is created before the task runs, so the caller can cancel it at once through
        // the returned object.
        final Call call = mApp.getOkHttpClient().newCall(request);
        mExecutor.execute(() -> {
            T result = null;
            Error error;
            try (Response r = call.execute()) {
                if (r.isSuccessful()) {
                    result = GsonUtils.getInstance().fromJson(r.body().charStream(), type);
                }
                // A 2xx answer that parses to null is reported as a server error with its status
                // code.
                error = result == null
                        ? new Error(Error.ACTION_RESPONSE, mApp.getString(R.string.response_server_error), r.code()) : null;
            } catch (IOException e) {
                error = networkError(e);
            }
            // Canceling makes execute throw, or the answer arrive late; either way the check drops
            // the callback.
            if (!call.isCanceled()) {
                deliver(callback, result, error);
            }
        });
        return call;
    }

    private JsonElement fetchJson(Request request) throws IOException {
        try (Response r = execute(request)) {
            // Turns a failed status into the IOException that importData's catch handles.
            if (!r.isSuccessful()) {
                throw new IOException(r.code() + " " + r.message());
            }
            return GsonUtils.getInstance().fromJson(r.body().charStream(), JsonElement.class);
        }
    }

    private Error networkError(IOException e) {
        // A timeout carries SERVER_TIMEOUT as its status and every other failure carries 0, both
        // with the same server-error text.
        int status = e instanceof SocketTimeoutException ? Error.SERVER_TIMEOUT : 0;
        return new Error(Error.ACTION_REQUEST, mApp.getString(R.string.response_server_error), status);
    }

    private static boolean update(DatabaseManager db, String entity, LiveDataResponse data) {
        // The names must match ENTITIES exactly; an unknown name returns false, which rolls back
        // the whole import.
        switch (entity) {
            case "exhibitors":
                return db.updateExhibitors(data, null);
            case "products":
                return db.updateProducts(data);
            case "categories":
                return db.updateCategories(data);
            case "booths":
                return db.updateBooths(data);
            case "outlets":
                return db.updateOutlets(data);
            case "events":
                return db.updateEvents(data);
            case "news":
                return db.updateNews(data);
            case "sessions":
                return db.updateSessions(data);
            case "sessionContacts":
                return db.updateSessionContacts(data);
            case "specials":
                return db.updateSpecials(data);
            case "beacons":
                return db.updateBeacons(data);
        }
        return false;
    }

    private static void addChanges(WatchListRequest request, List<WatchListItem> watchList, String type) {
        if (watchList != null) {
            for (WatchListItem item : watchList) {
                if (item.isDeleted()) {
                    request.addKey(item.getId(), type, WatchListRequest.ACTION_DELETE);
                } else if (item.isInserted()) {
                    request.addKey(item.getId(), type, WatchListRequest.ACTION_INSERT);
                }
            }
        }
    }

    private static boolean isEmpty(ElementList list) {
        // A missing list counts as empty, so it never reports an update.
        return list == null || list.isEmpty();
    }

    private static ConfigResponse configResponse(String fairId, FairConfiguration config) {
        ConfigResponse response = new ConfigResponse();
        // Wraps the single configuration under the fair id, in the same shape as the server's
        // list.
        response.put(fairId, Collections.singletonList(config));
        return response;
    }

    /**
     * With no callback nothing is posted; otherwise a non-null error always wins over data.
     */
    private <T> void deliver(final IDataSyncCallback<T> callback, final T data, final Error error) {
        if (callback != null) {
            mMainHandler.post(() -> {
                if (error == null) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(error);
                }
            });
        }
    }

    private void deliverProgress(final IDataSyncCallback<?> callback, final float progress) {
        if (callback != null) {
            // Each progress value is posted separately, in the order the steps finish.
            mMainHandler.post(() -> callback.onProgress(progress));
        }
    }
}
