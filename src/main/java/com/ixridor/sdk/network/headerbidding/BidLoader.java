/*
 * Builds a bid request from placement settings, app and device data, advertising ID, last known
 * location and GDPR settings, sends it as a network task and reports one success or failure to the
 * listener. The first requestBids call only starts the advertising ID lookup; its callback records
 * the result and calls requestBids again, which then builds and sends the request. A scheduled
 * timeout races the network success and error callbacks. All three settle the race through
 * requestFinished under the object's lock, so whichever finishes first is the only one reported.
 * getRequestProperties has to run before getUrlProperties, because it creates the
 * ContractProperties that the URL properties come from.
 */
package com.ixridor.sdk.network.headerbidding;

import android.content.Context;
import android.os.Build;

import com.ixridor.sdk.network.NetworkSettings;
import com.ixridor.sdk.network.builders.RequestPropertyBuilder2;
import com.ixridor.sdk.network.controllers.LocationController;
import com.ixridor.sdk.network.entities.AdServingEntity;
import com.ixridor.sdk.network.entities.AdformEnum;
import com.ixridor.sdk.network.entities.BidResponse;
import com.ixridor.sdk.network.entities.Dimen;
import com.ixridor.sdk.network.helpers.ContractProperties;
import com.ixridor.sdk.network.mraid.properties.CombinedMraidProperty;
import com.ixridor.sdk.network.mraid.properties.MraidDeviceIdProperty;
import com.ixridor.sdk.network.mraid.properties.RTBAdvertisingProperty;
import com.ixridor.sdk.network.mraid.properties.RTBCarrierProperty;
import com.ixridor.sdk.network.mraid.properties.RTBConnectionType;
import com.ixridor.sdk.network.mraid.properties.RTBDeviceType;
import com.ixridor.sdk.network.mraid.properties.RTBGeoProperty;
import com.ixridor.sdk.network.network.ErrorListener;
import com.ixridor.sdk.network.network.NetworkError;
import com.ixridor.sdk.network.network.NetworkResponse;
import com.ixridor.sdk.network.network.NetworkTask;
import com.ixridor.sdk.network.network.SuccessListener;
import com.ixridor.sdk.network.services.AdvertisingIdTask;
import com.ixridor.sdk.network.tasks.ContractNetworkTask;
import com.ixridor.sdk.network.utils.CoreUtils;
import com.ixridor.sdk.network.utils.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Loads bids with context targeting data and indicates result to a listener.
 */
public final class BidLoader {

    /**
     * Message passed to onFail when the timeout fires before any response.
     */
    private static final String TIMEOUT_ERROR = "timeout";
    private final BidRequest mBidRequest;
    private Context context;

    private ContractNetworkTask contractTask;

    private ContractProperties mContractProperties;

    private AdvertisingIdTask advertisingIdTask;

    private BidLoadListener listener;

    /**
     * Set by the AdvertisingIdTask callback; once the flag is true, later requestBids calls skip
     * the lookup and reuse this value.
     */
    private MraidDeviceIdProperty advertiserId;
    private boolean advertisedIdTaskFinished = false;

    /**
     * Single-thread scheduler that holds the pending timeout for the current request.
     */
    private ScheduledExecutorService worker;
    /**
     * Seconds since the epoch, passed to BidResponse together with the response time.
     */
    private long requestTimestamp;
    /**
     * Read and written only under the object's lock, by finishRequest, timeoutTask and
     * requestBids.
     */
    private boolean requestFinished;

