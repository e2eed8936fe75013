/*
 * Loads a fair's trends on a background thread, caches the JSON and every file it names in a
 * per-fair directory, and reports progress and the result on the main thread. loadTrends picks the
 * directory, records it in mDirectory for loadImageInto and openFile, and runs load, whose result
 * goes through onLoaded. load downloads the JSON to a side file and falls back to the cached copy
 * when that yields no trends; otherwise it replaces the cache and fetches the named files. A
 * single callback field is shared: each posted message reads it when it runs, so results reach
 * whichever callback is set at that moment.
 */
package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Trends from the fair's server: "fairs/&lt;apiFairId&gt;/trends.json" and the files it names in
 * "fairs/&lt;apiFairId&gt;/Trends/". All are cached as files, so the last trends loaded stay
 * available offline.
 */
public class RemoteTrendLoader extends TrendLoader {

    private static final String TAG = RemoteTrendLoader.class.getSimpleName();
    private static final String TRENDS_JSON = "trends.json";

    public interface TrendsCallback {
        /**
         * @param trends null when neither the server nor the cache had any
         */
        void onTrendsLoaded(Trends trends);

        /**
         * @param value from 0 to 1
         */
        void onProgress(float value);
    }

    /**
     * One instance per process; it stays null while no context with a MesseFrankfurtApp
     * application has been passed.
     */
    private static RemoteTrendLoader sInstance;

    private final MesseFrankfurtApp mApp;
    /**
     * Bound to the main looper, so every callback runs on the UI thread even though load runs on a
     * worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when each posted runnable runs, not when it is posted, so replacing or clearing it also
     * affects messages already queued.
     */
    private TrendsCallback mCallback;
    /**
     * Directory of the most recent loadTrends call with a fair id; loadImageInto and openFile
     * resolve file names against it.
     */
    private File mDirectory;

    private RemoteTrendLoader(MesseFrankfurtApp app) {
        mApp = app;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized RemoteTrendLoader getInstance(Context context) {
        // Callers get null when the context is null or its application is not a MesseFrankfurtApp,
        // and must check for that.
        if (sInstance == null && context != null
                && context.getApplicationContext() instanceof MesseFrankfurtApp) {
            sInstance = new RemoteTrendLoader((MesseFrankfurtApp) context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Later results go to this callback; null drops them.
     */
    public void setCallback(TrendsCallback callback) {
        mCallback = callback;
    }

    /**
     * Loads in the background and answers on the main thread.
     */
    public void loadTrends(Context context, FairConfiguration configuration, TrendsCallback callback) {
        // Stored before the early return, so this caller also receives the null result.
        mCallback = callback;
        if (configuration == null || TextUtils.isEmpty(configuration.getApiFairId())) {
            // Still answered through the handler, so the callback always arrives asynchronously on
            // the main thread.
            onLoaded(null);
            return;
        }
        final String apiFairId = configuration.getApiFairId();
        final File directory = FileUtils.getDir(mApp, "remote_trends/" + apiFairId);
        mDirectory = directory;
        // Network and file work stay off the main thread; onLoaded posts the outcome back.
        new Thread(() -> onLoaded(load(apiFairId, directory))).start();
    }

    private Trends load(String apiFairId, File directory) {
        // The server URL ends with '/', so a fair id "42" gives a base like "<server>/fairs/42/".
        String baseUrl = mApp.getSettingsManager().getServerUrl() + "fairs/" + apiFairId + "/";
        File jsonFile = new File(directory, TRENDS_JSON);
        // Read before downloading so the new JSON can be compared with the previous version below.
        String cachedJson = readFile(jsonFile);
        // Downloading to a side file keeps the cached JSON intact when the request fails or stops
        // halfway.
        File newJsonFile = new File(directory, TRENDS_JSON + ".new");
        String json = download(baseUrl + TRENDS_JSON, newJsonFile) ? readFile(newJsonFile) : null;
        Trends trends = json != null ? GsonUtils.getInstance().fromJson(json, Trends.class) : null;
        // No trends means the download failed or parsing gave null; the cached trends are returned
        // then, or null if nothing was ever cached, and no files are fetched.
        if (trends == null) {
            newJsonFile.delete();
            return cachedJson != null ? GsonUtils.getInstance().fromJson(cachedJson, Trends.class) : null;
        }
        // The new JSON becomes the cache only after it parsed into trends.
        newJsonFile.renameTo(jsonFile);

        // changed trends may reuse file names, so then every file is fetched again
        boolean changed = !json.equals(cachedJson);
        // Names from the whole category tree, in order of first appearance, without duplicates.
        List<String> files = new ArrayList<>();
        collectFiles(trends.getCategories(), files);
        for (int i = 0; i < files.size(); i++) {
            File file = new File(directory, files.get(i));
            // With unchanged JSON only missing files are fetched; a failed download is not retried
            // here and the trends are still returned.
            if (changed || !file.exists()) {
                download(baseUrl + "Trends/" + files.get(i), file);
            }
            // Progress is (i + 1) / n, e.g. with 4 files 0.25, 0.5, 0.75, 1.0; with no files
            // nothing is posted here and onLoaded supplies 1.
            onProgress((float) (i + 1) / files.size());
        }
        return trends;
    }

    /**
     * Depth-first recursion; a null category list or image list ends that branch.
     */
    private static void collectFiles(List<Trends.Category> categories, List<String> files) {
        if (categories == null) {
            return;
        }
        for (Trends.Category category : categories) {
            addFile(category.getTitleImage(), files);
            addFile(category.getDocument(), files);
            if (category.getImages() != null) {
                for (Trends.Image image : category.getImages()) {
                    addFile(image.getFile(), files);
                }
            }
            collectFiles(category.getSubcategories(), files);
        }
    }

    private static void addFile(String name, List<String> files) {
        // Null or empty names are skipped; contains is a linear scan of the list.
        if (!TextUtils.isEmpty(name) && !files.contains(name)) {
            files.add(name);
        }
    }

    /**
     * Writes the answer to the file; false, and no file, when the request fails.
     */
    private boolean download(String url, File file) {
        Call.Factory client = mApp.getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every return and exception path.
        try (Response response = client.newCall(request).execute()) {
            // On a non-success status the file is left as it was.
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            // Creates the directory chain first, since FileOutputStream cannot create missing
            // parent directories.
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Can't load " + url, e);
            file.delete();
            return false;
        }
    }

    private static String readFile(File file) {
        // Missing files and directories give null, as do read errors.
        if (!file.isFile()) {
            return null;
        }
        try {
            return FileUtils.getStringFromStream(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private void onProgress(final float value) {
        mHandler.post(() -> {
            if (mCallback != null) {
                mCallback.onProgress(value);
            }
        });
    }

    private void onLoaded(final Trends trends) {
        mHandler.post(() -> {
            if (mCallback != null) {
                // Progress is set to 1 before the result, so a progress display completes even on
                // the early return or an empty file list.
                mCallback.onProgress(1f);
                mCallback.onTrendsLoaded(trends);
            }
        });
    }

    @Override
    public void loadImageInto(Context context, String file, ImageView imageView) {
        // Glide loads the image asynchronously into the view.
        Glide.with(context).load(new File(mDirectory, file)).into(imageView);
    }

    @Override
    public void openFile(Context context, String document) {
        File file = new File(mDirectory, document);
        // Names whose download failed have no file and are ignored without notice.
        if (file.isFile()) {
            viewFile(context, file);
        }
    }
}
