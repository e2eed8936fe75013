/*
 * Builds a remote layout with play/pause, back and forward buttons, each firing a broadcast to
 * AudioGuideBroadcastReceiver, and lets the caller set title, artwork and play state. Calls made
 * through setAudio are only recorded on this RemoteViews; the caller must pass it to its host
 * again for them to appear.
 */
package com.misalia.messefrankfurt.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.AudioGuideBroadcastReceiver;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;

public class RemoteAudioGuideControlWidget extends RemoteViews {

    public static final String ACTION_PLAY     = "com.misalia.messefrankfurt.ACTION_PLAY";
    public static final String ACTION_PREVIOUS = "com.misalia.messefrankfurt.ACTION_PREVIOUS";
    public static final String ACTION_NEXT     = "com.misalia.messefrankfurt.ACTION_NEXT";

    private MesseFrankfurtApp mContext;

    /**
     * The three buttons are wired once here; their intents differ by action, which is enough for
     * the system to keep three separate PendingIntents.
     */
    public RemoteAudioGuideControlWidget(MesseFrankfurtApp context, String pkg, int layout) {
        super(pkg, layout);
        mContext = context;


        PendingIntent pendingIntent;

        pendingIntent = createIntent(100, ACTION_PLAY);
        setOnClickPendingIntent(R.id.playPause, pendingIntent);

        pendingIntent = createIntent(101, ACTION_PREVIOUS);
        setOnClickPendingIntent(R.id.skipBack, pendingIntent);

        pendingIntent = createIntent(102, ACTION_NEXT);
        setOnClickPendingIntent(R.id.skipForward, pendingIntent);
    }

    private PendingIntent createIntent(int requestCode, String action) {
        final Context context = mContext.getApplicationContext();
        final Intent intent = new Intent(context, AudioGuideBroadcastReceiver.class);
        intent.setAction(action);
        // FLAG_IMMUTABLE stops holders of the PendingIntent from filling in or changing the
        // intent.
        return PendingIntent.getBroadcast(context,12345, intent,PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null audio leaves the previous title in place; the play/pause icon follows isPlaying, and
     * the image is set even when null.
     */
    public void setAudio(AudioGuide audio, Bitmap image, boolean isPlaying){
        if (audio != null) {
            audio.getDisplayIconUrl();
            setTextViewText(R.id.title, audio.getDisplayTitle());
        }

        setImageViewResource(R.id.playPause, isPlaying ? R.drawable.ic_audio_pause : R.drawable.ic_audio_play);
        setImageViewBitmap (R.id.image, image);
    }

}