    /**
     * Constructs bid loader object with provided parameters
     */
    public BidLoader(Context context, BidRequest mBidRequest) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (mBidRequest == null) {
            throw new IllegalArgumentException("adRequest can not be null");
        }
        this.context = context;
        this.mBidRequest = mBidRequest;
        // The fields are assigned before this check, but a VIDEO placement still fails
        // construction.
        if (mBidRequest.placementType == AdformEnum.PlacementType.VIDEO) {
            throw new IllegalStateException("Video type is not supported");
        }
    }

    /**
     * Sends request for bids
     */
    public void requestBids() {
        // Only logs a warning; execution continues and may start another task.
        if (contractTask != null || advertisingIdTask != null) {
            Log.w("Bid request is already active");
        }

        // Returns early; the lookup's onFinish sets the flag and re-enters this method, which then
        // goes on to send.
        if (!advertisedIdTaskFinished) {
            loadAdvertiserId();
            return;
        }

        requestTimestamp = getCurrentTimestamp();

        String urlProperties;
        String jsonEntity;
        boolean customDataSet;

        try {
            // getRequestProperties is called twice and builds a fresh ContractProperties each
            // time; its second call must come before getUrlProperties, which reads
            // mContractProperties.
            customDataSet = getRequestProperties().hasCustomData();
            jsonEntity = getRequestProperties().build();
            urlProperties = getUrlProperties().build();
        } catch (IllegalArgumentException ex) {
            reportFail("Error getting request parameters. " + ex.getMessage());
            return;
        } catch (NullPointerException e) {
            // Catching NullPointerException here covers getUrlProperties when mContractProperties
            // was never set, and null values met while building the properties.
            reportFail("Error getting request parameters. ");
            return;
        }

        contractTask = getContractTask(jsonEntity, urlProperties, customDataSet);
        synchronized (this) {
            // Reset before execute so that finishRequest and the timeout treat this request as
            // still open.
            requestFinished = false;
        }
        contractTask.execute();

        startTimeout();
    }

    private void startTimeout() {
        // A timeout of zero or less schedules nothing, so only the network callbacks can end the
        // request.
        int timeout = mBidRequest.coreParameterController.getRequestTimeOut();
        if (worker != null && !worker.isShutdown()) {
            worker.shutdown();
        }
        // With a timeout of 3000, timeoutTask runs after 3 s unless finishRequest has already
        // called shutdownNow on this worker.
        if (timeout > 0) {
            worker = Executors.newSingleThreadScheduledExecutor();
            worker.schedule(timeoutTask, timeout, TimeUnit.MILLISECONDS);
        }
    }


    private void loadAdvertiserId() {

        // A lookup that is still running is not duplicated; its callback will call requestBids
        // anyway.
        if (advertisingIdTask != null && advertisingIdTask.isRunning()) {
            return;
        }

        advertisingIdTask = new AdvertisingIdTask(context, new AdvertisingIdTask.Listener() {
            @Override
            public void onFinish(MraidDeviceIdProperty adId) {
                // The reference is cleared and the flag set before re-entering requestBids, so the
                // early-return check there passes and the request goes out.
                advertisingIdTask = null;
                advertisedIdTaskFinished = true;
                advertiserId = adId;

                requestBids();
            }
        });
        advertisingIdTask.execute();
    }

    /**
     * BidLoadListener to be notified about response
     */
    public void setListener(BidLoadListener listener) {
        this.listener = listener;
    }

    protected ContractNetworkTask getContractTask(String jsonEntity, String urlProperties, boolean customDataSet) {
        Log.debugWarning("Generated params: " + jsonEntity);
        ContractNetworkTask networkTask = new ContractNetworkTask(urlProperties);
        networkTask.setJsonEntity(jsonEntity);
        networkTask.setCustomDataSet(customDataSet);
        // Both listeners go through finishRequest, so a response that arrives after the timeout
        // has reported is dropped.
        networkTask.setSuccessListener(successListener);
        networkTask.setErrorListener(errorListener);
        return networkTask;
    }


    /**
     * This method builds default contract parameters that can be mixed with custom
     * parameters that can be provided in initial request and sent in same format
     * according to contract protocol specification.
     */
    public RequestPropertyBuilder2 getRequestProperties() throws IllegalArgumentException {
        // Overwrites mContractProperties on every call; getUrlProperties reads whatever the latest
        // call built.
        mContractProperties = new ContractProperties(context);
        mContractProperties.setMasterTagId(mBidRequest.coreParameterController.getMasterTagId());
        mContractProperties.setPlacementType(mBidRequest.placementType);
        mContractProperties.setAdSize(mBidRequest.coreParameterController.getAdSize());
        mContractProperties.setSupportedAdSizes(mBidRequest.coreParameterController.getAdSupportedSizes());
        mContractProperties.setEnableAdditionalDimensions(mBidRequest.coreParameterController.isEnableAdditionalDimensions());

        Dimen dimen = CoreUtils.pullFullScreenSize(context);
        String packageName = CoreUtils.getPackageName(context);
        // The geo entry uses LocationController's last fix, which is null unless location updates
        // are running; getInstance creates the controller if it does not exist yet.
        RequestPropertyBuilder2 builder = mContractProperties.getRequestPropertyBuilder(context)
                .addProperty(advertiserId)
                .addProperty(CombinedMraidProperty.create("app", true, RequestPropertyBuilder2.init()
                        .setUseQuotesOnKey(true)
                        .addProperty("name", CoreUtils.getApplicationName(context))
                        .addProperty("bundle", packageName)
                        .addProperty("domain", CoreUtils.getDomain(packageName))
                        .addProperty("ver", CoreUtils.getAppVersionName(context))
                        .getProperties()
                ))
                .addProperty(CombinedMraidProperty.create("device", true, RequestPropertyBuilder2.init()
                        .setUseQuotesOnKey(true)
                        .addProperty(RTBCarrierProperty.createWithContext(context))
                        .addProperty(RTBConnectionType.createWithContext(context))
                        .addProperty(RTBDeviceType.createWithContext(context))
                        .addProperty(RTBGeoProperty.createWithLocation(LocationController.getInstance(context).getLastLocation()))
                        .addProperty("h", dimen.height)
                        .addProperty("w", dimen.width)
                        .addProperty(RTBAdvertisingProperty.createWithAdvertisingId(advertiserId))
                        .addProperty("language", context.getResources().getConfiguration().locale.toString().replaceAll("_", "-"))
                        .addProperty("lmt", MraidDeviceIdProperty.deviceLimitCheck(advertiserId))
                        .addProperty("make", Build.MANUFACTURER)
                        .addProperty("model", Build.MODEL)
                        .addProperty("os", "Android")
                        .addProperty("osv", Build.VERSION.RELEASE)
                        .addProperty("pxratio", context.getResources().getDisplayMetrics().density)
                        .addProperty("ua", ContractProperties.getUserAgent(context))
                        .addProperty("didsha1", CoreUtils.stringToSha1(CoreUtils.getDeviceImei(context)))
                        .addProperty("didmd5", CoreUtils.stringToMd5(CoreUtils.getDeviceImei(context)))
                        .addProperty("dpidsha1", CoreUtils.stringToSha1(CoreUtils.getDeviceAndroidId(context)))
                        .addProperty("dpidmd5", CoreUtils.stringToMd5(CoreUtils.getDeviceAndroidId(context)))
                        .addProperty("macsha1", CoreUtils.stringToSha1(CoreUtils.getMacAddress(context)))
                        .addProperty("macmd5", CoreUtils.stringToMd5(CoreUtils.getMacAddress(context)))
                        .getProperties()
                ));

        addGpdr(builder);
        return builder;
    }

    private void addGpdr(RequestPropertyBuilder2 request) {
        // -1 means unknown, and the gdpr key is then left out of the request.
        int gdpr = -1;
        String gdprConsentString;

        // When the context reports a CMP, both values come from preferences; otherwise
        // NetworkSettings supplies them, with Boolean true giving 1, false giving 0 and null
        // leaving gdpr at -1.
        if (CoreUtils.getCMPPresent(context)) {
            gdpr = CoreUtils.getGdprFromPreferences(context);
            gdprConsentString = CoreUtils.getGdprConsentStringFromPreferences(context);
        } else {
            if (NetworkSettings.getGdpr()!=null)
                gdpr = NetworkSettings.getGdpr() ? 1 : 0;

            gdprConsentString = NetworkSettings.getGdprConsent();
        }

        if (gdpr >= 0) {
            request.addProperty("gdpr", gdpr); // 1 = in gdpr region, 0 = not in gdpr region
        }
        // A null consent string leaves the key out rather than sending an empty value.
        if (gdprConsentString != null)
            request.addProperty("gdpr_consent", gdprConsentString); // Vendor consent string passed to SDK from vendor app

    }

    /**
     * Depends on getRequestProperties having set mContractProperties first.
     */
    public RequestPropertyBuilder2 getUrlProperties() throws IllegalArgumentException {
        return mContractProperties.getUrlProperties();
    }


    /**
     * Fires only if a contract task exists and no response has ended the request. It cancels
     * the task and reports "timeout" to the listener.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            boolean report;
            // The decision is made under the lock: it reports only if a task exists and no
            // callback finished first, and it sets requestFinished so that later success or error
            // callbacks return early.
            synchronized (BidLoader.this) {
                if (worker != null) {
                    worker.shutdown();
                }
                report = contractTask != null && !requestFinished;
                requestFinished = true;
            }
            if (report) {
                // Cancellation and the listener call run outside the lock.
                contractTask.cancel(true);
                if (listener!=null) {
                    listener.onFail(TIMEOUT_ERROR);
                }
            }
        }
    };

    /**
     * Marks the request finished; shutdownNow stops the pending timeout so it cannot also report
     * a failure after success. False if the request had already finished.
     */
    private synchronized boolean finishRequest() {
        if (requestFinished) {
            return false;
        }
        requestFinished = true;
        if (worker!=null && !worker.isShutdown()) {
            // shutdownNow cancels the scheduled timeoutTask; if the timeout is already running,
            // requestFinished being true makes it skip reporting.
            worker.shutdownNow();
        }
        return true;
    }

    private SuccessListener successListener = new SuccessListener() {
        @Override
        public void onSuccess(NetworkTask task, NetworkResponse response) {
            if (!finishRequest()) {
                return;
            }

            if (listener!=null) {
                // The entity is cast to AdServingEntity; the timestamps are in seconds, from when
                // the request was sent and when the response arrived.
                BidResponse bidResponse = new BidResponse((AdServingEntity)response.getEntity(), requestTimestamp,  getCurrentTimestamp());
                listener.onSuccess(bidResponse);
            }
        }
    };

    private ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onError(NetworkTask task, NetworkError error) {
            if (!finishRequest()) {
                return;
            }

            if (listener!=null) {
                // The network error's message is passed straight to onFail.
                listener.onFail(error.getMessage());
            }
        }
    };

    /**
     * Used for failures before sending, so no task or timeout exists and requestFinished is left
     * unchanged.
     */
    private void reportFail(String message) {
        if (listener!=null) {
            listener.onFail(message);
        }
        Log.e(message);
    }

    public long getCurrentTimestamp() {
        // Integer division drops the milliseconds, for example 12,345 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }
}
