/*
 * Maps the play, previous and next buttons of the audio guide notification to calls on the
 * application's one audio guide manager, with play working as a pause/resume toggle.
 */
package com.misalia.messefrankfurt.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.widget.RemoteAudioGuideControlWidget;

/**
 * Receives the buttons of the audio guide notification and hands them to the audio guide.
 */
public class AudioGuideBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast assumes the application is MesseFrankfurtApp. getAudioManager creates the
        // manager if none exists, so a press after resetManagers reaches a fresh manager.
        AudioGuideManager manager = ((MesseFrankfurtApp) context.getApplicationContext()).getAudioManager();
        String action = intent.getAction();
        if (RemoteAudioGuideControlWidget.ACTION_PLAY.equals(action)) {
            // Play has no fixed meaning and flips the current state. An action matching none of
            // the three constants is ignored.
            if (manager.isPlaying()) {
                manager.pausePlaying();
            } else {
                manager.resumePlaying();
            }
        } else if (RemoteAudioGuideControlWidget.ACTION_PREVIOUS.equals(action)) {
            manager.playPrevious();
        } else if (RemoteAudioGuideControlWidget.ACTION_NEXT.equals(action)) {
            manager.playNext();
        }
    }
}
