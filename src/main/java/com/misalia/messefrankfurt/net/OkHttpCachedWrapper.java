/*
 * Builds an OkHttp client with a disk cache in the app's cache directory and two interceptors. The
 * application interceptor retries a request against the cache alone when the network call times
 * out or the host cannot be resolved. The network interceptor rewrites Cache-Control on network
 * responses so they stay fresh for a fixed number of seconds. The public constructor resolves the
 * cache folder, the private one creates the Cache and the client, and getOkHttpClient hands out
 * that single client.
 */
package com.misalia.messefrankfurt.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 *  Utility class for getting an OkHttp client that has had its
 *  caching behavior modified to add max-age and fallback if offline
 */
public class OkHttpCachedWrapper
{
    private static final String TAG = OkHttpCachedWrapper.class.getSimpleName();

    private Cache diskCache;

    private String cacheName;
    /**
     * The fallback interceptor reads this at call time, so it must be assigned before the first
     * request runs; createOkHttpClient sets it.
     */
    private Call.Factory client;

    public OkHttpCachedWrapper(Context context, String pCacheName, int pCacheSize, int pMaxAge)
    {
        // Cache size is in bytes and max age in seconds; cacheName is set only after the delegate
        // constructor finishes.
        this(context, getCacheDirectory(context, pCacheName), pCacheSize, pMaxAge);
        cacheName = pCacheName;
    }

    private OkHttpCachedWrapper(Context context, File cacheDirectory, int pCacheSize, int pMaxAge)
    {
        diskCache = new Cache(cacheDirectory, pCacheSize);
        client = createOkHttpClient(diskCache, pMaxAge);
    }

    public String getCacheName()
    {
        return cacheName;
    }

    public Call.Factory getOkHttpClient()
    {
        return client;
    }

    private Call.Factory createOkHttpClient(Cache pCache, final int pMaxAge)
    {
        client =
                new OkHttpClient().newBuilder()
                    .cache(pCache)
                    //Fall back to the cache when the network is unreachable
                    .addInterceptor(
                            chain ->
                            {
                                Request request = chain.request();
                                Response response = null;
                                try
                                {
                                    response = chain.proceed(request);
                                }
                                catch (SocketTimeoutException | UnknownHostException ste)
                                {
                                    // Only timeouts and unknown hosts trigger the fallback; other
                                    // I/O errors propagate to the caller.
                                    Log.d(TAG, ste.getMessage());

                                    //No internet (and not only-if-cached)
                                    if ((client != null) && !request.cacheControl().onlyIfCached())
                                    {
                                        // request to cache
                                        Request cacheRequest =
                                                request.newBuilder()
                                                        .removeHeader("Cache-Control")
                                                        .cacheControl(CacheControl.FORCE_CACHE)
                                                        .build();
                                        // The retry runs through this same client and interceptor.
                                        // FORCE_CACHE makes it only-if-cached, which the check
                                        // above excludes from another retry, and on a cache miss
                                        // OkHttp answers with a 504 response.
                                        response = client.newCall(cacheRequest).execute();
                                    }
                                }
                                Log.i(TAG, "Response: " + (response != null ? response.toString() : "null"));

                                return response;
                            }
                    )
                    //Set Cache-Control for Network requests
                    .addNetworkInterceptor(
                            chain ->
                            {
                                Request request = chain.request();
                                Response originalResponse = chain.proceed(request);

                                Log.d(TAG, "Network request " + request.url().encodedPath() + " response Status: " + originalResponse.code());
                                if (pMaxAge > 0)
                                {
                                    // Locale.US keeps the number in ASCII digits on devices with
                                    // another default locale.
                                    String maxAge = String.format(Locale.US, "max-age=%d", pMaxAge);
                                    return originalResponse.newBuilder()
                                            .removeHeader("Pragma")
                                            .header("Cache-Control", maxAge)
                                            .build();
                                }
                                return originalResponse;
                            }
                )
                    .build();
        return client;
    }

    /**
     * Prefers external cache storage and falls back to internal storage when external storage is
     * unavailable; a non-null name selects a subfolder, which is created if missing.
     */
    private static File getCacheDirectory(Context context, String pName)
    {
        File cacheDir = context.getExternalCacheDir();

        if (cacheDir == null)
        {
            cacheDir = context.getCacheDir();
        }
        if (pName != null)
        {
            cacheDir = new File(cacheDir, pName);
        }
        if ((pName != null) && !cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }
}
