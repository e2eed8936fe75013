package com.misalia.messefrankfurt.model;

import java.util.ArrayList;

/**
 * One track of the audio guide from audio_guide.json. length is in seconds; progress is the
 * running download in percent and is not stored.
 */
public class AudioGuide extends AbstractBaseModel {

    public static final String TAG = "AudioGuide";

    private String id;
    private String title;
    private String subtitle;
    private String image_small;
    private String stream_url;
    private int length;
    private transient int progress;

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage_small() {
        return image_small;
    }

    public String getStream_url() {
        return stream_url;
    }

    public int getLength() {
        return length;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        return subtitle;
    }

    @Override
    public String getDisplayIconUrl() {
        return image_small;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    /**
     * The playlist, in the order of the file.
     */
    public static class AudioGuideList extends ArrayList<AudioGuide> {

        public void resetProgress() {
            for (AudioGuide track : this) {
                track.setProgress(0);
            }
        }
    }
}
