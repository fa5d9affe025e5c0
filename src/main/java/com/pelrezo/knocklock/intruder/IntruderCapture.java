/*
 * Saves a front-camera photo to app storage on each wrong entry when the intruder feature is
 * subscribed or the app was purchased, and counts the unseen photos in preferences. The camera is
 * opened and given an offscreen preview, a picture is taken, and its callback writes the JPEG,
 * raises the counter and releases the camera. A correct entry later shows that count and sets it
 * back to zero.
 */
package com.pelrezo.knocklock.intruder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.utils.LockUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a picture with the front camera on a wrong entry while the intruder feature is on, and
 * tells the user after the next correct entry.
 */
public class IntruderCapture {
    private static final String TAG = IntruderCapture.class.getName();

    public static void onWrongPattern(Context context, SharedPreferences prefs, int attempts,
                                      boolean isAppLock, String appName) {
        // Either the trial flag or the purchase flag is enough; with both off, no camera is
        // opened.
        if (!prefs.getBoolean("PREF_FEATURE_INTRUDER_SUBSCRIBED", false)
                && !prefs.getBoolean("isPurchased", false)) {
            return;
        }
        int frontCamera = findFrontCamera();
        // Devices without a front camera take no photo.
        if (frontCamera < 0) {
            return;
        }
        // The name holds the capture time in milliseconds and either the locked app's name or the
        // screen-lock label, so each capture gets its own file.
        final File picture = new File(context.getFilesDir(), "intruder_" + System.currentTimeMillis()
                + "_" + (isAppLock ? appName : context.getString(R.string.screen_lock)) + ".jpg");
        try {
            final Camera camera = Camera.open(frontCamera);
            // takePicture needs a running preview, so an offscreen SurfaceTexture stands in for a
            // visible preview surface.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera taken) {
                    try {
                        FileOutputStream out = new FileOutputStream(picture);
                        out.write(data);
                        out.close();
                        // The counter rises only after the file is written, so a failed write does
                        // not count as a photo.
                        prefs.edit().putInt("intruder_pictures_new",
                                prefs.getInt("intruder_pictures_new", 0) + 1).commit();
                    } catch (Exception e) {
                        LockUtils.sendAnalytics(TAG, "intruder picture not saved--" + e);
                    }
                    // The camera is released after both a saved and a failed write, so it is freed
                    // for other apps.
                    taken.release();
                }
            });
        } catch (Exception e) {
            // Failure to open or start the camera is only reported; the wrong-entry handling goes
            // on without a photo.
            LockUtils.sendAnalytics(TAG, "camera not available--" + e);
        }
    }

    private static int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the index of the first front-facing camera, or -1 when there is none.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    public static void onCorrectPattern(Context context, SharedPreferences prefs, boolean isAppLock,
                                        String appName) {
        int pictures = prefs.getInt("intruder_pictures_new", 0);
        // For example, three photos since the last unlock give one toast with 3, after which the
        // counter is 0 and the next unlock shows nothing.
        if (pictures > 0) {
            prefs.edit().putInt("intruder_pictures_new", 0).commit();
            LockUtils.showToast(context, context.getString(R.string.intruder_caught, pictures));
        }
    }
}
