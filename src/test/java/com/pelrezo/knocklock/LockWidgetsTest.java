/*
 * Tests smaller pieces on their own: the help overlay, the draggable floating widget, the camera
 * app list adapter, the privacy policy dialog and the music command helper. Each test resets the
 * singletons first, so overlays start with no views added. Results are read from the window list,
 * from view states, or from the broadcasts the shadow application records.
 */
package com.pelrezo.knocklock;

import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.window;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.customviews.FloatingWidget;
import com.pelrezo.knocklock.customviews.HelpOverlay;
import com.pelrezo.knocklock.dialog.PrivacyPolicyDialogFragment;
import com.pelrezo.knocklock.lockwidgets.CameraAppAdapter;
import com.pelrezo.knocklock.utils.LockUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockWidgetsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.reset();
    }

    @Test
    public void theHelpOverlayShowsItsMessageAndATouchDismissesIt() {
        HelpOverlay.getInstance(app).show("Knock twice");
        // The overlay's window view is itself a TextView.
        assertEquals("Knock twice", ((TextView) window(0)).getText().toString());
        // A down touch anywhere on it removes it.
        window(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theFloatingWidgetIsShownDraggedAndHidden() {
        FloatingWidget widget = FloatingWidget.getInstance(app);
        widget.show();
        // A shown widget starts at x = 200.
        assertEquals(200, ((WindowManager.LayoutParams) window(0).getLayoutParams()).x);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // A move to half the screen width plus 30 is expected to set x to 30, so x follows the
        // touch's offset from the centre.
        widget.getWidget().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width / 2 + 30, 400, 0));
        assertEquals(30, ((WindowManager.LayoutParams) window(0).getLayoutParams()).x);
        widget.hide();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theCameraAppListKeepsOneSelection() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        camera.nonLocalizedLabel = "Camera";
        CameraAppAdapter adapter = new CameraAppAdapter(app, new ResolveInfo[]{camera});
        // With one camera app the adapter counts three items, and position 2 is bound as that
        // app's row.
        assertEquals(3, adapter.getItemCount());
        FrameLayout parent = new FrameLayout(app);
        // Both holders use view type 0 and differ only in the position bound below.
        CameraAppAdapter.AppViewHolder none = adapter.inflateHolder(parent, 0);
        CameraAppAdapter.AppViewHolder app2 = adapter.inflateHolder(parent, 0);
        adapter.bindHolder(none, 0);
        adapter.bindHolder(app2, 2);
        // Before any pick, position 0 shows its mark and the app's row does not.
        assertEquals(View.VISIBLE, none.icon.getVisibility());
        assertEquals(View.INVISIBLE, app2.icon.getVisibility());
        // A tap on the label selects the app, and rebinding position 0 then hides its mark, so
        // only one row is marked.
        app2.label.performClick();
        assertEquals("com.android.camera", adapter.getSelectedApp());
        adapter.bindHolder(none, 0);
        assertEquals(View.INVISIBLE, none.icon.getVisibility());
    }

    @Test
    public void thePrivacyPolicyDialogShowsThePolicyAndCloses() {
        // A set-up activity supplies the fragment manager the dialog is shown through.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new PrivacyPolicyDialogFragment().show(activity.getSupportFragmentManager(), "privacy");
        // idle(0) runs the fragment transaction, so the dialog exists before it is read.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.privacy_policy_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void musicCommandsGoToTheMusicServiceOrAsAKeyToTheOnePlayer() {
        LockUtils.sendMusicCommand(app, "Android Music", 2);
        // Broadcasts are recorded in send order, so index 0 is the first command.
        Intent generic = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.music.musicservicecommand", generic.getAction());
        // A player not singled out gets the generic music service command, and index 2 maps to
        // next.
        assertEquals("next", generic.getStringExtra("command"));
        String player = "nws.musicplayer.mediaplayer.audioplayer.mp3player.ringtonemaker.music";
        // This player instead gets a media key broadcast addressed to its package, and index 0
        // maps to pause.
        LockUtils.sendMusicCommand(app, player, 0);
        Intent key = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(player, key.getPackage());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
    }
}
