/*
 * Runs the dashboard screen: it tints its views from the fair configuration's colors, fills a
 * RecyclerView grid with the enabled dashboard items, shows a sliding beacon banner, and shows a
 * mini player for the app-wide audio guide. onAttach requires the host to implement the click
 * interface. onCreateView builds and tints the views. onResume reuses or loads the item list and
 * registers the beacon, audio and download listeners. onPause removes the beacon and download
 * listeners and cancels the progress timer, and onDetach clears the listener, the item list and
 * the audio callback. mItems and mAdapter are shared state: setData always replaces the adapter,
 * and each download registration must target the current one.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.BeaconApp;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.tools.FlutterTools;
import com.misalia.messefrankfurt.ui.activity.AbstractBaseActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.DashboardRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerItemDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives the callbacks of both banner animations; onAnimationStart and onAnimationEnd tell
 * mSlideUp and mSlideDown apart by identity.
 */
public class DashboardFragment extends AbstractAdFragment implements Animation.AnimationListener,
		BeaconApp.FairBeaconListener, CompoundButton.OnCheckedChangeListener,
		AudioGuideManager.AudioGuideListener, AbstractBaseActivity.OnAdViewUpdatedListener {

	/**
	 * The host activity must implement this, or onAttach throws; each adapter built in setData
	 * receives it to report item taps.
	 */
	public interface OnDashboardItemClickListener {
		void onDashboardItemClick(DashboardItem item);
	}

	private OnDashboardItemClickListener mListener;

	private ImageView mImageDashboard;

	private RecyclerView mRecyclerView;

	private TextView mBeaconInfo;

    private ImageView mCloseBeaconInfo;

	private LinearLayout mBeaconNotificationLayout;

	private Animation mSlideUp;

	private Animation mSlideDown;

	/**
	 * Last item list shown; null until loadData runs and again after onDetach, so onResume can
	 * rebuild from it instead of reloading.
	 */
	private List<DashboardItem> mItems;

	/**
	 * Replaced on every setData call, so download registration must always refer to the instance
	 * currently set on the RecyclerView.
	 */
	private DashboardRecyclerViewAdapter mAdapter;

	private LinearLayout mAudioInfoLayout;

	private LinearLayout mAudioControllLayout;

	private TextView mAudioTitle;

	private ImageView mAudioImage;

	private CheckBox mDropDownToggle;

	private SeekBar mSeekBar;

	private ImageView mSkipForward;

	private ImageView mSkipBackward;

	private ImageView mPlayPause;

	private TextView mCurrentTime;

	private TextView mTotalTime;

	private AudioGuideManager mAudioManager;

	/**
	 * At most one timer exists: updateTime cancels the previous one before scheduling, and onPause
	 * cancels it.
	 */
	private Timer mTimer;

	private RateManager mRateManager;

	/**
	 * Stays 0 when no fair configuration is available, because the fallback to white only runs
	 * inside the configuration branch.
	 */
	private int dashboardForeColor;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private View mDashboardFrame;

	public static DashboardFragment newInstance() {
		return new DashboardFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_dashboard, container, false);

		mImageDashboard = (ImageView) v.findViewById(R.id.dashboard_image);

		MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getActivity());
		FairConfiguration config = app != null ? app.getFairConfiguration()
				: null;

		if (config != null) {
			app.loadImageInto(config.getStyle().getDashboardUrl(),
					mImageDashboard);

			// A configured value of 0 counts as unset and falls back to white.
			if (config.getDashboardForeColor() != 0) {
				dashboardForeColor = config.getDashboardForeColor();
			} else {
				dashboardForeColor = Color.WHITE;
			}

		}

		mDashboardFrame = v.findViewById(R.id.dashboard_frame);
		// Computed from dashboardForeColor, so this must run after the configuration block above
		// has set it.
		mDashboardFrame.setBackgroundColor(TintUtils.setColorAlpha(TintUtils.opposingColor(dashboardForeColor), 175F));

		this.mRecyclerView = (RecyclerView) v.findViewById(R.id.dashboard_view);
		this.mRecyclerView.setBackgroundColor(Color.TRANSPARENT);

		if (mRecyclerView != null) {
			// Only a first layout manager; setData swaps in a GridLayoutManager once items are
			// available.
			mRecyclerView.setLayoutManager(new LinearLayoutManager(
					getActivity()));
			mRecyclerView.addItemDecoration(new DividerItemDecoration(
					getContext(), 0,
					dashboardForeColor));
			mRecyclerView.addItemDecoration(new DividerItemDecoration(
					getContext(), 1,
					dashboardForeColor));
		}

		int primary_font_color = getPrimaryForeColor();

		this.mBeaconNotificationLayout = (LinearLayout) v
				.findViewById(R.id.beaconNotification);
				mBeaconNotificationLayout.setBackgroundColor(getPrimaryColor());

		this.mBeaconInfo = (TextView) v.findViewById(R.id.beaconText);
		this.mBeaconInfo.setTextColor(primary_font_color);

		ImageView beaconNearByIcon = (ImageView) v.findViewById(R.id.beaconNearByIcon);
		TintUtils.tintImage(beaconNearByIcon, primary_font_color);

        this.mCloseBeaconInfo = (ImageView) v.findViewById(R.id.closeNotification);
        this.mCloseBeaconInfo.setColorFilter(primary_font_color);
        this.mCloseBeaconInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slides the banner away; onAnimationEnd then sets it to GONE.
                mBeaconNotificationLayout.startAnimation(mSlideDown);
            }
        });

        // The slide animations exist only when the app object was found; showNotification checks
        // mSlideUp for null before using them.
        if (app != null) {
			mSlideDown = AnimationUtils.loadAnimation(app, R.anim.slide_down);
			mSlideDown.setAnimationListener(this);

			mSlideUp = AnimationUtils.loadAnimation(app, R.anim.slide_up);
			mSlideUp.setAnimationListener(this);

            // Without BLE support the banner is hidden at once and never animated in.
            if (app.deviceIsBleReady()) {
                // beacons
                showNotification(app);
            } else {
                mBeaconNotificationLayout.setVisibility(View.GONE);
            }
        }

		// AUDIO GUIDE

		mAudioInfoLayout = (LinearLayout) v.findViewById(R.id.audioInfo);

		mAudioImage = (ImageView) v.findViewById(R.id.audio_image);

		mAudioTitle = (TextView) v.findViewById(R.id.audioTitle);

		mDropDownToggle = (CheckBox) v.findViewById(R.id.dropDownToggle);
		// The checkbox expands and collapses the player controls through onCheckedChanged.
		mDropDownToggle.setOnCheckedChangeListener(this);

		mAudioControllLayout = (LinearLayout) v
				.findViewById(R.id.audioControll);
		// Controls start collapsed even when a track is already playing; only the checkbox opens
		// them.
		mAudioControllLayout.setVisibility(View.GONE);

		mSeekBar = (SeekBar) v.findViewById(R.id.timeBar);
		final int highlight_color = getHighlightColor();
		// The progress bar and thumb are both tinted with the highlight color, like the three
		// control buttons below.
		mSeekBar.getProgressDrawable().setColorFilter(highlight_color,
				PorterDuff.Mode.SRC_IN);
		mSeekBar.getThumb().setColorFilter(highlight_color,
				PorterDuff.Mode.SRC_IN);
		mSeekBar.requestFocus();

		mSkipBackward = (ImageView) v.findViewById(R.id.skipBack);
		mSkipBackward.setColorFilter(highlight_color);

		mSkipForward = (ImageView) v.findViewById(R.id.skipForward);
		mSkipForward.setColorFilter(highlight_color);

		mPlayPause = (ImageView) v.findViewById(R.id.playPause);
		mPlayPause.setColorFilter(highlight_color);

		mCurrentTime = (TextView) v.findViewById(R.id.currentTime);

		mTotalTime = (TextView) v.findViewById(R.id.fullTime);

		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh starts an update check; onCheckForUpdatesFinished stops the spinner
		// again.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				checkForUpdates();
			}
		});

		SettingsManager settingsManager = MesseFrankfurtApp
				.getSettingsManager(getActivity());

		// The rating prompt is considered only when timeToShow allows it; the counter is updated
		// before the state check, and the manager is created lazily only with an activity and a
		// non-zero highlight color.
		if (settingsManager != null
				&& RateManager.timeToShow(settingsManager)) {
			RateManager.setDbCounter(1, settingsManager);
			boolean canShow = RateManager.checkRateState(settingsManager);

			if (canShow) {
				FragmentActivity activity = getActivity();

				if (mRateManager == null && activity != null
						&& getHighlightColor() != 0) {
					mRateManager = new RateManager(activity, getHighlightColor());
				}

				if (mRateManager != null) {
					mRateManager.showRatingPopUp();
				}
			}
		}

		initAdView((FrameLayout) v.findViewById(R.id.adContainer));

		return v;
	}

	/**
	 * Clears the refresh spinner whether or not the check failed, then hands the result to the
	 * base class.
	 */
	@Override
	protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		super.onCheckForUpdatesFinished(error);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The rebuild is posted 250 ms later on a handler for the current, main thread instead of
		// running inside the callback.
		if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateData();
				}
			}, 250);
		}
    }

    private void updateData() {
		// The download listener moves from the old adapter to the new one, and only while resumed,
		// as onResume and onPause register and remove the current adapter.
		DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
		if (downloadManager != null && mAdapter != null) {
			downloadManager.removeDownloadListener(mAdapter);
		}
		// A new adapter is built, and with it a new GridLayoutManager using the adapter's column
		// count at this moment, so the grid follows the new orientation.
		setData(mItems);
		if (downloadManager != null && mAdapter != null && isResumed()) {
			downloadManager.addDownloadListener(mAdapter);
		}
    }

	/**
	 * Stores the list even when the views or activity are missing, so a later resume can still
	 * rebuild from it.
	 */
	private void setData(List<DashboardItem> items) {
		this.mItems = items;

		if(mRecyclerView != null && getActivity() != null) {
			// The current listener, fore color and primary color are handed to each new adapter,
			// so color changes take effect only on the next rebuild.
			mAdapter = new DashboardRecyclerViewAdapter(getActivity(), items, mListener, dashboardForeColor, getPrimaryColor());
			mAdapter.setFrameLayout(mDashboardFrame);
			GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), mAdapter.getColumnCount());
			mRecyclerView.setLayoutManager(layoutManager);
			mRecyclerView.setAdapter(mAdapter);
		}
	}

	@Override
	public int getFragmentType() {
		return TYPE_MAIN;
	}

	@Override
	public void onResume() {
		super.onResume();

		MesseFrankfurtApp app = getFairApp();

		if (app != null) {
			// A kept list is reused; only a missing one goes back to the fair configuration.
			if (mItems != null) {
				setData(mItems);
			} else {
				loadData();
			}

            if (app.deviceIsBleReady()) {
				// While resumed, this fragment receives beacon events and the app's own beacon
				// notifications are turned off; onPause reverses both.
				app.setBeaconListener(this);

				// disable also previously enabled notifications
				// so they are not displayed while on views that show the notification
				app.disableNotifications();
            }

            isNetworkAvailable();

			setupAudioPlayer();

			// Registered after setData so the adapter that listens is the one just set; onPause
			// and updateData remove it again.
			DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
			if (downloadManager != null && mAdapter != null) {
				downloadManager.addDownloadListener(mAdapter);
			}

			// The nearby dialog appears only on a fair day with BLE ready and the
			// "nearby_foreground" setting false.
			if (app.isFairToday() && app.deviceIsBleReady() && !(app.getSettingsManager().getBooleanValue("nearby_foreground"))) {
				app.showNearbyDialog(getActivity());
			}
		}
	}

	/**
	 * Called on every resume: it shows the player when a track is playing, otherwise hides both
	 * player layouts, and re-registers this fragment as the audio listener.
	 */
	private void setupAudioPlayer() {
		MesseFrankfurtApp app = getFairApp();

		if (app != null) {
			this.mAudioManager = app.getAudioManager();

			if (mAudioManager.isPlaying()) {
				showMediaController(mAudioManager.getPlayingTrack());
			} else {
				mAudioInfoLayout.setVisibility(View.GONE);
				mAudioControllLayout.setVisibility(View.GONE);
			}

			mAudioManager.setAudioGuideListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		MesseFrankfurtApp app = getFairApp();

		if (app != null) {
            if (app.deviceIsBleReady()) {
				// Re-enables the notifications onResume disabled, so they show again while other
				// screens are active.
				app.enableNotifications();

				// don't need to listen anymore for anything on this view
				app.removeBeaconListener();
            }

			DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getActivity());
			if (downloadManager != null && mAdapter != null) {
				downloadManager.removeDownloadListener(mAdapter);
			}
		}

		// Stops the once-a-second UI updates while paused; a resume with a playing track restarts
		// them through showMediaController.
		destroyTimer();
	}

	private void loadData() {
		MesseFrankfurtApp app = getFairApp();

		if (app != null) {
			FairConfiguration fairConfiguration = getFairConfiguration();
			SettingsManager settings = app.getSettingsManager();

			if (fairConfiguration != null && settings != null) {
				// The key joins the prefix, the fair id and the language string; a fair id "42"
				// with language "de" gives "has_job_offers42de".
				final boolean has_job_offers = settings
						.getBooleanValue("has_job_offers"
								+ fairConfiguration.getId() + getString(R.string.lang));
				// The flag is written onto the configuration before the enabled items are fetched.
				fairConfiguration.setHasJobOffers(has_job_offers);

				List<DashboardItem> items = fairConfiguration.getEnabledDashboardItems();
				setData(items);

				// Flutter is initialized only when the "connect" item is enabled.
				if (fairConfiguration.isDashboardItemEnabled("connect")) {
					FlutterTools.startInitialization(getContext());
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnDashboardItemClickListener) {
			mListener = (OnDashboardItemClickListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnDashboardItemClickListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the list makes the next attach and resume reload the items from the
		// configuration.
		this.mListener = null;
		this.mItems = null;
		// The app-wide audio manager would otherwise keep calling this fragment.
		if (mAudioManager != null) {
			mAudioManager.setAudioGuideListener(null);
		}
	}

	private void showNotification(final MesseFrankfurtApp app) {
		// Does nothing unless the fair is today and the views and animations exist. Status 1 with
		// location on lists beacons; status 0 or location off shows an enable prompt; any other
		// status hides the banner.
		if (app != null && mBeaconNotificationLayout != null && mSlideUp != null && mBeaconInfo != null && app.isFairToday()) {
            int bluetooth_status = app.getBluetoothStatus();
            if (bluetooth_status == 1 && app.isLocationServicesEnabled()) {
				final ArrayList<BeaconListItemModel> items = app
						.getDetectedBeacons();
				int size = items.size();
				// Any detected beacon slides the banner in; the branches below set its text and
				// click action.
				if (size >= 1) {
					mBeaconNotificationLayout.startAnimation(mSlideUp);
				}
				if (size == 1) {
					// With one beacon the tap opens the tabs and then the detail fragment for its
					// id, tracking "id.trackingName".
					final BeaconListItemModel beacon = items.get(0);
					mBeaconInfo.setText(beacon.getDisplayTitle());

					this.mBeaconNotificationLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle args = new Bundle();
									args.putString("id", beacon.getId());
									showFragment(NearTabsFragment.class, null);
									showFragment(NearDetailsFragment.class, args);
									trackAction("dashboard_beacon_click",
											"32",
											String.format("%s.%s",
													beacon.getId(),
													beacon.getTrackingName()));
								}
							});
				} else if (size > 1) {
					// With several beacons the text is the count followed by a localized label,
					// for example "3 " plus that label.
					mBeaconInfo.setText(items.size() + " "
							+ getString(R.string.near_new_messages));

					this.mBeaconNotificationLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showFragment(NearTabsFragment.class, null);

									// Joins "id.trackingName" entries with ";" and drops the
									// trailing separator: beacons a/x and b/y give "a.x;b.y;",
									// trimmed to "a.x;b.y". The length check skips tracking when
									// the loop appended nothing.
									StringBuilder beaconTracking = new StringBuilder();

									for (BeaconListItemModel item : items) {
										String itemTracking = String.format(
												"%s.%s", item.getId(),
												item.getTrackingName());
										beaconTracking.append(itemTracking)
												.append(";");
									}

									if (beaconTracking.length() > 0) {
										String finalTrack = beaconTracking
												.substring(
														0,
														beaconTracking
																.length() - 1);
										trackAction(
												"dashboard_beacon_click",
												"32",
												finalTrack);
									}
								}
							});
				} else {
					// hide the notification only if currently is shown;
					if (mBeaconNotificationLayout.getVisibility() == View.VISIBLE) {
						mBeaconNotificationLayout.startAnimation(mSlideDown);
					}
				}
            } else if (bluetooth_status == 0 || !app.isLocationServicesEnabled()) {
                mBeaconNotificationLayout.startAnimation(mSlideUp);

                // The message names location as well as Bluetooth when location services are off.
                String message = getString(!app.isLocationServicesEnabled() ?
                        R.string.near_enable_bluetooth_and_location :
                        R.string.near_enable_bluetooth);
                mBeaconInfo.setText(message);
                mBeaconNotificationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for activation and slides the banner away in the same tap.
                        askForBLuetoothActivation();
                        mBeaconNotificationLayout.startAnimation(mSlideDown);
                    }
                });
            } else {
                // hide the notification if choosen off
                mBeaconNotificationLayout.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * After slide-up the banner becomes tappable; after slide-down it is set to GONE.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (mBeaconNotificationLayout != null) {
			if (animation == mSlideUp) {
				mBeaconNotificationLayout.setClickable(true);
			} else if (animation == mSlideDown) {
				mBeaconNotificationLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Slide-down disables taps as soon as it starts, and slide-up makes the banner visible before
	 * it moves in, so it is visible for the whole entry and never tappable while leaving.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		if (mBeaconNotificationLayout != null) {
			if (animation == mSlideDown) {
				mBeaconNotificationLayout.setClickable(false);
			} else if (animation == mSlideUp) {
				mBeaconNotificationLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Beacon additions and removals both refresh the banner through showNewNotification.
	 */
	@Override
	public void addBeacon(BeaconListItemModel item) {
		showNewNotification();
	}

	@Override
	public void removeBeacon(BeaconListItemModel item) {
		showNewNotification();
	}

    @Override
    public void onBluetoothStatusChange(boolean state) {
        MesseFrankfurtApp app = getFairApp();

        showNotification(app);
    }

    /**
     * A visible banner is refreshed after 5000 ms so the current message stays readable; a hidden
     * one is refreshed at once. Each event posts its own delayed refresh, so several events within
     * five seconds produce several refreshes.
     */
    private void showNewNotification() {
		if (mBeaconNotificationLayout != null) {
			if (mBeaconNotificationLayout.getVisibility() == View.VISIBLE) {
				mBeaconNotificationLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						showNotification(getFairApp());
					}
				}, 5000);
			} else {
				showNotification(getFairApp());
			}
		}
	}

	// AUDIO

	@Override
	public void onAudioPlay(AudioGuide track) {
		// If the player is already showing, only the image and title change; otherwise the full
		// controller is set up.
		if (mAudioInfoLayout != null) {
			if (mAudioInfoLayout.getVisibility() == View.VISIBLE) {
				updateTrack(track.getImage_small(), track.getTitle());
			} else {
				showMediaController(track);
			}
		}
	}

	@Override
	public void onAudioComplete() {
		hideMediaController();
	}

	// AUDIO CONTROLLS

	private void showMediaController(AudioGuide track) {
		// Sets up the whole player: it makes the info bar visible, attaches the button and seek
		// listeners, starts the timer and fills both time labels. It does nothing without a track
		// or the app.
		MesseFrankfurtApp app = getFairApp();

		if (mAudioInfoLayout != null && track != null && app != null) {
			mAudioInfoLayout.setVisibility(View.VISIBLE);
			mAudioControllLayout.bringToFront();

			if (mAudioManager == null) {
				this.mAudioManager = app.getAudioManager();
			}

			updateTrack(track.getImage_small(), track.getTitle());

			updatePlayPause();

			// Skip buttons move one track forward (+1) or back (-1) through playNext.
			mSkipForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playNext(1);
				}
			});

			mSkipBackward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playNext(-1);
				}
			});

			mPlayPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pauses when playing; resuming also restarts the timer, which replaces any
					// earlier one.
					if (!mAudioManager.isPlayPaused()) {
						mAudioManager.pausePlaying();
					} else {
						mAudioManager.resumePlaying();
						updateTime();
					}

					updatePlayPause();
				}
			});

			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// SeekBar progress is a percentage of the duration, seeked only when the drag
					// ends: 25 of 200000 ms gives 50000 ms.
					int fullTime = mAudioManager.getPlayDuration();
					if (fullTime > 0) {
						int addProgress = seekBar.getProgress() * fullTime
								/ 100;
						mAudioManager.setPlayTime(addProgress);
					}
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && mAudioManager != null
							&& mCurrentTime != null) {
						int fullTime = mAudioManager.getPlayDuration();
						// While dragging, only the label previews the target time; 25% of 200000
						// ms is 50000 ms, passed as 50 seconds.
						int addProgress = seekBar.getProgress() * fullTime
								/ 100;
						String timeString = mAudioManager
								.getPlayTimeString(addProgress / 1000);
						mCurrentTime.setText(timeString);
					}
				}
			});

			// Starts the ticks; the label is filled right away below so it is not empty before the
			// first tick reaches the UI thread.
			updateTime();

			// by default we show the full time first
			mCurrentTime.setText(mAudioManager.getPlayTimeString());
			mTotalTime.setVisibility(View.VISIBLE);
			mTotalTime.setText(mAudioManager.getPlayTimeString(track.getLength()));
		}
	}

	private void hideMediaController() {
		if (mAudioInfoLayout != null) {
			if (mAudioManager != null) {
				// Playback stops before the slide-out animation starts.
				mAudioManager.stopPlaying();
			}

			final Animation slideOut = AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_up_to_top);

			// Collapses the controls when the animation starts and hides the info bar once it
			// ends.
			slideOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (mAudioControllLayout != null) {
						mAudioControllLayout.setVisibility(View.GONE);
						mAudioControllLayout.clearFocus();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAudioInfoLayout.setVisibility(View.GONE);
				}
			});

			if (slideOut != null) {
				mAudioInfoLayout.startAnimation(slideOut);
			} else {
				mAudioInfoLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Showing the controls brings them in front of the other views each time.
		if (isChecked) {
			mAudioControllLayout.setVisibility(View.VISIBLE);
			mAudioControllLayout.bringToFront();
		} else {
			mAudioControllLayout.setVisibility(View.GONE);
		}
	}

	private void updatePlayPause() {
		if (mPlayPause != null && mAudioManager != null) {
			// The button shows pause while playing and play while paused; the tint is applied
			// again after each image change.
			if (!mAudioManager.isPlayPaused()) {
				mPlayPause.setImageResource(R.drawable.ic_audio_pause);
			} else {
				mPlayPause.setImageResource(R.drawable.ic_audio_play);
			}

			mPlayPause.setColorFilter(getHighlightColor());
		}
	}

	private void updateTime() {
		// Runs on the Timer's thread and posts to the UI thread, skipping ticks while detached.
		// Played 30000 of 120000 ms shows "- " plus 90 seconds and progress 25; an unknown
		// duration of 0 hides the total and resets the bar.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCurrentTime.setText(mAudioManager
									.getPlayTimeString());
							int playTime = mAudioManager.getPlayTime();
							int fullLength = mAudioManager.getPlayDuration();

							if (fullLength > 0) {
								String remaining = mAudioManager
										.getPlayTimeString(
												(fullLength - playTime) / 1000);

								mTotalTime.setVisibility(View.VISIBLE);
								mTotalTime.setText("- " + remaining);
								mSeekBar.setProgress((playTime * 100)
										/ fullLength);
							} else {
								mTotalTime.setVisibility(View.INVISIBLE);
								mSeekBar.setProgress(0);
							}
						}
					});
				}
			}
		};

		// only one timer may run, otherwise earlier ones can no longer be cancelled
		destroyTimer();
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(task, 0L, 1000L);
	}

	/**
	 * Cancels and drops the timer; safe to call when none exists.
	 */
	private void destroyTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Moves by mov tracks, then reads the track the manager now plays to refresh the icon, image
	 * and title.
	 */
	private void playNext(int mov) {
		mAudioManager.playNext(mov);
		updatePlayPause();
		AudioGuide track = mAudioManager.getPlayingTrack();
		updateTrack(track.getImage_small(), track.getTitle());
	}

	/**
	 * Nothing is updated when the app object is missing.
	 */
	private void updateTrack(String image, String title) {
		MesseFrankfurtApp app = getFairApp();

		if (app != null) {
			if (this.mAudioImage != null) {
				app.loadLogoInto(image, mAudioImage);
			}

			if (mAudioTitle != null) {
				mAudioTitle.setText(title);
			}
		}
	}

	@Override
	public void onAudioError(String message) {
		// Audio errors are shown only when the host is a MainActivity; other hosts drop the
		// message.
		if(getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showNotification(message);
		}
	}

	@Override
	public void onAdViewUpdated() {
		// Setting the same adapter again makes RecyclerView drop and rebind all item views.
		if (mRecyclerView != null && mAdapter != null) {
			mRecyclerView.setAdapter(mAdapter);
		}
	}

	@Override
	protected int getMasterTagId() {
		// The ad tag comes from an integer resource.
		return getResources().getInteger(R.integer.ad_dashboard);
	}

	@Override
	protected void onAdLoaded() {
		super.onAdLoaded();

		// After an ad loads, the adapter is set again so the items are rebound, as in
		// onAdViewUpdated.
		if (mRecyclerView != null && mAdapter != null) {
			mRecyclerView.setAdapter(mAdapter);
		}
	}
}
