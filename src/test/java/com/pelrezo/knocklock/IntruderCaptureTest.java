/*
 * Checks that a wrong knock on the screen lock saves a front-camera picture only while the
 * intruder feature flag is set. Setup saves AB as the secret and registers camera 0 as
 * front-facing. Pictures are the files in the app's files directory whose names start with
 * intruder_.
 */
package com.pelrezo.knocklock;

import static com.pelrezo.knocklock.LockTestSupport.click;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.window;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IntruderCaptureTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.reset();
        prefs = app.getSharedPreferences("knocklock_pref", 0);
        prefs.edit().putString("knock_screelock_password", "AB").commit();
        // The shadow camera then reports one camera, at index 0, facing front.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    private View knockLock() {
        LockTestSupport.turnScreenOff();
        return window(0);
    }

    private File[] pictures() {
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("intruder_"));
    }

    @Test
    public void aWrongEntryIsPicturedWhileTheFeatureIsOnAndTheNextUnlockTellsOfIt() {
        prefs.edit().putBoolean("PREF_FEATURE_INTRUDER_SUBSCRIBED", true).commit();
        View lock = knockLock();
        // BB has the secret's length but differs, so it counts as one wrong entry and leaves one
        // picture.
        click(lock, R.id.knock_b, R.id.knock_b);
        assertEquals(1, pictures().length);
        // The file name ends with the screen lock's label and .jpg.
        assertEquals(true, pictures()[0].getName().endsWith("_" + app.getString(R.string.screen_lock) + ".jpg"));
        // 600 ms of looper time pass before the right entry is knocked.
        idle(600);
        click(lock, R.id.knock_a, R.id.knock_b);
        // The unlock's toast reports one caught picture.
        assertEquals(app.getString(R.string.intruder_caught, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheFeatureNoPictureIsTaken() {
        // The same wrong entry without the flag leaves no file.
        View lock = knockLock();
        click(lock, R.id.knock_b, R.id.knock_b);
        assertEquals(0, pictures().length);
    }
}
