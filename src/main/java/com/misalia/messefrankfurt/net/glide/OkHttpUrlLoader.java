/*
 * Serves Glide URL loads through OkHttp, choosing the client per request. A request can name a
 * registered client in its "Cache-Name" header; an unknown or missing name falls back to the
 * client stored under "default". All factories share one loader instance, and each Factory.build
 * call stores that factory's client as the default and returns the shared loader.
 */
package com.misalia.messefrankfurt.net.glide;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {



    private static final String DEFAULT_CLIENT_KEY = "default";
    /**
     * The header that names which registered client a request should use.
     */
    public static final String CACHE_NAME_KEY = "Cache-Name";
    /**
     * Created on first getInstance call and shared by every factory and request afterwards.
     */
    private static OkHttpUrlLoader mInstance;
    private HashMap<String, Call.Factory> mClients;

    private OkHttpUrlLoader() {
        mClients = new HashMap<>();
    }

    public static OkHttpUrlLoader getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUrlLoader();
        }
        return mInstance;
    }

    /**
     * A second call with the same name overwrites the earlier client. Returns this so that calls
     * can be chained.
     */
    public OkHttpUrlLoader setClient(String name, Call.Factory client) {
        mClients.put(name, client);
        return this;
    }

    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        String clientName = model.getHeaders().get(CACHE_NAME_KEY);
        return new LoadData<>(model, new OkHttpStreamFetcher(getClient(clientName), model));
    }


    /**
     * For example, "Cache-Name: images" uses the "images" client if one is registered, and
     * otherwise uses "default". If no default has been set, the result is null.
     */
    private Call.Factory getClient(String clientName) {
        if (clientName != null && mClients.containsKey(clientName))
            return mClients.get(clientName);
        return mClients.get(DEFAULT_CLIENT_KEY);
    }


    @Override
    public boolean handles(GlideUrl model) {
        // Accepts every GlideUrl, since client selection happens per request in buildLoadData.
        return true;
    }


    /**
     * The default factory for {@link OkHttpUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * volatile together with the synchronized double check ensures that only one OkHttpClient
         * is built, even when several threads call this at once.
         */
        private static volatile Call.Factory internalClient;
        private Call.Factory client;

        /**
         * Constructor for a new Factory that runs requests using a static singleton client.
         */
        public Factory() {
            this(getInternalClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given client.
         *
         * @param client this is typically an instance of {@code OkHttpClient}.
         */
        public Factory(Call.Factory client) {
            this.client = client;
        }

        private static Call.Factory getInternalClient() {
            if (internalClient == null) {
                synchronized (Factory.class) {
                    if (internalClient == null) {
                        internalClient = new OkHttpClient();
                    }
                }
            }
            return internalClient;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Registers this factory's client as the shared default, so the most recently built
            // factory decides the fallback client for all requests.
            return getInstance().setClient(DEFAULT_CLIENT_KEY, client);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }
}
