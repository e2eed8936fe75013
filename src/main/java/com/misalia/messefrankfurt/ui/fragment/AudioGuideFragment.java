/*
 * Shows the audio guide as a list of tracks from the data model, with a preview panel whose button
 * slides the list into view, and a bottom sheet media controller that drives the app's shared
 * audio manager. A track click either plays it at once or opens a dialog offering to download it
 * or play it now; downloads go through the download manager, whose callbacks write per-item
 * progress into the same AudioGuide objects the adapter shows. While some tracks are not yet on
 * disk, a sticky footer decoration sits on the list, and a gesture on it starts downloading every
 * track. onCreateView builds the views, onResume registers the download and audio listeners and
 * restores a running track, and onPause unregisters the download listener and cancels the
 * one-second UI timer. The playlist, the audio manager, the timer and the footer decoration are
 * fields shared across these paths, and most of them stay null when no playlist is available.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentFooterViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyFooterDecoration;
import com.misalia.messefrankfurt.widget.RecyclerViewGestureDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for list clicks, icon clicks, audio manager events, download events and
 * list touch interception, so every callback below updates the views built in onCreateView.
 */
public class AudioGuideFragment extends AbstractBaseFragment implements IListContent.OnClickListener,
        AudioGuideManager.AudioGuideListener, DataDownloadManager.DataDownloadListener, RecyclerView.OnItemTouchListener,
        ListContentRecyclerViewAdapter.OnIconClickListener {

    /**
     * Starts at 1, is replaced by the "fragmentType" argument in onCreate, and is what
     * getFragmentType reports.
     */
    private int mFragmentType = 1;

    private ListContentFooterViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Created only in the runnable posted from onCreateView when some track is not yet downloaded;
     * the null checks in onInterceptTouchEvent and removeFooterDecoration depend on it staying
     * null otherwise.
     */
    private GestureDetector mRecyclerViewGestureDetector;

    private CoordinatorLayout mAudioGuideLayout;
    private ImageView mPreviewImage;
    private Button mAudioGuideButton;
    private NestedScrollView mMediaController;
    private ImageView mAudioImage;
    private TextView mAudioTitle;
    private TextView mAudioSubTitle;
    private ImageView mSkipBackward;
    private ImageView mPlayPause;
    private ImageView mSkipForward;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mSeekBar;
    /**
     * Holds at most one running timer: updateTime cancels the previous one before starting
     * another, and onPause cancels it.
     */
    private Timer mTimer;

    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * True while the download dialog is open and cleared by its dismiss listener; while true, a
     * list click plays the track directly instead of opening a second dialog.
     */
    private boolean mBottomSheetIsVisible;

    /**
     * Null when the app or its data model gives no audio guide data; in that case the list,
     * controller and bottom sheet fields are never assigned.
     */
    private AudioGuide.AudioGuideList mPlaylist;
    private AudioGuideManager mAudioManager;

    private TextView mPreviewTitle;
    private TextView mPreviewSubtitle;
    /**
     * Null when every track is already on disk, or after it has been removed on finishing the
     * downloads.
     */
    private StickyFooterDecoration mDecor;
    RelativeLayout mPreviewLayout;

    public AudioGuideFragment() {
        super();
    }

    /**
     * Attaches no arguments, so the fragment type stays at its default of 1.
     */
    public static AudioGuideFragment newInstance() {
        AudioGuideFragment fragment = new AudioGuideFragment();

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only overrides the type when arguments were attached; a missing key keeps the current
        // value.
        if (getArguments() != null) {
            Bundle args = getArguments();
            mFragmentType = args.getInt("fragmentType", mFragmentType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_audio_guide, container, false);
        // Without the app object no views are looked up; mRecyclerView then stays null, so the
        // footer setup below is skipped too.
        final MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp != null) {
            DataModelManager dataModelManager = fairApp.getDataModelManager();
            if (dataModelManager != null) {
                mPlaylist = dataModelManager.getAudioGuideData();
            }

            int highlightColor = getHighlightColor();

            mAudioGuideLayout = rootView.findViewById(R.id.audioguide_layout);
            mAudioGuideLayout.setVisibility(View.GONE);

            // List, media controller and bottom sheet are wired only when there is a playlist to
            // show.
            if (mPlaylist != null) {
                mRecyclerView = rootView.findViewById(R.id.audio_guide_list);

                DividerDecoration itemDecorator = new DividerDecoration.Builder(getActivity())
                        .setHeight(R.dimen.line_width)
                        .setColorResource(R.color.divider).build();

                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mRecyclerView.addItemDecoration(itemDecorator);

                RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
                // Change animations are turned off so the frequent notifyItemChanged calls from
                // setDownloadProgress redraw a row in place instead of cross-fading it on every
                // progress step.
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
                }

                // The adapter gets its own list holding the same AudioGuide objects, so progress
                // written to a playlist item in setDownloadProgress shows up in its row.
                mAdapter = new ListContentFooterViewAdapter(
                        fairApp, new ArrayList<IListContent>(mPlaylist), this,
                        R.layout.list_item_audio, null, null, getHighlightColor(), this);
                mRecyclerView.setAdapter(mAdapter);

                mMediaController = rootView.findViewById(R.id.audioControll);
                mAudioImage = rootView.findViewById(R.id.audio_image);
                mAudioTitle = rootView.findViewById(R.id.audioTitle);
                mAudioSubTitle = rootView.findViewById(R.id.audioSubTitle);

                mSkipBackward = rootView.findViewById(R.id.skipBack);
                mSkipBackward.setColorFilter(highlightColor);
                mPlayPause = rootView.findViewById(R.id.playPause);
                mPlayPause.setColorFilter(highlightColor);
                mSkipForward = rootView.findViewById(R.id.skipForward);
                mSkipForward.setColorFilter(highlightColor);

                mCurrentTime = rootView.findViewById(R.id.currentTime);
                mTotalTime = rootView.findViewById(R.id.fullTime);
                mSeekBar = rootView.findViewById(R.id.timeBar);
                mSeekBar.getProgressDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                mSeekBar.getThumb().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

                // The controller starts hidden; showMediaController expands it once a track is
                // current.
                mBottomSheetBehavior = BottomSheetBehavior.from(mMediaController);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        if (mRecyclerView != null && mMediaController != null) {
                            // extend padding below recyclerview to keep audio guide list "scrollable" until
                            // the end of the list if bottom sheet will be shown
                            mRecyclerView.setPadding(0, 0, 0, mRecyclerView.getHeight() - mMediaController.getTop());
                        }
                    }
                });
            }

            FairConfiguration configuration = getFairConfiguration();
            String headerText = null;
            String footerText = null;
            String buttonText = null;

            if (configuration != null) {
                // Header, footer and button texts come from the enabled "audio_guide" dashboard
                // item; without it all three stay null, hiding the title, the subtitle and the
                // button below.
                DashboardItem item = configuration.findEnabledDashboardItem("audio_guide");
                if (item != null) {
                    headerText = item.getHeaderText();
                    footerText = item.getFooterText();
                    buttonText = item.getButtonText();
                }
            }

            mPreviewLayout = rootView.findViewById(R.id.audio_guide_preview);

            mPreviewTitle = rootView.findViewById(R.id.title);
            if (headerText != null) {
                mPreviewTitle.setText(headerText);
            } else {
                mPreviewTitle.setVisibility(View.GONE);
            }
            mPreviewTitle.setTextColor(highlightColor);

            mPreviewSubtitle = rootView.findViewById(R.id.subtitle);
            if (footerText != null) {
                mPreviewSubtitle.setText(footerText);
            } else {
                mPreviewSubtitle.setVisibility(View.GONE);
            }
            mPreviewSubtitle.setTextColor(highlightColor);

            mPreviewImage = rootView.findViewById(R.id.previewImage);
            mPreviewImage.setColorFilter(highlightColor);

            mAudioGuideButton = rootView.findViewById(R.id.audio_guide_button);
            mAudioGuideButton.setBackgroundColor(highlightColor);
            if (buttonText != null) {
                mAudioGuideButton.setText(buttonText);
            }

            // With no playlist, or no or empty button text, the button is hidden and the list
            // layout is only made visible by onResume when a track is playing or paused.
            if (mPlaylist == null || buttonText == null || buttonText.isEmpty()) {
                mAudioGuideButton.setVisibility(View.GONE);
            } else {
                // Reveals the list layout, records the page view, then slides it up over the
                // preview.
                mAudioGuideButton.setOnClickListener(v -> {
                    mAudioGuideLayout.setVisibility(View.VISIBLE);
                    trackPage(AudioGuideFragment.this);

                    Animation anim = AnimationUtils.loadAnimation(fairApp, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mAudioGuideLayout.startAnimation(anim);
                });
            }
        }

        // Posted so it runs after layout, when the preview layout's bottom edge has its measured
        // value for the decoration. Skipped when all tracks are already on disk, since the
        // download-all footer would have nothing left to do.
        if (!allFilesAreOffline() && mRecyclerView != null) {
            mRecyclerView.post(() -> {
                mDecor = new StickyFooterDecoration(mAdapter, mPreviewLayout.getBottom());
                mRecyclerView.addItemDecoration(mDecor);

                mRecyclerViewGestureDetector = new GestureDetector(getActivity(), new RecyclerViewGestureDetector(mDecor));
                mRecyclerView.addOnItemTouchListener(AudioGuideFragment.this);
            });
        }

        return rootView;
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Returns null when the activity has no fair configuration.
        String title = null;
        FairConfiguration configuration = activity.getFairConfiguration();
        if (configuration != null) {
            title = configuration.getTitle("audio_guide");
        }
        return title;
    }

    @Override
    public int getFragmentType() {
        return mFragmentType;
    }

    public boolean isAudioListVisible() {
        // True only once the views exist and the list layout has been revealed, by the button or
        // by onResume.
        return mAudioGuideLayout != null && mAudioGuideLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Check list item click.
     * Check if file for clicked item was loaded. If file was loaded, then get it from file system.
     * Else show a dialog, to ask, if "listen online" or "download and listen offline".
     * @param data The clicked audio file.
     */
    @Override
    public void onListContentClick(IListContent data) {
        MesseFrankfurtApp app = getFairApp();
        if (data instanceof AudioGuide && app != null) {
            AudioGuide audioFile = (AudioGuide) data;

            // The local file is derived from the track title, and its existence is what counts as
            // "downloaded" throughout this class.
            File file = app.createAudioFile(audioFile.getTitle());

            // A not-yet-downloaded track opens the choice dialog, unless one is already open;
            // downloaded tracks, and clicks while the dialog is open, go straight to the
            // controller.
            if (!file.exists() && !mBottomSheetIsVisible) {
                createBottomSheetDialog(audioFile);
            } else {
                showMediaController(audioFile);
            }
        }
    }

    @Override
    public void onListContentClick(String fragmentClass, String assetPath, IListContent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager != null) {
            // Registered on every resume and removed again in onPause, so download callbacks only
            // reach a resumed fragment.
            downloadManager.addDownloadListener(this);
        }

        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            mAudioManager = app.getAudioManager();

            // Restores the controller for a track that is still playing or paused, for example
            // after returning to this screen, hiding the preview and showing the list without the
            // slide animation.
            if (mAudioManager.isPlaying() || mAudioManager.isPlayPaused()) {
                mPreviewLayout.setVisibility(View.INVISIBLE);
                mAudioGuideLayout.setVisibility(View.VISIBLE);
                showMediaController(mAudioManager.getPlayingTrack());
            }
            // Set after the restore so later play, error and completion events update this
            // fragment's views.
            mAudioManager.setAudioGuideListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer posts view updates every second, so it is stopped before the fragment leaves
        // the foreground.
        destroyTimer();

        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        if (downloadManager != null) {
            downloadManager.removeDownloadListener(this);
            if (mPlaylist != null) {
                // Calls resetProgress on the playlist; this only runs when a download manager was
                // found.
                mPlaylist.resetProgress();
            }
        }

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            // Posted through runOnUiThread so the activity's progress bar is hidden on the UI
            // thread.
            activity.runOnUiThread(((MainActivity)activity)::hideProgressBar);
        }
    }

    /**
     * Offers two choices for a track that is not on disk: download it via downloadAudio, or start
     * it straight away via showMediaController. Both buttons dismiss the dialog first, which also
     * clears mBottomSheetIsVisible through the dismiss listener.
     */
    private void createBottomSheetDialog(AudioGuide file) {
        if (file != null && getActivity() != null) {
            mBottomSheetIsVisible = true;
            BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), R.style.AppBottomSheetDialogTheme);
            View sheetView = getActivity().getLayoutInflater().inflate(R.layout.download_file_dialog, null);

            TextView info = sheetView.findViewById(R.id.info);
            TextView loadNow = sheetView.findViewById(R.id.loadNow);
            loadNow.setOnClickListener(v -> {
                dialog.dismiss();
                downloadAudio(file, false);
            });
            TextView reserve = sheetView.findViewById(R.id.reserve);
            reserve.setOnClickListener(v -> {
                dialog.dismiss();
                showMediaController(file);
            });

            info.setText(file.getTitle());
            loadNow.setText(getString(R.string.audio_guide_download));
            reserve.setText(getString(R.string.audio_guide_listen));

            dialog.setContentView(sheetView);
            dialog.setOnDismissListener(dialog1 -> mBottomSheetIsVisible = false);
            dialog.show();
        }
    }

    /**
     * Show the audio controller.
     * Show the audio title, picture and subtitle of the selected track and start its playback.
     * @param audioFile The selected audio file.
     */
    private void showMediaController(AudioGuide audioFile) {
        MesseFrankfurtApp app = getFairApp();

        // mMediaController is only set when a playlist exists, so passing this check also means
        // mPlaylist is non-null for the startPlaying call below.
        if (mMediaController != null && audioFile != null && app != null) {
            if (mAudioManager == null) {
                mAudioManager = app.getAudioManager();
            }

            updateTrack(audioFile.getImage_small(), audioFile.getTitle(), audioFile.getDisplaySubTitle());

            // Listeners are set again on every call, replacing those of the previous call; the
            // skip buttons step one track back or forward.
            mSkipForward.setOnClickListener(view -> playNext(1));
            mSkipBackward.setOnClickListener(view -> playNext(-1));
            mPlayPause.setOnClickListener(view -> {
                // Toggles between paused and playing; resuming also restarts the timer, because
                // pausing leaves it running but the manager's state changes, and the icon is
                // refreshed in both cases.
                if (!mAudioManager.isPlayPaused()) {
                    mAudioManager.pausePlaying();
                } else {
                    mAudioManager.resumePlaying();
                    updateTime();
                }
                updatePlayPause();
            });

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mAudioManager != null && mCurrentTime != null) {
                        // Converts the bar's percentage to milliseconds and then seconds for the
                        // label, e.g. progress 40 of a 180000 ms track gives 72000 ms and 72 s.
                        // Only the label follows the drag; the actual seek happens on release.
                        int position = seekBar.getProgress() * mAudioManager.getPlayDuration() / 100;
                        String time = mAudioManager.getPlayTimeString(position / 1000);
                        mCurrentTime.setText(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mAudioManager != null) {
                        // On release the same percentage-to-milliseconds conversion is passed to
                        // setPlayTime, e.g. 40 of 180000 ms seeks to 72000 ms.
                        int position = seekBar.getProgress() * mAudioManager.getPlayDuration() / 100;
                        mAudioManager.setPlayTime(position);
                    }
                }
            });

            // Starts the one-second refresh and fills both time labels at once, the total from the
            // track's stored length, before the timer's first tick replaces it with the remaining
            // time.
            updateTime();
            mCurrentTime.setText(mAudioManager.getPlayTimeString());
            mTotalTime.setVisibility(View.VISIBLE);
            mTotalTime.setText(mAudioManager.getPlayTimeString(audioFile.getLength()));

            // Playback is restarted only when nothing is playing or paused, or a different track
            // object is current; clicking the current track again keeps its position.
            if ((!mAudioManager.isPlaying() && !mAudioManager.isPlayPaused()) || mAudioManager.getPlayingTrack() != audioFile) {
                mAudioManager.startPlaying(mPlaylist, mPlaylist.indexOf(audioFile));
            }

            // The sheet is expanded only if the manager reports a current track. The padding is
            // set in a posted runnable so the controller's measured height is known, and only then
            // is the sheet made non-hideable; onAudioComplete makes it hideable again.
            if (mAudioManager.getPlayingTrack() != null) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                mMediaController.post(() -> {
                    if (mRecyclerView != null) {
                        mRecyclerView.setPadding(0, 0, 0, mMediaController.getHeight());
                    }

                    // after setting bottom padding of recycler view make bottom sheet not hideable
                    mBottomSheetBehavior.setHideable(false);
                });
            }

            updatePlayPause();
        }
    }

    private void updatePlayPause() {
        if (mPlayPause != null && mAudioManager != null) {
            // The pause icon is shown in every state except paused, the play icon only while
            // paused.
            if (!mAudioManager.isPlayPaused()) {
                mPlayPause.setImageResource(R.drawable.ic_audio_pause);
            } else {
                mPlayPause.setImageResource(R.drawable.ic_audio_play);
            }
            mPlayPause.setColorFilter(getHighlightColor());
        }
    }

    /**
     * Ticks at once and then every second on the timer's thread, hopping to the UI thread for the
     * view updates; ticks are skipped while the fragment has no activity.
     */
    private void updateTime() {
        destroyTimer();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        String current = mAudioManager.getPlayTimeString();
                        mCurrentTime.setText(current);

                        int duration = mAudioManager.getPlayDuration();
                        if (duration > 0) {
                            String time = mAudioManager.getPlayTimeString(
                                    (duration - mAudioManager.getPlayTime()) / 1000);
                            mTotalTime.setVisibility(View.VISIBLE);
                            mTotalTime.setText(String.format("- %s", time));
                            mSeekBar.setProgress(mAudioManager.getPlayTime() * 100 / duration);
                            // The icon is refreshed only when the bar reaches 100 and the elapsed
                            // and remaining strings match.
                            if (current.equals(time) && mSeekBar.getProgress() == 100) {
                                updatePlayPause();
                            }
                        } else {
                            // With no known duration the remaining time is hidden and the bar
                            // reset to zero.
                            mTotalTime.setVisibility(View.INVISIBLE);
                            mSeekBar.setProgress(0);
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    private void destroyTimer() {
        if (mTimer != null) {
            // Cancelled timers cannot be rescheduled, so the field is cleared and updateTime
            // always creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Play previous or next track.
     * @param trackIncrement -1 for previous track, +1 for next track.
     */
    private void playNext(int trackIncrement) {
        // The manager moves one step in the direction given; the header is then filled from
        // whatever track it reports as current. Here the subtitle shows the formatted track length
        // rather than the display subtitle used by showMediaController and onAudioPlay.
        mAudioManager.playNext(trackIncrement);
        updatePlayPause();
        AudioGuide audioFile = mAudioManager.getPlayingTrack();
        updateTrack(audioFile.getImage_small(), audioFile.getTitle(), mAudioManager.getPlayTimeString(audioFile.getLength()));
    }


    @Override
    public void onAudioPlay(AudioGuide audioFile) {
        // Called by the audio manager when a track starts, keeping the header in step with tracks
        // it switches on its own.
        updateTrack(audioFile.getImage_small(), audioFile.getTitle(), audioFile.getDisplaySubTitle());
    }

    @Override
    public void onAudioError(String message) {
        // Only a MainActivity host can show the message; otherwise it is dropped.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showNotification(message);
        }
    }

    @Override
    public void onAudioComplete() {
        if (mBottomSheetBehavior != null) {
            // Made hideable first because showMediaController set it non-hideable, and a sheet
            // that is not hideable cannot enter the hidden state; playback is then stopped.
            mBottomSheetBehavior.setHideable(true);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            if (mAudioManager != null) {
                mAudioManager.stopPlaying();
            }
        }
    }

    /**
     * Each view is checked separately because they are only set when a playlist exists; nothing is
     * updated without the app object.
     */
    private void updateTrack(@Nullable String imagePath, @Nullable String title, @Nullable String subTitle) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            if (mAudioImage != null) {
                app.loadLogoInto(imagePath, mAudioImage);
            }
            if (mAudioTitle != null) {
                mAudioTitle.setText(title);
            }
            if (mAudioSubTitle != null) {
                mAudioSubTitle.setText(subTitle);
            }
        }
    }

    @Override
    public void onProgress(String url, int percentage) {
        // The url argument is matched against item ids in setDownloadProgress, so it has to carry
        // the same value passed as id to downloadFile.
        setDownloadProgress(url, percentage);
    }

    @Override
    public void completeProgress(int progress) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            // Forwards the overall progress to the activity's progress bar on the UI thread.
            activity.runOnUiThread(() -> ((MainActivity)activity).setDownloadProgress(progress));
        }
    }

    @Override
    public void onDownloadFinished(String audioFileId) {
        int completeProgress = 100;
        // Forces the item to 100 regardless of the last reported percentage, then refreshes the
        // whole list.
        setDownloadProgress(audioFileId, completeProgress);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            // Once the last track is on disk, the download-all footer and its touch listener are
            // taken off, the same way removeFooterDecoration does.
            if (allFilesAreOffline() && mRecyclerView != null && mDecor != null && mRecyclerViewGestureDetector != null) {
                mRecyclerView.removeItemDecoration(mDecor);
                mRecyclerView.removeOnItemTouchListener(AudioGuideFragment.this);
                mDecor = null;
            }
        }
    }

    @Override
    public void onDownloadFailed(String fileUrl) {
        // The notification shows the URL of the file that failed.
        showNotification(fileUrl);
    }

    /**
     * Download clicked file.
     * If the file does not exist yet and there is an internet connection, download it.
     * If the file already exists, show the media controller unless all files are being downloaded.
     * @param audioFile The clicked file.
     * @param isDownloadAll {@code true} if all files have to be downloaded.
     */
    private void downloadAudio(@NonNull AudioGuide audioFile, boolean isDownloadAll) {
        // A file already on disk needs no download: a single request plays it, a download-all
        // request skips it. Without network nothing happens and no message is shown.
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
        MesseFrankfurtApp app = getFairApp();
        if (downloadManager != null && app != null) {
            String audioFileTitle = audioFile.getTitle();
            File file = app.createAudioFile(audioFileTitle);
            Uri destination = Uri.fromFile(file);

            if (!file.exists()) {
                if (isNetworkAvailable()) {
                    // The track id is passed along so progress and finish callbacks can be matched
                    // to list items in setDownloadProgress.
                    downloadManager.downloadFile(Uri.parse(audioFile.getStream_url()),
                            audioFileTitle, destination,
                            audioFile.getId(),
                            AudioGuide.TAG, app);
                    if (!isDownloadAll) {
                        // Only single-track downloads are tracked here; downloadAll records one
                        // "download_all" action instead.
                        trackAction("audio_guide", "28", String.format("%s%s", "download_", audioFile.getTitle()));
                    }
                }
            } else {
                if (!isDownloadAll) {
                    showMediaController(audioFile);
                }
            }
        }
    }

    /**
     * False when there is no playlist or app, true for an empty playlist; the loop stops at the
     * first track whose file does not exist.
     */
    private boolean allFilesAreOffline() {
        boolean result = false;

        MesseFrankfurtApp app = getFairApp();
        if (mPlaylist != null && app != null) {
            result = true;
            for (AudioGuide playlistItem : mPlaylist) {
                File file = app.createAudioFile(playlistItem.getTitle());
                if (!file.exists()) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Finds the row whose item id equals the given value and stores the percentage on that item. A
     * row is redrawn only when the value changed, so repeated reports of the same percentage cause
     * no redraw.
     */
    public void setDownloadProgress(String url, int progress) {
        if (mAdapter != null && isAdded()) {
            int index = -1;

            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                IListContent innerItem = mAdapter.getItem(i);
                if (innerItem instanceof AudioGuide) {
                    AudioGuide audio = (AudioGuide)innerItem;
                    if (TextUtils.equals(innerItem.getId(), url)) {
                        if (audio.getProgress() != progress) {
                            audio.setProgress(progress);
                            index = i;
                        }
                        break;
                    }
                }
            }

            if (index >= 0) {
                final int finalIndex = index;
                // Posted through runOnUiThread so the adapter is notified on the UI thread
                // whichever thread reported the progress.
                getActivity().runOnUiThread(() -> mAdapter.notifyItemChanged(finalIndex));
            }
        }
    }

    private void downloadAll() {
        // Needs network; the footer is removed before starting, so further gestures cannot start
        // the same downloads again.
        if (mPlaylist != null && isNetworkAvailable()) {
            trackAction("audio_guide", "28", "download_all");
            removeFooterDecoration();
            for (AudioGuide playListItem : mPlaylist) {
                // Passing true makes downloadAudio skip tracks already on disk and suppress
                // per-track tracking and playback.
                downloadAudio(playListItem, true);
            }
        }
    }

    /**
     * Remove footer decoration to avoid fire touch event,
     * when after download all files, the layout will be
     * moved and the decoration and the touch detector are not needed anymore.
     */
    private void removeFooterDecoration() {
        if (mRecyclerView != null && mDecor != null && mRecyclerViewGestureDetector != null) {
            mRecyclerView.removeItemDecoration(mDecor);
            mRecyclerView.removeOnItemTouchListener(this);
            mDecor = null;
        }
    }

    // # ON ITEM TOUCH LISTENER

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // When the detector built around the footer decoration reports a gesture, every track is
        // downloaded and the event is consumed so the list does not also handle it.
        if (mRecyclerViewGestureDetector != null && mRecyclerViewGestureDetector.onTouchEvent(e)) {
            downloadAll();
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // unimplemented
    }

    // # ON CONFIGURATION

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The preview layout moves on rotation, so after 250 ms the decoration is rebuilt from its
        // new bottom edge; this only happens while a decoration is still installed.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            // recreate the footer decoration with the new preview layout position after a short delay
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (mRecyclerView != null && mDecor != null) {
                    mRecyclerView.removeItemDecoration(mDecor);
                    mDecor = new StickyFooterDecoration(mAdapter, mPreviewLayout.getBottom());
                    mRecyclerView.addItemDecoration(mDecor);
                }
            }, 250);
        }
    }

    // # LIST ITEM ON ICON CLICK LISTENER

    @Override
    public void onIconClick(@NonNull IListContent item) {
        // The row icon requests a single download; for a track already on disk downloadAudio plays
        // it instead.
        if (item instanceof AudioGuide) {
            downloadAudio((AudioGuide)item, false);
        }
    }
}
