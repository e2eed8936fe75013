package com.misalia.messefrankfurt.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.net.RequestFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads files over the app's OkHttp client, each to its destination, and tells the listeners
 * about progress, finish and failure on the main thread.
 */
public class DataDownloadManager {

    private static final String TAG = DataDownloadManager.class.getSimpleName();

    public interface DataDownloadListener {
        /**
         * The progress of one download in percent.
         */
        void onProgress(String id, int percent);

        /**
         * The progress of all downloads started since the last time all were done, in percent;
         * 100 once all are done.
         */
        void completeProgress(int percent);

        void onDownloadFinished(String id);

        void onDownloadFailed(String message);
    }

    private final MesseFrankfurtApp mApp;
    private final List<DataDownloadListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Percent by download id, used on the main thread only
    private final Map<String, Integer> mProgress = new LinkedHashMap<>();

    public DataDownloadManager(MesseFrankfurtApp app) {
        mApp = app;
    }

    public void addDownloadListener(DataDownloadListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeDownloadListener(DataDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Downloads url to the file of destination, which appears only once it is complete. The
     * listeners get id with the progress and the finish, and a message naming title on failure.
     * type tells what the download is for (e.g. "Download", "reserve_download", an audio guide);
     * all kinds are fetched alike.
     */
    public void downloadFile(Uri url, String title, Uri destination, final String id, String type, Context context) {
        final File file = new File(destination.getPath());
        final String failure = context.getString(R.string.download_failed, title);
        postProgress(id, 0);

        mApp.getOkHttpClient().newCall(RequestFactory.createFileRequest(url.toString())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Download failed: " + call.request().url(), e);
                postFinish(id, failure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File part = new File(file.getPath() + ".part");
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    long length = body.contentLength();
                    long read = 0;
                    int percent = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            read += count;
                            if (length > 0 && (int) (read * 100 / length) != percent) {
                                percent = (int) (read * 100 / length);
                                postProgress(id, percent);
                            }
                        }
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("Can't write " + file);
                    }
                    postFinish(id, null);
                } catch (IOException e) {
                    Log.w(TAG, "Download failed: " + call.request().url(), e);
                    part.delete();
                    postFinish(id, failure);
                }
            }
        });
    }

    private void postProgress(final String id, final int percent) {
        mMainHandler.post(() -> {
            mProgress.put(id, percent);
            int complete = getCompleteProgress();
            for (DataDownloadListener listener : mListeners) {
                listener.onProgress(id, percent);
                listener.completeProgress(complete);
            }
        });
    }

    /**
     * A null failure message means the download finished.
     */
    private void postFinish(final String id, final String failure) {
        mMainHandler.post(() -> {
            mProgress.put(id, 100);
            int complete = getCompleteProgress();
            for (DataDownloadListener listener : mListeners) {
                if (failure == null) {
                    listener.onDownloadFinished(id);
                } else {
                    listener.onDownloadFailed(failure);
                }
                listener.completeProgress(complete);
            }
        });
    }

    private int getCompleteProgress() {
        int sum = 0;
        for (int percent : mProgress.values()) {
            sum += percent;
        }
        int complete = sum / mProgress.size();
        if (complete >= 100) {
            mProgress.clear();
        }
        return complete;
    }
}
