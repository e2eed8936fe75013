/*
 * Declares the operations that scanning code needs from the screen hosting it: camera and handler
 * access, orientation, viewfinder drawing, and receiving a decoded result with its bitmap and
 * scale factor. It also includes Activity-style finishing, result and navigation calls.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;

public interface ICaptureActivity {
    void finish();

    CameraManager getCameraManager();

    boolean isPortraitMode();

    Handler getHandler();

    void drawViewfinder();

    PackageManager getPackageManager();

    void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);

    void startActivity(Intent intent);

    void setResult(int resultOk, Intent intent);

    ViewfinderView getViewfinderView();
}
