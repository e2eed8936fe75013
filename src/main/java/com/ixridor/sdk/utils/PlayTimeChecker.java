/*
 * Polls playback on a Handler every 350 ms and fires ad callbacks. Each tick reads position and
 * duration in milliseconds from the DataListener and truncates them to whole seconds. When less
 * than 5 seconds of content remain, it asks the RollPlayListener to preload a postroll. It then
 * checks the mid-roll schedule and calls playMidRoll when an offset resolves to the current
 * second. mLoadedTimes is shared by the postroll and mid-roll paths, so each second value triggers
 * at most one preload. startChecking creates the Handler on the calling thread, so it must run on
 * a thread with a Looper; stopChecking drops pending ticks.
 */
package com.ixridor.sdk.utils;

import android.os.Handler;

import com.ixridor.sdk.entities.CuePoint;
import com.ixridor.sdk.entities.MidRollType;
import com.ixridor.sdk.entities.vast.VASTMidRollSchedule;
import com.ixridor.sdk.entities.vast.VASTOffset;
import com.ixridor.sdk.network.utils.Log;
import com.ixridor.sdk.pub.VideoPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class PlayTimeChecker {

    private static final long LOAD_THRESHOLD = 5;
    public static final int DELAY_MS = 350;
    private Handler handler;
    DataListener dataListener;
    private RollPlayListener mRollPlayListener;

    private final Runnable checker = new Runnable() {

        @Override
        public void run() {
            if (dataListener != null) {
                long currentPosition = dataListener.getCurrentTimePosition();
                long duration = dataListener.getContentDuration();
                // A zero position or an unknown duration skips every check but still schedules the
                // next tick.
                if ((currentPosition > 0) && (duration > 0)) {
                    // Truncates toward zero: 12,900 ms becomes 12 s, so the same second is seen by
                    // two or three consecutive ticks.
                    long presentTime = TimeUnit.SECONDS.convert(currentPosition, TimeUnit.MILLISECONDS);
                    long durationTime = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
                    if (dataListener.isPreloadAds() && !mLoadedTimes.contains(durationTime)) {
                        // For example, a duration of 120 s at position 116 gives 4, which triggers
                        // the preload; position 115 gives 5, which does not.
                        long loadTime = durationTime - presentTime;
                        if (loadTime < LOAD_THRESHOLD && loadTime > 0) {
                            mLoadedTimes.add(durationTime);
                            mRollPlayListener.preloadAd(VideoPlayer.RollType.POSTROLL);
                        }
                    }
                    if (dataListener.getSchedule() != null &&
                            timeHasComeToShowMidRollAd(dataListener.getSchedule(), presentTime, durationTime)) {
                        if (mRollPlayListener != null) {
                            mRollPlayListener.playMidRoll();
                        }
                    }
                }
            }
            // Clearing all pending callbacks first keeps a single tick chain alive, even if
            // startChecking also posted one.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(checker, DELAY_MS);
        }
    };
    /**
     * Holds second values for which a preload was already requested: content durations for
     * postrolls and show times for mid-rolls. Nothing in this class removes entries.
     */
    private ArrayList<Long> mLoadedTimes = new ArrayList<Long>();

    public void startChecking() {
        Log.debugWarning();
        if (handler == null) {
            handler = new Handler();
        }
        // Removing pending callbacks first means repeated calls restart the chain instead of
        // running several chains in parallel.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(checker, DELAY_MS);
    }

    public void stopChecking() {
        Log.debugWarning();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setRollPlayListener(RollPlayListener listener) {
        this.mRollPlayListener = listener;
    }

    /**
     * Offsets are checked in order, and the check stops at the first match. An offset that cannot
     * be resolved is skipped; one that cannot be parsed ends the whole check with false.
     */
    boolean timeHasComeToShowMidRollAd(VASTMidRollSchedule schedule, long presentPosition,  long duration) {
        if (schedule == null) {
            return false;
        }
        boolean timeHasCome = false;
        for (VASTOffset offset: schedule.getOffsets().getOffsets()) {
            // The schedule type is parsed again for each offset; an unparsable type yields null,
            // and prepareShowTimeByOffset turns that into -1.
            MidRollType midRollType = MidRollType.parse(schedule.getType().getValue());
            long showTime;
            try {
                showTime = prepareShowTimeByOffset(midRollType, offset.getValue(), presentPosition, duration);
                // -1 means this offset has no show time right now, so the loop moves on to the
                // next offset.
                if (showTime == -1) {
                    timeHasCome = false;
                    continue;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                timeHasCome = false;
                break;
            }
            // Preloads a mid-roll when its show time is 1 to 4 seconds ahead, it has not been
            // shown, and no preload was requested for it. For example, show time 60 at position 57
            // gives 3.
            long loadTime = showTime - presentPosition;
            if (dataListener != null && dataListener.isPreloadAds() && !schedule.isAlreadyShown(showTime)
                    && loadTime < LOAD_THRESHOLD && loadTime > 0 && !mLoadedTimes.contains(showTime)) {
                mLoadedTimes.add(showTime);
                mRollPlayListener.preloadAd(VideoPlayer.RollType.MIDROLL);
            }
            if (!schedule.isAlreadyShown(showTime)) {
                // A mid-roll plays only on an exact whole-second match. The time is recorded in
                // the schedule before the loop stops.
                if (presentPosition == showTime) {
                    timeHasCome = true;
                    schedule.addShownTime(showTime);
                    break;
                }
            }
        }
        return timeHasCome;
    }

    private long prepareShowTimeByOffset(MidRollType midRollType, Integer offset, long presentPosition, long duration) throws NumberFormatException {
        // A null type or offset gives -1, the value callers treat as "no show time".
        if (midRollType == null || offset == null) {
            return -1;
        }
        long showTime = -1;
        switch (midRollType) {
            // The result is the current position when a cue point with this identifier sits
            // exactly at that second, and -1 otherwise.
            case CUE_POINT:
                LinkedList<CuePoint> cuePoints = getCuePoints();
                if (cuePoints != null) {
                    for (CuePoint cuePoint : cuePoints) {
                        if (offset == cuePoint.getIdentifier() && cuePoint.getValue() == presentPosition) {
                            showTime = cuePoint.getValue();
                            break;
                        }
                    }
                }
                break;
            case EVERY_X_CUE_POINTS:
                LinkedList<CuePoint> cuePointsX = getCuePoints();
                if (cuePointsX != null) {
                    int index = 0;
                    for (CuePoint cuePoint : cuePointsX) {
                        // Selects every offset-th cue point starting with the first. For example,
                        // offset 3 checks indices 0, 3 and 6 against the current second.
                        if (index % offset == 0) {
                            if (cuePoint.getValue() == presentPosition) {
                                showTime = cuePoint.getValue();
                                break;
                            }
                        }
                        index++;
                    }
                }
                break;
            case EVERY_X_SECONDS:
                long seconds = offset;
                if (presentPosition > 0) {
                    // For example, offset 30 fires at 30, 60 and 90 s; position 0 is excluded by
                    // the check above.
                    if ((presentPosition % seconds) == 0) {
                        showTime = presentPosition;
                    }
                }
                break;
            case PERCENTAGE:
                long percentage = offset;
                // Integer arithmetic: a 200 s duration with offset 25 gives 50 s, and 199 s with
                // offset 25 gives 49.
                long durationPercentageTime = (duration * percentage) / 100;
                showTime = durationPercentageTime;
                break;
            case FIXED:
                // The offset is used directly as an absolute position in seconds.
                long fixedSeconds = offset;
                showTime = fixedSeconds;
                break;
            default:
                showTime = -1;
                break;
        }
        return showTime;
    }

    private LinkedList<CuePoint> getCuePoints() {
        return this.dataListener.getCuePoints();
    }

    /**
     * Supplies position and duration in milliseconds, the mid-roll schedule, and cue points. Cue
     * point values are compared with the position in whole seconds.
     */
    public static interface DataListener {

        boolean isPreloadAds();
        long getCurrentTimePosition();
        long getContentDuration();
        VASTMidRollSchedule getSchedule();
        LinkedList<CuePoint> getCuePoints();

    }

    /**
     * Receives preload requests tagged POSTROLL or MIDROLL, and the signal to play a mid-roll now.
     */
    public static interface RollPlayListener {

        void preloadAd(VideoPlayer.RollType rollType);
        void playMidRoll();

    }

}
