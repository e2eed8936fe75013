/*
 * Runs OkHttpCachedWrapper's client against a local HTTP server that counts requests, answers
 * "answer N" with a no-cache header and can be made slow. A positive max-age makes answers
 * cacheable in spite of that header, while a max-age of zero leaves the server's header in charge.
 * A stale cached answer is served when the network times out. Each wrapper gets its own name and a
 * 1 MiB size (1 << 20).
 */
package com.misalia.messefrankfurt.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OkHttpCachedWrapperTest
{
    private HttpServer server;
    /**
     * JUnit makes a new instance for each test method, so the count, and with it the "answer N"
     * numbering, starts again at 1 in every test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written on the test thread and read on the server's pool threads, hence volatile.
     */
    private volatile long delayMillis;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which get() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            int hit = hits.incrementAndGet();
            try
            {
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException ignored)
            {
            }
            byte[] body = ("answer " + hit).getBytes(StandardCharsets.UTF_8);
            // On its own, no-cache would make OkHttp go back to the server every time, so an
            // answer repeated from the cache shows that the wrapper replaced this header.
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool thread per exchange keeps one sleeping exchange from blocking the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String get(OkHttpCachedWrapper wrapper, String path) throws Exception
    {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // try-with-resources closes the response, which releases the connection once
        // body().string() has read the whole body.
        try (Response response = wrapper.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute())
        {
            return response.code() + " " + response.body().string();
        }
    }

    @Test
    public void maxAgeReplacesTheServersCacheHeadersUnlessZero() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        OkHttpCachedWrapper cached = new OkHttpCachedWrapper(context, "cached", 1 << 20, 300);
        assertEquals("200 answer 1", get(cached, "/a"));
        // The same body with a hit count of 1 shows that the second call was answered from the
        // cache within the 300-second max-age.
        assertEquals("200 answer 1", get(cached, "/a"));
        assertEquals(1, hits.get());

        OkHttpCachedWrapper serverHeaders = new OkHttpCachedWrapper(context, "server", 1 << 20, 0);
        assertEquals("200 answer 2", get(serverHeaders, "/b"));
        // With max-age 0, every call reaches the server, and the numbers go on from 2 because the
        // counter is shared by both wrappers in this test.
        assertEquals("200 answer 3", get(serverHeaders, "/b"));
    }

    @Test
    public void answersFromTheCacheWhenTheNetworkTimesOut() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // max-age 1: stale after a second, so the next call goes to the network, which times out.
        OkHttpCachedWrapper wrapper = new OkHttpCachedWrapper(context, "timeout", 1 << 20, 1);
        assertEquals("200 answer 1", get(wrapper, "/c"));
        Thread.sleep(2100);
        // The delay is set only after the answer is cached. The test expects 11 seconds to outlast
        // the client's timeout, so the stale cached entry is returned.
        delayMillis = 11000;
        assertEquals("200 answer 1", get(wrapper, "/c"));
        // Nothing cached for another path: OkHttp answers 504 from the cache.
        assertEquals(504, Integer.parseInt(get(wrapper, "/d").substring(0, 3)));
    }
}
