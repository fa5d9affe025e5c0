/*
 * Walks through both lock flows and quick launch the way a user would, on a Robolectric phone of
 * 360x640 dp at xhdpi with native graphics so views really draw, and saves each screen as a
 * numbered PNG. run drives three parts in order. First come the knocklock launcher, its change
 * screen and its knock lock. Then, after a reset, come the knocklockapps settings with question
 * and pattern setup and the ScreenLockService lock. Last comes quick launch with contacts access
 * granted. picture and the printed knock results share the step counter, so files and output lines
 * form one numbered sequence.
 */
package com.pelrezo.knocklock;

import static com.pelrezo.knocklock.LockTestSupport.click;
import static com.pelrezo.knocklock.LockTestSupport.idle;
import static com.pelrezo.knocklock.LockTestSupport.windows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelrezo.knocklock.quicklaunch.QuickLaunchActivity;
import com.pelrezo.knocklockapps.CustomSettingActivity;
import com.pelrezo.knocklockapps.service.ScreenLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import common.PasswordSetupActivity;
import common.PatternSetupActivity;
import provider.ContactsProviderStub;
import provider.MediaProviderStub;

/**
 * The start command (see README): runs the app as a user would on Robolectric's phone and
 * writes a picture of each screen to target/screens/. Not a test: surefire's default names
 * leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    /**
     * The path is relative to the directory the run starts in.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Counts pictures and printed knock results alike; it is incremented before each use, so
     * numbering starts at 1.
     */
    private int step;

    /**
     * Measures and lays out root at exactly the display size, which is 720 x 1280 px for 360x640
     * dp at xhdpi's density of 2. It then waits for background images, draws into an ARGB_8888
     * bitmap and writes it as a PNG at quality 100. For example, the third picture, "knock-lock",
     * becomes "03-knock-lock.png"; saw is only printed.
     */
    private void picture(String name, View root, String saw) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // The wait runs after layout, so the views have their final size when the pre-draw
        // listeners fire.
        waitForImages(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++step, name));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("step " + step + ": " + saw + " -> " + file);
    }

    /** Lets Glide load the backgrounds, a bounded wait. */
    private static void waitForImages(View root) throws InterruptedException {
        // Fires pre-draw listeners by hand, since no real frame runs here; Glide waits for a
        // view's size through such a listener before it loads.
        root.getViewTreeObserver().dispatchOnPreDraw();
        ImageView background = (ImageView) root.findViewById(R.id.bg);
        // Runs at most 200 passes of 10 ms real sleep plus 10 ms of looper time, about 2 s. A root
        // without R.id.bg, or one whose image is already set, skips the wait.
        for (int i = 0; background != null && background.getDrawable() == null && i < 200; i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    /**
     * Takes the last entry of windows() as the window most recently added; it throws if no window
     * is up.
     */
    private static View topWindow() {
        return windows().get(windows().size() - 1);
    }

    /**
     * The decor view covers the whole activity window, so pictures include the toolbar as well as
     * the content.
     */
    private static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void run() throws Exception {
        // setUpPhone follows the reset so the apps, contacts and providers are in place before the
        // launcher opens anything.
        Application app = LockTestSupport.reset();
        setUpPhone();

        // 1. The current version, freshly installed
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher starts the service and then the change screen; each read pops one entry
        // from Robolectric's queue.
        Intent service = shadowOf(app).getNextStartedService();
        Intent change = shadowOf(app).getNextStartedActivity();
        // Built from the recorded intent so the change screen receives whatever extras the
        // launcher put on it.
        Activity knockChange = Robolectric.buildActivity(KnockLockChangeActivity.class, change).setup().get();
        picture("knock-change", content(knockChange), "the launcher started " + service.getComponent().getShortClassName()
                + " and opened the knock change screen");
        View root = content(knockChange);
        // A, B, C then next enters the knocks, and a second A, B, C then next confirms them before
        // the question page.
        click(root, R.id.knock_a, R.id.knock_b, R.id.knock_c, R.id.next, R.id.knock_a, R.id.knock_b, R.id.knock_c, R.id.next);
        ((EditText) knockChange.findViewById(R.id.answer)).setText("Rex");
        picture("knock-change-question", root, "the knocks A B C were taken twice; the security question follows");
        click(root, R.id.next);
        LockTestSupport.turnScreenOff();
        // The knocks just set are A B C, so "unlocked" is the expected printout.
        View lock = topWindow();
        picture("knock-lock", lock, "the screen turned off and the knock lock shows");
        click(lock, R.id.knock_a, R.id.knock_b, R.id.knock_c);
        System.out.println("step " + (++step) + ": knocked A B C: " + (windows().contains(lock) ? "still locked" : "unlocked"));

        // 2. The older version's settings, freshly installed
        LockTestSupport.reset();
        // Settings opens first. The setup screens are built on their own, and their results are
        // handed back to it with receiveResult in the order it asks for them: question, then
        // pattern.
        Activity settings = Robolectric.buildActivity(CustomSettingActivity.class).setup().get();
        Activity question = Robolectric.buildActivity(PasswordSetupActivity.class).setup().get();
        ((EditText) question.findViewById(R.id.setup_answer)).setText("Rex");
        picture("old-question", content(question), "its first start asks for the security question");
        click(content(question), R.id.setup_ok);
        shadowOf(settings).receiveResult(new Intent(settings, PasswordSetupActivity.class), Activity.RESULT_OK, null);
        Activity pattern = Robolectric.buildActivity(PatternSetupActivity.class).setup().get();
        // A, D, OK enters the pattern, and the same round below confirms it.
        click(content(pattern), R.id.pad_a, R.id.pad_d, R.id.pad_ok);
        picture("old-pattern", content(pattern), "then the pattern, A D, knocked once and asked again");
        click(content(pattern), R.id.pad_a, R.id.pad_d, R.id.pad_ok);
        shadowOf(settings).receiveResult(new Intent(settings, PatternSetupActivity.class), Activity.RESULT_OK, null);
        picture("old-settings", content(settings), "the settings screen, which started "
                + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        // The service is created before the broadcast so its screen-off receiver exists; idle(0)
        // then delivers the broadcast.
        Robolectric.buildService(ScreenLockService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        lock = topWindow();
        // The window view is given match-parent layout params so picture can measure it like an
        // activity page.
        View oldLock = lock;
        ((ViewGroup) oldLock).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        picture("old-lock", oldLock, "the screen turned off and the older knock lock shows");
        // These ids come from the knocklockapps R class, and A D matches the pattern set above.
        click(oldLock, com.pelrezo.knocklockapps.R.id.act_lock_screen_tv_a, com.pelrezo.knocklockapps.R.id.act_lock_screen_tv_d);
        System.out.println("step " + (++step) + ": knocked A D: " + (windows().contains(lock) ? "still locked" : "unlocked"));

        // 3. Quick launch, through the launcher icon now that the knocks are set
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // READ_CONTACTS was granted just before this, since QuickLaunchTest shows that without it
        // the quick launch screen has no tabs.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Discards the service start so the next started activity is quick launch.
        shadowOf(app).getNextStartedService();
        Activity quickLaunch = Robolectric.buildActivity(QuickLaunchActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle(0);
        picture("quick-launch-apps", content(quickLaunch), "the launcher opened quick launch: the apps tab");
        ((ViewPager) quickLaunch.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // setCurrentItem was passed false, so the contacts page shows without a scroll animation
        // and idle(0) is enough before the picture.
        idle(0);
        picture("quick-launch-contacts", content(quickLaunch), "the contacts tab, with the starred contacts");
    }

    /** The phone's launcher apps and contacts, and its contacts and media providers. */
    private static void setUpPhone() {
        // Installs three launcher apps and three contacts with numbers. The last addContact
        // argument is 1 for Ann Lee and Bob Stone and 0 for Cara Moss; in QuickLaunchTest, only a
        // contact with 1 is listed by default. The stub providers answer contacts and media
        // queries under their real authorities.
        LockTestSupport.installApp("com.facebook.katana", "Facebook");
        LockTestSupport.installApp("com.whatsapp", "WhatsApp");
        LockTestSupport.installApp("com.google.android.gm", "Gmail");
        ContactsProviderStub contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        LockTestSupport.addContact(contacts, 1, "Ann Lee", 101, "5550101", 1);
        LockTestSupport.addContact(contacts, 2, "Bob Stone", 102, "5550102", 1);
        LockTestSupport.addContact(contacts, 3, "Cara Moss", 103, "5550103", 0);
    }
}
