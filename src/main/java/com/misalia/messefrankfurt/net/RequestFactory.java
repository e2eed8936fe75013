package com.misalia.messefrankfurt.net;

import android.text.TextUtils;

import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.TicketContactRequest;
import com.misalia.messefrankfurt.model.WatchListRequest;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the app's requests to the fair's server. pServerUrl is the server's base URL, ending with
 * '/'. A fair's data lives under "fairs/<apiFairId>/": each entity list (full, or with "since" the
 * changes since that time in milliseconds), the online search, the top box, the watch list and the
 * ticket contacts.
 */
public class RequestFactory
{
    private static final String PARAM_SINCE = "since";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Request createConfigRequest(String pServerUrl)
    {
        return new Request.Builder().url(pServerUrl + "config").build();
    }

    /**
     * A pSince of 0 asks for the full list, a later time for the changes since then.
     */
    public static Request createListRequest(String pServerUrl, FairConfiguration pConfig, String pEntity, long pSince)
    {
        HttpUrl.Builder url = fairUrl(pServerUrl, pConfig).addPathSegment(pEntity);
        if (pSince > 0)
            url.addQueryParameter(PARAM_SINCE, String.valueOf(pSince));
        return new Request.Builder().url(url.build()).build();
    }

    /**
     * True for a request that asks for the changes since a time rather than the full list.
     */
    public static boolean isChangesRequest(Request pRequest)
    {
        return pRequest != null && pRequest.url().queryParameter(PARAM_SINCE) != null;
    }

    /**
     * One page of the online search: the filter's query and criteria, its sort order, the start
     * position and the page size.
     */
    public static Request createSearchRequest(String pServerUrl, FairConfiguration pConfig, ExhibitorFilter pFilter)
    {
        HttpUrl.Builder url = fairUrl(pServerUrl, pConfig).addPathSegment("search");
        addParameter(url, "query", pFilter.getQuery());
        addParameter(url, "category", pFilter.getCategoryId());
        addParameter(url, "hall", pFilter.getLocation());
        addParameter(url, "country", pFilter.getCountryISO3());
        addParameter(url, "novelty", Objects.toString(pFilter.getNovelty(), null));
        addParameter(url, "pressRelease", Objects.toString(pFilter.getPressRelease(), null));
        addParameter(url, "sort", pFilter.getSortOrder(ExhibitorFilter.SEARCH_MODE_ONLINE));
        addParameter(url, "start", String.valueOf(pFilter.getStart()));
        addParameter(url, "size", String.valueOf(pFilter.getMaxResults()));
        return new Request.Builder().url(url.build()).build();
    }

    public static Request createTopBoxRequest(String pServerUrl, FairConfiguration pConfig, ExhibitorFilter pFilter)
    {
        HttpUrl.Builder url = fairUrl(pServerUrl, pConfig).addPathSegment("topbox");
        addParameter(url, "category", pFilter.getCategoryId());
        return new Request.Builder().url(url.build()).build();
    }

    public static Request createWatchListRequest(String pServerUrl, FairConfiguration pConfig, WatchListRequest pBody)
    {
        HttpUrl url = fairUrl(pServerUrl, pConfig).addPathSegment("watchlist").build();
        return new Request.Builder().url(url).post(jsonBody(pBody)).build();
    }

    public static Request createTicketContactRequest(String pServerUrl, FairConfiguration pConfig, String pTicketId, TicketContactRequest pBody)
    {
        HttpUrl url = fairUrl(pServerUrl, pConfig).addPathSegment("tickets").addPathSegment(pTicketId).build();
        return new Request.Builder().url(url).post(jsonBody(pBody)).build();
    }

    /**
     * A download asks the server each time, so that a file changed there is not taken from the cache.
     */
    public static Request createFileRequest(String pUrl)
    {
        return new Request.Builder().url(pUrl).cacheControl(CacheControl.FORCE_NETWORK).build();
    }

    /**
     * A HEAD request that the server answers with 200 if the file changed after pModified (in
     * milliseconds, 0 for never), and with 304 otherwise.
     */
    public static Request createModifiedHeadRequest(String pUrl, long pModified)
    {
        Request.Builder builder = new Request.Builder().url(pUrl).head();
        if (pModified > 0)
        {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            builder.header("If-Modified-Since", format.format(new Date(pModified)));
        }
        return builder.build();
    }

    private static HttpUrl.Builder fairUrl(String pServerUrl, FairConfiguration pConfig)
    {
        return HttpUrl.get(pServerUrl).newBuilder().addPathSegment("fairs").addPathSegment(pConfig.getApiFairId());
    }

    private static void addParameter(HttpUrl.Builder pUrl, String pName, String pValue)
    {
        if (!TextUtils.isEmpty(pValue))
            pUrl.addQueryParameter(pName, pValue);
    }

    private static RequestBody jsonBody(Object pBody)
    {
        return RequestBody.create(JSON, GsonUtils.getInstance().toJson(pBody));
    }
}
