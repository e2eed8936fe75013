// Stand-in for the ad SDK's inline banner view: a load shows a plain grey "Ad" placeholder banner and reports success.
package com.ixridor.sdk.pub.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ixridor.sdk.controllers.VisibilityStateController;
import com.ixridor.sdk.interfaces.AdListener;
import com.ixridor.sdk.interfaces.AdStateListener;
import com.ixridor.sdk.network.entities.BannerSizeEntity;
import com.ixridor.sdk.utils.AdSize;

import java.util.HashMap;

public class AdInline extends TextView {

    private AdListener mListener;
    private AdStateListener mStateListener;
    private int mMasterTagId;
    private AdSize mAdSize;
    private BannerSizeEntity mContractBannerSize;
    private final HashMap<String, String> mKeyValues = new HashMap<>();

    private final VisibilityStateController mVisibilityStateController = new VisibilityStateController(new VisibilityStateController.Listener() {
        @Override
        public void onVisibilityChange(boolean visibility) {
            if (mStateListener != null) {
                mStateListener.onAdVisibilityChange(AdInline.this, visibility);
            }
        }

        // Percentage changes are dropped in this stub; only the visible or hidden state reaches
        // the state listener.
        @Override
        public void onVisibilityPercentageChange(float percentage) {
        }
    });

    public AdInline(Context context) {
        super(context);
    }

    public AdInline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMasterTagId(int masterTagId) {
        mMasterTagId = masterTagId;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public void setStateListener(AdStateListener stateListener) {
        mStateListener = stateListener;
    }

    /**
     * Sizes in dp; a size that is not positive leaves the banner at the size its layout gives it.
     */
    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
        requestLayout();
    }

    public void addKeyValue(String key, String value) {
        // In this stub, key-values are stored but never sent anywhere.
        mKeyValues.put(key, value);
    }

    /**
     * The size of the loaded banner, null before a load.
     */
    public BannerSizeEntity getContractBannerSize() {
        return mContractBannerSize;
    }

    /**
     * Answers on the main thread once the view is attached. Without a master tag id the load fails.
     */
    public void loadAd() {
        post(new Runnable() {
            @Override
            public void run() {
                // Any positive master tag id loads. No server is asked, so this is the only way
                // the load can fail.
                if (mMasterTagId <= 0) {
                    if (mListener != null) {
                        mListener.onAdLoadFail(AdInline.this, "no master tag id");
                    }
                    return;
                }
                setText("Ad");
                setGravity(Gravity.CENTER);
                setTextColor(Color.DKGRAY);
                setBackgroundColor(Color.LTGRAY);
                // The contract size only echoes the requested AdSize: a SmartAdSize gives it -1
                // and -1, and no AdSize gives null.
                mContractBannerSize = mAdSize != null ? new BannerSizeEntity(mAdSize.getWidth(), mAdSize.getHeight()) : null;
                if (mListener != null) {
                    mListener.onAdLoadSuccess(AdInline.this);
                }
                mVisibilityStateController.setContainerVisibility(true);
            }
        });
    }

    public void onResume() {
        mVisibilityStateController.onResume();
    }

    public void onPause() {
        mVisibilityStateController.onPause();
    }

    public void destroy() {
        mVisibilityStateController.destroy();
        mListener = null;
        mStateListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize != null && mAdSize.getWidth() > 0 && mAdSize.getHeight() > 0) {
            float density = getResources().getDisplayMetrics().density;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize((int) (mAdSize.getWidth() * density), widthMeasureSpec), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize((int) (mAdSize.getHeight() * density), heightMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
