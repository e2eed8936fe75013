/*
 * Runs barcode decoding inside a fragment by implementing the capture-activity interface that the
 * scanner library calls into. A Runnable on the main-thread Handler decodes one camera frame, then
 * posts itself again 150 ms later, but only while the fragment is resumed and mDecoding is true. A
 * decoded result clears mDecoding, which ends the loop, and restartPreviewAndDecode sets it again.
 * onPause removes the pending post, so no frame is decoded while the fragment is paused.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.ICaptureActivity;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.misalia.messefrankfurt.R;

/**
 * Base of the scanner screen, in the place of the scanner library's capture activity. While
 * resumed it looks at the camera's current frame every few milliseconds and decodes it; a result
 * goes to handleDecode and stops the decoding until restartPreviewAndDecode.
 */
public abstract class CaptureFragment extends AbstractBaseFragment implements ICaptureActivity {

    /**
     * Delay in milliseconds between two decode attempts.
     */
    private static final long DECODE_INTERVAL = 150;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader mReader = new MultiFormatReader();
    private CameraManager mCameraManager;
    private ViewfinderView mViewfinderView;
    /**
     * Starts true so the first onResume begins decoding; it is set false by a result and true by
     * restartPreviewAndDecode.
     */
    private boolean mDecoding = true;
    private boolean mResumed;

    private final Runnable mDecodeFrame = new Runnable() {
        @Override
        public void run() {
            // Decoding comes before rescheduling, so a result found here has already cleared
            // mDecoding and scheduleDecode posts nothing more.
            decodeFrame();
            scheduleDecode();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera manager needs the activity, so it is built once in onCreate.
        mCameraManager = new CameraManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_capture, container, false);
        mViewfinderView = (ViewfinderView) layout.findViewById(R.id.viewfinder_view);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        scheduleDecode();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        mHandler.removeCallbacks(mDecodeFrame);
    }

    private void scheduleDecode() {
        // Removing first keeps at most one decode pending, even when onResume and
        // restartPreviewAndDecode both schedule.
        mHandler.removeCallbacks(mDecodeFrame);
        if (mDecoding && mResumed) {
            mHandler.postDelayed(mDecodeFrame, DECODE_INTERVAL);
        }
    }

    /**
     * Does nothing while the camera sees no image or the image holds no code it can read.
     */
    private void decodeFrame() {
        LuminanceSource source = mCameraManager.buildLuminanceSource();
        if (source == null) {
            // A null source, meaning no camera frame is available yet, just waits for the next
            // attempt.
            return;
        }
        Result result = null;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // The reader is reset after every attempt, found or not, so state from one frame is
            // not carried into the next.
            mReader.reset();
        }
        if (result != null) {
            mDecoding = false;
            // Passes the result with no barcode image and a scale factor of 1.
            handleDecode(result, null, 1.0f);
        }
    }

    /**
     * Decodes the camera frames again after a result.
     */
    protected void restartPreviewAndDecode() {
        mDecoding = true;
        drawViewfinder();
        scheduleDecode();
    }

    // ICaptureActivity ---------------------------------------

    @Override
    public void finish() {
        if (getActivity() != null) {
            // Closing the scanner goes back through the activity's back handling, not by finishing
            // the activity.
            getActivity().onBackPressed();
        }
    }

    @Override
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    public boolean isPortraitMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public Handler getHandler() {
        // The library gets the same main-looper Handler that runs the decode loop.
        return mHandler;
    }

    @Override
    public void drawViewfinder() {
        if (mViewfinderView != null) {
            mViewfinderView.drawViewfinder();
        }
    }

    @Override
    public PackageManager getPackageManager() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity() != null ? getActivity().getPackageManager() : null;
    }

    @Override
    public void setResult(int resultCode, Intent intent) {
        // Ignored while the fragment has no activity.
        if (getActivity() != null) {
            getActivity().setResult(resultCode, intent);
        }
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return mViewfinderView;
    }
}
