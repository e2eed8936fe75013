/*
 * Shows two inline ad banners, one for portrait and one for landscape, inside a container that a
 * subclass passes to initAdView. initAdView finds both containers and ad views, sizes each ad from
 * the screen width in dp for its orientation, and tags each one so the shared load callbacks can
 * tell them apart. It starts loading only when getMasterTagId returns a positive id. The load
 * callbacks show or hide the matching container, resize the banner from its contract size and then
 * call onAdLoaded. Rotation and visibility callbacks swap which container is shown, and the
 * lifecycle methods pass resume, pause and destroy on to both ad views.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixridor.sdk.interfaces.AdListener;
import com.ixridor.sdk.interfaces.AdStateListener;
import com.ixridor.sdk.network.entities.BannerSizeEntity;
import com.ixridor.sdk.pub.views.AdInline;
import com.ixridor.sdk.utils.AdSize;
import com.ixridor.sdk.utils.SmartAdSize;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.widget.AdView;

public abstract class AbstractAdFragment extends AbstractBaseFragment implements AdListener, AdStateListener {

	public static final String TAG = "AdUpdate";
	private static final String PORTRAIT_TAG = "portrait";
	private static final String LANDSCAPE_TAG = "landscape";

	private LinearLayout mPortraitContainer;
	private LinearLayout mLandscapeContainer;
	private FrameLayout mAdContainer;

	private AdView mPortraitAd;
	private AdView mLandscapeAd;

	/**
	 * Nothing happens unless both ad views exist. The containers are still looked up, so
	 * changeVisibility can work even if loading never starts. Until this runs, the ad fields stay
	 * null and the lifecycle methods skip them.
	 */
	void initAdView(final FrameLayout adContainer) {
		if(adContainer == null) {
			return;
		}

		Log.d(TAG, "init");
		this.mAdContainer = adContainer;
		mPortraitContainer  = (LinearLayout) adContainer.findViewById(R.id.portraitContainer);
		mLandscapeContainer = (LinearLayout) adContainer.findViewById(R.id.landscapeContainer);

		mPortraitAd  = (AdView) adContainer.findViewById(R.id.adPortrait);
		mLandscapeAd = (AdView) adContainer.findViewById(R.id.adLandscape);

		if (mPortraitAd == null || mLandscapeAd == null) {
			return;
		}

		mPortraitAd.setAdSize(new AdSize(getMostFittingWidth(true), getHeight()));
		mLandscapeAd.setAdSize(new AdSize(getMostFittingWidth(false), getHeight()));

		// onAdLoadSuccess and onAdLoadFail compare against these tags to pick the container to
		// show or hide.
		mPortraitAd.setTag(PORTRAIT_TAG);
		mLandscapeAd.setTag(LANDSCAPE_TAG);

		mPortraitAd.addKeyValue("language", getString(R.string.lang));
		mLandscapeAd.addKeyValue("language", getString(R.string.lang));

		mPortraitAd.setListener(this);
		mPortraitAd.setStateListener(this);

		mLandscapeAd.setListener(this);
		mLandscapeAd.setStateListener(this);

		loadAd(mPortraitAd);
		loadAd(mLandscapeAd);
	}

    /**
     * Selects the most fitting "grid width" in dp for the given orientation.
     * Tablets may get 640 or 720, all other cases fall back to 300, 360 or 480.
     *
     * @param portrait true for the portrait width, false for the landscape width
     * @return the chosen ad width
     */
	private int getMostFittingWidth(final boolean portrait) {
		// Phone at 411 dp gives 360 (not below 360, below 480). A tablet at 800 dp gives 720. A
		// tablet at 600 dp misses both tablet ranges and falls through to 480.
		int width = portrait ? getAdWidthPortrait() : getAdWidthLandscape();

		if(isTablet()) {
			if(width >= 640 && width < 720) {
				return 640;
			} else if(width >= 720) {
				return 720;
			}
		}

		if(width < 360) {
			return 300;
		} else if(width < 480) {
			return 360;
		}

		return 480;
	}

	/**
	 * Banner height in dp: 100 on large or bigger screen layouts, 50 otherwise.
	 */
	private int getHeight() {
		return isTablet() ? 100 : 50;
	}

	@Override
	public void onAdLoadSuccess(AdInline adInline) {
		Log.d(TAG, "Success");
		if(adInline != null) {
			if(PORTRAIT_TAG.equals(adInline.getTag())) {
				if(mPortraitContainer != null) {
					mPortraitContainer.setVisibility(View.VISIBLE);
				}
				if(mPortraitAd != null) {
					setAdSize(mPortraitAd, true);
				}
			} else if(LANDSCAPE_TAG.equals(adInline.getTag())) {
				if(mLandscapeContainer != null) {
					mLandscapeContainer.setVisibility(View.VISIBLE);
				}
				if(mLandscapeAd != null) {
					setAdSize(mLandscapeAd, false);
				}
			}
		}
		// Runs even when adInline is null or its tag matches neither orientation.
		onAdLoaded();
	}

    @Override
    public void onAdLoadFail(AdInline adInline, String code) {
		Log.d(TAG, "Fail");
		// Only the failed banner's container is hidden, so no empty space is left; the other
		// orientation's container keeps its state.
		if(PORTRAIT_TAG.equals(adInline.getTag())) {
			if(mPortraitContainer != null) {
				mPortraitContainer.setVisibility(View.GONE);
			}
		} else if(LANDSCAPE_TAG.equals(adInline.getTag())) {
			if(mLandscapeContainer != null) {
				mLandscapeContainer.setVisibility(View.GONE);
			}
		}
        onAdLoaded();
	}

	@Override
	public void onAdOpen(final AdInline adInline) {

	}

	@Override
	public void onAdClose(final AdInline adInline) {

	}

    /**
     * Called after an ad has finished loading, successfully or not.
     * Subclasses may override this to adjust their layout.
     */
    protected void onAdLoaded() {}

	/**
	 * Retrieves the screen width as it is in portrait orientation.
	 *
	 * @return portrait screen width in dp
	 */
	private int getAdWidthPortrait() {
		int deviceOrientation = getResources().getConfiguration().orientation;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		// In landscape the physical height is the portrait width. Example: 1080 px at density
		// 2.625 gives 411 dp, with the cast truncating the fraction.
		int screenWidthPx = (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) ? dm.widthPixels : dm.heightPixels;
		return (int) (screenWidthPx / density);
	}

	/**
	 * Retrieves the screen width as it is in landscape orientation.
	 *
	 * @return landscape screen width in dp
	 */
	private int getAdWidthLandscape() {
		int deviceOrientation = getResources().getConfiguration().orientation;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		int screenWidthPx = (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) ? dm.heightPixels : dm.widthPixels;
		return (int) (screenWidthPx / density);
	}

	private void changeVisibility(int orientation) {
		if (mLandscapeContainer != null && mPortraitContainer != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mLandscapeContainer.setVisibility(View.GONE);
				mPortraitContainer.setVisibility(View.VISIBLE);
			} else {
				mPortraitContainer.setVisibility(View.GONE);
				mLandscapeContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A contract size of exactly 380x50 becomes a full-width banner: for a 411 dp portrait phone
	 * the size is 411x50. Any other contract size is used unchanged. With no contract size, both
	 * values stay -1 and the no-argument SmartAdSize is used.
	 */
	private void setAdSize(AdView adView, boolean isPortrait) {
		BannerSizeEntity bse = adView.getContractBannerSize();

		int bseWidth = -1;
		int bseHeight = -1;
		if (bse != null) {
			bseWidth = bse.getWidth();
			bseHeight = bse.getHeight();
		}

		int adWidth = -1;
		int adHeight = -1;
		if (bseWidth == 380 && bseHeight == 50) {
			adWidth = isPortrait ? getAdWidthPortrait() : getAdWidthLandscape();
			if (adWidth>0) {
				adHeight = getHeight();
			} else {
				// If the screen width in dp is not positive, the 380x50 contract size is kept.
				adWidth = bseWidth;
				adHeight = bseHeight;
			}
		} else {
			adWidth = bseWidth;
			adHeight = bseHeight;
		}

		if (adWidth != -1 && adHeight != -1) {
			adView.setAdSize(new SmartAdSize(adWidth, adHeight));
		} else {
			adView.setAdSize(new SmartAdSize());
		}

	}

	/**
	 * A non-positive id hides the whole ad container instead of loading, which removes both
	 * banners.
	 */
	private void loadAd(AdView adView) {
		int masterId = getMasterTagId();
		if(masterId > 0) {
			Log.d(TAG, "loadAd");
			adView.setMasterTagId(masterId);
			adView.loadAd();
		} else if(mAdContainer != null) {
			mAdContainer.setVisibility(View.GONE);
		}
	}

	/**
	 *
	 * @return value greater than 0 to enable advertising
	 */
	protected abstract int getMasterTagId();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only visibility switches on rotation; the sizes set in initAdView are not recomputed
		// here.
		changeVisibility(newConfig.orientation);
	}

	@SuppressWarnings("deprecation")
	private boolean isTablet() {
		// Large and xlarge screen layouts count as tablets.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPortraitAd != null) {
			mPortraitAd.onResume();
		}
		if (mLandscapeAd != null) {
			mLandscapeAd.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPortraitAd != null) {
			mPortraitAd.onPause();
		}
		if (mLandscapeAd != null) {
			mLandscapeAd.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPortraitAd != null) {
			// Both ad views are destroyed after the fragment's own teardown.
			mPortraitAd.destroy();
		}
		if (mLandscapeAd != null) {
			mLandscapeAd.destroy();
		}
	}

	@Override
	public void onAdVisibilityChange(AdInline adInline, boolean visible) {
		// Ignores which ad changed and the flag, and re-applies visibility for the current
		// orientation.
		changeVisibility(getResources().getConfiguration().orientation);
	}
}
