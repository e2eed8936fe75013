package com.misalia.messefrankfurt.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.widget.RemoteAudioGuideControlWidget;

import java.io.File;
import java.io.IOException;

public final class AudioGuideManager implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    private static final String TAG = AudioGuideManager.class.getName();
    // Skip backward to 2 sec threshold
    private static final long DOUBLECLICK_TIME_MILLIS = 2000;
    public static final String INTENT_TAG_AUDIO = "AudioGuideFragment";
    public static final int PLAY_NEXT = 1;
    public static final int PLAY_PREVIOUS = -1;
    //--------------------------------------------------------------------------
    /**
     * Context
     */
    private MesseFrankfurtApp mApp;
    /**
     * The {@link android.media.MediaPlayer}
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * The list to play
     */
    private AudioGuide.AudioGuideList mPlayList;
    /**
     * Index of the current track in the play list
     */
    private int mTrackIndex;
    /**
     * The {@link AudioGuide} item, which is played by this {@link MediaPlayer}
     */
    private AudioGuide mAudioTrack;
    private RemoteAudioGuideControlWidget mRemoteView;
    /**
     * External listener
     */
    private AudioGuideListener mListener;
    /**
     * Time of the last track start, used by playNext to tell a quick second "previous" press from
     * a single one. -1 means no recent start, so the next "previous" restarts the current track.
     */
    private long mSkipBackwardTime = -1;
    /**
     * Incremented whenever the notification is hidden, so pending icon loads can be discarded.
     */
    private int mNotificationGeneration;
    public static final int NOTIFY_AUDIO_PLAYER_ID = 12345;

    public AudioGuideManager(MesseFrankfurtApp app) {
        mApp = app;
    }

    //--------------------------------------------------------------------------
    // Public getters
    //--------------------------------------------------------------------------

    /**
     * Returns the total duration of the playing audio guide.
     *
     * @return The duration of the playing audio guide
     */
    public int getPlayDuration() {
        // Returns -1 when there is no player.
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    /**
     * Returns the {@link AudioGuide}, which is playing at the moment
     *
     * @return {@link AudioGuide} item, which is playing
     */
    public AudioGuide getPlayingTrack() {
        return mAudioTrack;
    }

    /**
     * Returns the current playing position.
     *
     * @return The current playing position
     */
    public int getPlayTime() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return -1;
        }
    }

    /**
     * Returns the current playing time in minute:seconds string format.
     *
     * @return The string, representing of the current playing position.
     */
    public String getPlayTimeString() {
        // Integer division truncates toward zero, so with no player getPlayTime() returns -1, -1 /
        // 1000 is 0, and the result is "0:00".
        return getPlayTimeString(getPlayTime() / 1000);
    }

    /**
     * Get the time string in minute:seconds string format.
     *
     * @param playTimeSec The playing progress time in seconds.
     * @return The string, representing total duration of the audio guide.
     */
    public String getPlayTimeString(int playTimeSec) {
        // Seconds are formatted as m:ss, for example 125 gives "2:05". A negative value, or 999
        // minutes and more, gives an empty string.
        if (playTimeSec >= 0) {
            int minutes = playTimeSec / 60;
            int seconds = playTimeSec % 60;
            if (minutes < 999) {
                return String.format("%d:%02d", minutes, seconds);
            }
        }
        return "";
    }

    /**
     * Checks, if the audio guide is playing now.
     *
     * @return True, if the audio guide is playing and False if it doesn't.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Checks, if the audio guide is paused now.
     *
     * @return True, if the audio guide is paused now and False if it doesn't.
     */
    public boolean isPlayPaused() {
        // A player that is stopped at a position above 0 counts as paused. At position 0 it counts
        // as neither playing nor paused.
        return mMediaPlayer != null
                && !mMediaPlayer.isPlaying()
                && mMediaPlayer.getCurrentPosition() > 0;
    }

    //--------------------------------------------------------------------------
    // Public controls
    //--------------------------------------------------------------------------

    /**
     * Pauses currently playing track
     */
    public void pausePlaying() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            // The notification is rebuilt in its paused state.
            showNotification(mAudioTrack, false);
        }
    }

    /**
     * Resumes currently playing track
     */
    public void resumePlaying() {
        // If the player was released but a track is known, a new player is started for that track
        // from the beginning.
        if (mMediaPlayer != null) {
            requestAudioFocus();
            mMediaPlayer.start();
            showNotification(mAudioTrack, true);
        } else if (mAudioTrack != null) {
            startPlaying(mAudioTrack);
        }
        // Clearing the start time makes a "previous" press after a resume restart the current
        // track rather than skip back.
        mSkipBackwardTime = -1;
    }

    /**
     * Seek to specified position within currently playing track
     *
     * @param time Time
     */
    public void setPlayTime(int time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }
    }

    /**
     * Returns the local file of the audio guide with the given name
     */
    public File createAudioFile(String fileName) {
        File fileDir = FileUtils.getDataDir(mApp);
        fileName = "audio_guide/" + fileName;
        return new File(fileDir, fileName);
    }

    /**
     * Stops playing
     */
    public void stopPlaying() {
        releasePlayer();
        hideNotification();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            try {
                // The completion listener is detached before release so a discarded player cannot
                // trigger onCompletion and advance the play list.
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception ex) {
                Log.i(TAG, "releasePlayer: Error occurred", ex);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Playing methods
    //--------------------------------------------------------------------------

    /**
     * Plays the next track
     *
     * @return True - if next track played and False if not
     */
    public boolean playNext() {
        return playNext(PLAY_NEXT);
    }

    public boolean playPrevious() {
        return playNext(PLAY_PREVIOUS);
    }

    /**
     * Going back within DOUBLECLICK_TIME_MILLIS of the last start moves to the previous track.
     * Later than that, the shift becomes 0 and the current track restarts. A paused player is
     * released first so the restart begins at position 0 instead of resuming.
     */
    public boolean playNext(int shift) {
        if (shift == PLAY_PREVIOUS && (System.currentTimeMillis() - mSkipBackwardTime)
                > DOUBLECLICK_TIME_MILLIS) {
            if (isPlayPaused()) {
                releasePlayer();
            }
            shift = 0;
        }
        if (mPlayList != null
                && mPlayList.size() > mTrackIndex + shift
                && mTrackIndex + shift >= 0) {
            // The index is updated in place, so mTrackIndex already points at the new track when
            // startPlaying runs.
            startPlaying(mPlayList, mTrackIndex += shift);
            return true;
        }
        return false;
    }

    /**
     * The list and index are stored only when step is within the list size. Otherwise nothing
     * changes and false is returned.
     */
    public boolean startPlaying(AudioGuide.AudioGuideList list, int step) {
        if (list != null && list.size() > step) {
            if (isPlaying()) {
                releasePlayer();
            }
            mPlayList = list;
            mTrackIndex = step;
            return startPlaying(mPlayList.get(step));
        } else {
            return false;
        }
    }

    /**
     * Start playing track
     *
     * @param track Audio guide track
     * @return {@code true} if playing was started
     */
    private boolean startPlaying(AudioGuide track) {
        mSkipBackwardTime = System.currentTimeMillis();
        // A paused player is kept only when the same track is requested again. That case resumes
        // at the paused position instead of reloading.
        if (isPlaying() || mAudioTrack != track) {
            releasePlayer();
        }
        try {
            if (isPlayPaused()) {
                requestAudioFocus();
                mMediaPlayer.start();
            } else {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(this);
                // The track is recorded before choosing a data source, so it stays current even
                // when the no-network branch returns false.
                mAudioTrack = track;
                File file = createAudioFile(track.getTitle());
                // A downloaded file under audio_guide/<title> takes precedence. The stream URL is
                // used only when no local file exists and the network is available.
                if (file.exists()) {
                    mMediaPlayer.setDataSource(file.getPath());
                } else if (mApp.isNetworkAvailable()) {
                    mMediaPlayer.setDataSource(mApp, Uri.parse(track.getStream_url()));
                } else {
                    if (mListener != null) {
                        mListener.onAudioError(mApp.getString(R.string.no_network));
                    }
                    releasePlayer();
                    return false;
                }
                // Playback starts asynchronously in onPrepared, which is also where the completion
                // listener is attached.
                mMediaPlayer.prepareAsync();
                requestAudioFocus();
            }
            if (mApp != null) {
                // A tracking action is sent on every successful start, including a resume of a
                // paused track.
                mApp.getTrackingManager()
                        .trackAction("audio_guide",
                                "28",
                                String.format("listen_%s",
                                        track.getTitle()),
                                true);
            }
            return true;
        } catch (IOException e) {
            Log.i(TAG, "startPlaying: prepare() failed");
            releasePlayer();
        }
        return false;
    }

    public void setAudioGuideListener(AudioGuideListener listener) {
        mListener = listener;
    }

    //--------------------------------------------------------------------------
    // Notification
    //--------------------------------------------------------------------------

    public void showNotification(AudioGuide track, boolean isPlaying) {
        String url = null;
        if (track != null) {
            url = track.getDisplayIconUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            // The notification is built only after the icon bitmap has loaded. Without an icon URL
            // it is built at once with no bitmap.
            final int generation = mNotificationGeneration;
            mApp.getImageLoader()
                    .loadBitmap(mApp,
                            url,
                            bitmap -> {
                                if (generation == mNotificationGeneration) {
                                    showNotification(track, bitmap, isPlaying);
                                }
                            });
        } else {
            showNotification(track, null, isPlaying);
        }

    }

    public void showNotification(AudioGuide track, Bitmap bitmap, boolean isPlaying) {
        if (mApp == null) {
            return;
        }
        // The same remote view is reused for every update until hideNotification clears it.
        if (mRemoteView == null) {
            mRemoteView = new RemoteAudioGuideControlWidget(mApp, mApp.getPackageName(),
                    R.layout.notification_audio_control);
            mRemoteView.setAudio(track, bitmap, isPlaying);
        } else {
            mRemoteView.setAudio(track, bitmap, isPlaying);
        }
        String channelId = mApp.getString(R.string.notification_audio);
        Intent audioIntent = new Intent(mApp, MainActivity.class);
        audioIntent.putExtra("fragment", INTENT_TAG_AUDIO);
        audioIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NOTIFY_AUDIO_PLAYER_ID is also the request code here. FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier pending intent with this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mApp,
                NOTIFY_AUDIO_PLAYER_ID,
                audioIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp)
                .setSmallIcon(R.drawable.ic_dashboard_audioguide)
                .setAutoCancel(false)
                .setOngoing(true)
                .setCustomContentView(mRemoteView)
                .setChannelId(channelId);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)
                mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before notify for the notification to be shown on Android 8.0
        // and later.
        PushManager.createNotificationChannel(
                notificationManager,
                channelId,
                channelId,
                NotificationManager.IMPORTANCE_LOW);
        // Reusing the same id replaces the existing audio notification instead of adding another.
        notificationManager.notify(NOTIFY_AUDIO_PLAYER_ID, notification);
    }

    public void hideNotification() {
        mNotificationGeneration++;
        mRemoteView = null;
        NotificationManagerCompat.from(mApp).cancel(AudioGuideManager.NOTIFY_AUDIO_PLAYER_ID);
    }

    private void requestAudioFocus() {
        if (mApp != null) {
            AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.requestAudioFocus(
                        this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Audio focus listener
    //--------------------------------------------------------------------------

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Android's focus-loss constants (loss, transient loss, transient loss with ducking) are
        // all negative, so every kind of loss pauses. Regaining focus does not resume playback.
        if (focusChange <= 0) {
            //LOSS -> PAUSE
            pausePlaying();
        }
    }

    //--------------------------------------------------------------------------
    // MediaPlayer.OnPreparedListener
    //--------------------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player != null) {
            player.start();
            player.setOnCompletionListener(this);
            if (mListener != null) {
                mListener.onAudioPlay(mAudioTrack);
            }
            showNotification(mAudioTrack, true);
        }
    }

    //--------------------------------------------------------------------------
    // MediaPlayer.OnCompletionListener
    //--------------------------------------------------------------------------

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mMediaPlayer != null) {
            // At the end of a track, the next one in the list starts. Only after the last track is
            // the listener told, and the notification removed.
            if (!playNext()) {
                if (mListener != null) {
                    mListener.onAudioComplete();
                }
                hideNotification();
            }
        }
    }

    /**
     * Interface for the listener
     */
    public interface AudioGuideListener {

        /**
         * Event, triggered when listened to the audio
         *
         * @param track Listened {@link AudioGuide}
         */
        void onAudioPlay(AudioGuide track);

        /**
         * Event, triggered when the audio playing is completed
         */
        void onAudioComplete();

        /**
         * Event, triggered when audio playing error
         */
        void onAudioError(String message);
    }
}
