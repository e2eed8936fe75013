package com.misalia.messefrankfurt.widget;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.Trends;

import java.util.List;

/**
 * Full-screen dialog that pages through trend images. The data arrives only through setImages and
 * is kept in fields, not in arguments or saved state, so a recreated instance has none and
 * onResume dismisses it.
 */
public class SlideShowDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener {

    /**
     * The view pager.
     */
    private ViewPager mViewPager;

    /**
     * The images.
     */
    private List<Trends.Image> mImages;

    /**
     * The slide show adapter.
     */
    private SlideShowAdapter mAdapter;

    /**
     * The position of the iamge to show.
     */
    private int mPosition;

    /**
     * The app for file access.
     */
    private MesseFrankfurtApp mApp;

    /**
     * Loads trends.
     */
    private TrendLoader mTrendLoader;

    /**
     * The slide down up toolbar animation.
     */
    private Animation mToolbarSlideUp, mToolbarSlideDown;

    /**
     * The slide down up description animation.
     */
    private Animation mDescriptionSlideUp, mDescriptionSlideDown;

    /**
     * The toolbar layout.
     */
    private LinearLayout mToolbar;

    private ImageView mBackButton;

    /**
     * The gesture detector.
     */
    private GestureDetectorCompat mTapGestureDetector;

    /**
     * The title text view.
     */
    private TextView mTitle;

    /**
     * The description text view.
     */
    private TextView mDescription;

    /**
     * Static factory method to get an instance of the fragment.
     *
     * @return the new instance of the fragment.
     */
    public static SlideShowDialogFragment newInstace() {
        return new SlideShowDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme without a title bar, so the pager and overlays cover the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_slide_show, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.imageSlider);

        mTapGestureDetector = new GestureDetectorCompat(getActivity(), new TapGestureListener());
        // The detector only watches the stream. Returning false leaves the event to the ViewPager,
        // so swipes keep paging while taps still toggle the overlays.
        mViewPager.setOnTouchListener((v, event) -> {
            mTapGestureDetector.onTouchEvent(event);
            return false;
        });
        mToolbarSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_to_top);
        // All four animations report to this fragment. The callbacks tell them apart by reference,
        // so each must stay a separate instance.
        mToolbarSlideUp.setAnimationListener(this);
        mToolbarSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top);
        mToolbarSlideDown.setAnimationListener(this);
        mDescriptionSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        mDescriptionSlideUp.setAnimationListener(this);
        mDescriptionSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        mDescriptionSlideDown.setAnimationListener(this);

        mToolbar = (LinearLayout) view.findViewById(R.id.toolbar);
        mBackButton = (ImageView) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mTitle = (TextView) view.findViewById(R.id.title_text);
        mDescription = (TextView) view.findViewById(R.id.description);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses when setImages was not called or the position is negative. An empty list, or a
        // position at or past the list size, is not caught here and fails in updateInfoData.
        if (mApp == null || mImages == null || mPosition < 0) {
            dismiss();
        } else {
            mAdapter = new SlideShowAdapter(mApp, mImages);
            mViewPager.setAdapter(mAdapter);
            mViewPager.removeOnPageChangeListener(this);
            mViewPager.addOnPageChangeListener(this);
            // Jumping first and then updating explicitly is needed because ViewPager reports
            // onPageSelected only when the item changes. For position 0 no callback arrives.
            setCurrentItem(mPosition);
            updateInfoData(mPosition);
        }
    }

    /**
     * Sets current image by setting current page.
     *
     * @param position the page to show.
     */
    private void setCurrentItem(int position) {
        // false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(position, false);
    }

    /**
     * Sets fragment related neccessary data.
     *
     * @param images      the data holding all Images.
     * @param position    the position of image to show.
     * @param trendLoader the loader for the images.
     * @param app         the instance of the app for file access.
     */
    public void setImages(List<Trends.Image> images, int position, TrendLoader trendLoader, MesseFrankfurtApp app) {
        // References are only stored here. This must run before the dialog resumes.
        mApp = app;
        mImages = images;
        mPosition = position;
        mTrendLoader = trendLoader;
    }

    /**
     * Updates info data for a given position.
     */
    private void updateInfoData(int position) {
        // update title
        mTitle.setText((position + 1) + " " + getString(R.string.picture_count) + " " + mImages.size());
        // The position is zero-based but shown one-based. Position 2 of 10 images reads "3
        // <picture_count> 10".
        mDescription.setText(mImages.get(position).getDescription());
    }

    /*****************************************************
     * Simple touch listener class to show or hide the
     * toolbar and description on single tap.
     *****************************************************/
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Confirmed single taps come only after the double-tap timeout, so double taps and swipes
         * do not toggle. The toolbar's visibility decides for both views, so the description is
         * assumed to be in step with it.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // check if already displaying
            if (mToolbar.getVisibility() == View.VISIBLE) {
                mToolbar.startAnimation(mToolbarSlideUp);
                mDescription.startAnimation(mDescriptionSlideDown);
            } else {
                mToolbar.startAnimation(mToolbarSlideDown);
                mDescription.startAnimation(mDescriptionSlideUp);
            }
            return true;
        }
    }

    /****************************************
     * This class runs the slide show in full
     * screen view.
     ****************************************/
    public class SlideShowAdapter extends PagerAdapter {

        /***
         * Images to show.
         */
        private List<Trends.Image> mImages;

        /**
         * MesseFrankfurt Application for file access.
         */
        private final MesseFrankfurtApp mApp;

        /**
         * Constructor.
         *
         * @param app       the app fileholder.
         * @param filePaths the images.
         */
        public SlideShowAdapter(MesseFrankfurtApp app, List<Trends.Image> filePaths) {
            mApp = app;
            mImages = filePaths;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // create ImageView object
            ImageView view = (ImageView) LayoutInflater.from(mApp).inflate(R.layout.fragment_trends_image_fullscreen, container, false);
            String photo = mImages.get(position).getFile();
            if (photo != null && !photo.isEmpty()) {
                // Uses the fragment's loader from setImages, which this inner class reaches
                // through the outer instance.
                mTrendLoader.loadImageInto(getActivity(), photo, view);
                container.addView(view);
                return view;
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // remove view form container.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mImages.get(position).getDescription();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        updateInfoData(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // The back button is the only view that registers this listener.
        if (v == mBackButton) {
            dismiss();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // A view is made visible when its slide-in starts, so it is drawn during the animation.
        if (animation == mToolbarSlideDown) {
            mToolbar.setVisibility(View.VISIBLE);
        } else if (animation == mDescriptionSlideUp) {
            mDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A view is hidden only when its slide-out ends, so it stays visible while sliding away.
        if (animation == mToolbarSlideUp) {
            mToolbar.setVisibility(View.GONE);
        } else if (animation == mDescriptionSlideDown) {
            mDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
