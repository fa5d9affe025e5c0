/*
 * Static helpers for a lock-screen app. They choose a background (a bundled drawable, the device
 * wallpaper or a saved image URI) from the "knocklock_pref" settings and load it into an
 * ImageView: applyTheme dispatches to loadThemeIntoView, which maps stored theme ids through
 * getThemeDrawableId. They build WindowManager parameters for overlay and lock windows;
 * createLockLayoutParams checks isWallpaperThemeSelected, and deactivateLock reuses those
 * parameters before removing the lock view. The rest detect foreground apps, launch system
 * screens, calls, store and email intents, broadcast media commands and read device facts. The
 * shared static state is the theme rotation counter and the cached quote array with its locale.
 */
package com.pelrezo.knocklock.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrezo.knocklock.R;
import com.pelrezo.knocklock.applock.AppLockManager;
import com.pelrezo.knocklock.service.LockService;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Every member used here is static, so callers need no instance; the theme counter and quote cache
 * below are shared by all callers in the process.
 */
public class LockUtils implements LockCallback {
    /**
     * Index i holds the drawable that getThemeDrawableId returns for id i + 1, so bg1 is id 1 and
     * bg_trans is id 14.
     */
    public static final int[] themeIds = {
            R.drawable.bg1,
            R.drawable.bg2,
            R.drawable.bg3,
            R.drawable.bg4,
            R.drawable.bg5,
            R.drawable.bg6,
            R.drawable.bg7,
            R.drawable.bg8,
            R.drawable.bg9,
            R.drawable.bg10,
            R.drawable.bg11,
            R.drawable.bg12,
            R.drawable.bg13,
            R.drawable.bg_trans
    };
    /**
     * Same order as themeIds plus bg_random as a fifteenth entry; getThemeDrawableId's case 15
     * reads only the first 13 slots from it.
     */
    public static final int[] themeIdsWithRandom = {
            R.drawable.bg1,
            R.drawable.bg2,
            R.drawable.bg3,
            R.drawable.bg4,
            R.drawable.bg5,
            R.drawable.bg6,
            R.drawable.bg7,
            R.drawable.bg8,
            R.drawable.bg9,
            R.drawable.bg10,
            R.drawable.bg11,
            R.drawable.bg12,
            R.drawable.bg13,
            R.drawable.bg_trans,
            R.drawable.bg_random
    };
    public static final String[] musicPlayerNames = {"None", "Android Music",
            "Google Play Music", "New Wave Music"};
    /**
     * Counts every id 15 lookup across all callers and is never reset, so each call advances the
     * rotation by one.
     */
    private static int themeRotationIndex = 0;
    private static Random random;
    /**
     * Cache for getRandomQuote; quotes is reloaded only when the stored LOCALE differs from
     * localeCode.
     */
    private static String[] quotes;
    private static String localeCode;

    /**
     * Maps a stored theme id to a drawable resource: ids 1 to 13 give bg1 to bg13, 14 gives
     * bg_trans and 15 rotates. Any other id, such as 0 or 16, falls through the switch and returns
     * the bg3 default.
     */
    public static int getThemeDrawableId(int id) {
        int drawable = R.drawable.bg3;
        switch (id) {
            case 1:
                drawable = R.drawable.bg1;
                break;
            case 2:
                drawable = R.drawable.bg2;
                break;
            case 3:
                drawable = R.drawable.bg3;
                break;
            case 4:
                drawable = R.drawable.bg4;
                break;
            case 5:
                drawable = R.drawable.bg5;
                break;
            case 6:
                drawable = R.drawable.bg6;
                break;
            case 7:
                drawable = R.drawable.bg7;
                break;
            case 8:
                drawable = R.drawable.bg8;
                break;
            case 9:
                drawable = R.drawable.bg9;
                break;
            case 10:
                drawable = R.drawable.bg10;
                break;
            case 11:
                drawable = R.drawable.bg11;
                break;
            case 12:
                drawable = R.drawable.bg12;
                break;
            case 13:
                drawable = R.drawable.bg13;
                break;
            case 14:
                drawable = R.drawable.bg_trans;
                break;
            // Example: when themeRotationIndex is 14, 14 % 13 = 1 selects bg2 and the counter
            // becomes 15, so the next call gives bg3.
            case 15:
                // Cycle through the 13 bundled backgrounds
                drawable = themeIdsWithRandom[themeRotationIndex++ % 13];
                break;
        }
        return drawable;
    }

    /**
     * Returns the shorter side in pixels whatever the orientation; for a 1080 x 1920 display it
     * returns 1080.
     */
    public static int getMinScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        return metrics.heightPixels < metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;
    }

    /**
     * Full-screen, opaque overlay window parameters of TYPE_PHONE.
     */
    public static WindowManager.LayoutParams createOverlayLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.OPAQUE);

        // This assignment replaces the flags given to the constructor, so these three flags are
        // the final set.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        return params;
    }

    /**
     * Lock window parameters: the three-argument constructor takes type, flags and format and
     * leaves width and height at MATCH_PARENT. A translucent format lets the dim or the wallpaper
     * show through.
     */
    @SuppressLint("NewApi")
    public static WindowManager.LayoutParams createLockLayoutParams(SharedPreferences prefs) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                getTranslucentFormat());

        // Overwrites the constructor flags; the dim flag below is OR-ed onto this set.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Above API 18, a scrim of 0.57 dims whatever lies behind the lock window, unless the
        // transparent bundled theme is selected.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2
                && !LockUtils.isWallpaperThemeSelected(prefs)) {
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = .57f;
        }
        params.windowAnimations = android.R.style.Animation_Toast;
        return params;
    }

    /**
     * The pattern follows SimpleDateFormat rules in the default locale; an invalid pattern makes
     * the constructor throw IllegalArgumentException.
     */
    public static String formatCurrentDate(String format) {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Opens the system page where the user can allow this package to draw over other apps; that
     * action exists from API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"
                + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void showToastResource(Context context, int resourceId) {
        Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the lock view from the window manager. It first applies fresh lock parameters with a
     * changed windowAnimations value and only then removes the view.
     */
    public static void deactivateLock(Context context, SharedPreferences prefs,
                                      View rootView) {
        try {
            WindowManager wm = getWindowManager(context);
            WindowManager.LayoutParams params = createLockLayoutParams(prefs);
            params.windowAnimations = 2;
            wm.updateViewLayout(rootView, params);
            wm.removeView(rootView);
        } catch (Exception e) {
            // Any failure, such as a view that is not attached, is handed to sendAnalytics and
            // otherwise swallowed, so the caller never sees it.
            sendAnalytics("KNOCK LOCK",
                    "catch block deactivate lock---" + e);
        }
    }

    /**
     * Loads a bundled theme, using separate preference keys for app lock and screen lock. The
     * wallpaper drawable is preferred when the resolved id is bg_trans. If the wallpaper is not a
     * BitmapDrawable, the ClassCastException is caught and the Glide path is used.
     */
    private static void loadThemeIntoView(Context context, SharedPreferences pref, boolean isForApplock,
                                          ImageView view, boolean isOwnApp) {
        int imageId;
        BitmapDrawable drawable = null;
        if (isForApplock) {
            imageId = getThemeDrawableId(pref.getInt(
                    "applock_theme_id", 3));
            if (imageId == R.drawable.bg_trans) {
                try {
                    drawable = (BitmapDrawable) WallpaperManager
                            .getInstance(context).getDrawable();
                } catch (Exception e) {
                    drawable = null;
                }
            }
        } else {
            imageId = getThemeDrawableId(pref.getInt(
                    "screenlock_theme_id", 3));
            // On the screen lock path the wallpaper is fetched only when isOwnApp is set;
            // otherwise bg_trans goes through Glide like any other resource.
            if ((isOwnApp && imageId == R.drawable.bg_trans)) {
                try {
                    drawable = (BitmapDrawable) WallpaperManager
                            .getInstance(context).getDrawable();
                } catch (Exception e) {
                    drawable = null;
                }
            }
        }
        // If the screen lock type is not 1, bg_trans becomes bg3 for Glide. A wallpaper drawable
        // already fetched above still wins, because it is checked first below.
        if (pref.getInt("current_screenlock_type", 1) != 1
                && imageId == R.drawable.bg_trans) {
            imageId = R.drawable.bg3;

        }

        // Example: app lock with theme id 14 and a bitmap wallpaper shows the wallpaper directly;
        // with theme id 5, Glide loads bg5 center-cropped.
        if (drawable != null) {
            view.setImageDrawable(drawable);
        } else {
            Glide.with(
                    view.getContext())
                    .load(imageId)
                    .centerCrop().into(view);
        }
    }

    /**
     * Picks the background source from the "..._theme_selected_from" preference, which defaults to
     * 23 (bundled themes), reading the app lock or screen lock keys according to isForApplock.
     */
    public static void applyTheme(Context context, ImageView view,
                                  boolean isForApplock, boolean isOwnApp) {
        SharedPreferences pref = context.getSharedPreferences(
                "knocklock_pref", Context.MODE_PRIVATE);
        int selection;
        if (isForApplock) {
            selection = pref.getInt(
                    "applock_theme_selected_from",
                    23);

        } else {
            selection = pref.getInt(
                    "screenlock_theme_selected_from",
                    23);

        }

        // 23 uses a bundled theme, 24 the device wallpaper, and 25 or 26 a saved image path. Any
        // other value leaves the view unchanged.
        switch (selection) {
            case 23:
                loadThemeIntoView(context, pref, isForApplock, view, isOwnApp);
                break;
            case 24:
                Drawable drawable;
                try {
                    drawable = WallpaperManager
                            .getInstance(context).getDrawable();
                    view.setImageDrawable(drawable);
                } catch (Exception e) {
                    // If reading the wallpaper throws, bg1 is shown instead.
                    view.setImageResource(R.drawable.bg1);
                }
                break;
            case 25:
            case 26:
                String path;
                if (isForApplock) {
                    path = pref.getString(
                            "applock_theme_path",
                            "");
                } else {
                    path = pref.getString("screenlock_theme_path",
                            "");
                }
                // The path defaults to "", so an unset path still reaches Glide as a parsed Uri.
                Uri uri = Uri.parse(path);
                loadImageUri(uri, view);
                break;
        }
    }

    public static void showToast(Context context, String feedback) {
        Toast.makeText(context,
                feedback, Toast.LENGTH_SHORT).show();
    }

    /**
     * Broadcasts a playback command: 0 pause, 1 play/pause toggle, 2 next, 3 previous. Most
     * packages get the legacy music service intent with a string "command" extra.
     */
    public static void sendMusicCommand(Context context, String pkg, int command) {

        String app_service = "com.android.music.musicservicecommand";
        String command_object = "command";
        boolean anyPlayer = false;
        // For this one package the intent becomes a media-button broadcast limited by setPackage
        // to that player. Its extra is a KEY_DOWN KeyEvent instead of a string.
        if (pkg.equalsIgnoreCase("nws.musicplayer.mediaplayer.audioplayer.mp3player.ringtonemaker.music")) {
            anyPlayer = true;
            app_service = Intent.ACTION_MEDIA_BUTTON;
            command_object = Intent.EXTRA_KEY_EVENT;
        }
        Intent intent = new Intent(app_service);
        if (anyPlayer) {
            intent.setPackage("nws.musicplayer.mediaplayer.audioplayer.mp3player.ringtonemaker.music");
        }
        // A command outside 0 to 3 adds no extra, but the intent is still broadcast below.
        switch (command) {
            case 0:
                if (anyPlayer)
                    intent.putExtra(command_object, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                else
                    intent.putExtra(command_object, "pause");
                break;

            case 1:
                if (anyPlayer)
                    intent.putExtra(command_object, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                else
                    intent.putExtra(command_object, "togglepause");
                break;

            case 2:
                if (anyPlayer)
                    intent.putExtra(command_object, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                else
                    intent.putExtra(command_object, "next");
                break;

            case 3:
                if (anyPlayer)
                    intent.putExtra(command_object, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                else
                    intent.putExtra(command_object, "previous");
                break;
        }
        context.sendBroadcast(intent);
    }

    /**
     * Glide loads the URI asynchronously, center-cropped and scaled to the view's size.
     */
    private static void loadImageUri(Uri path, ImageView playerBackground) {
        Glide
                .with(playerBackground.getContext())
                .load(path)
                .centerCrop().into(playerBackground);
    }

    /**
     * Places a call directly with ACTION_CALL, which needs the CALL_PHONE permission. The new-task
     * flag lets it start from a non-activity context such as a service. The extras ask for the
     * first SIM slot.
     */
    public static void callNumber(String number, Context context) {
        Intent intent = new Intent(Intent.ACTION_CALL).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse("tel:" + number));
        intent.putExtra("com.android.phone.extra.slot", 0);
        intent.putExtra("simSlot", 0); // 0-sim one; 1-sim two;
        context.startActivity(intent);
        // After the call intent is started, the app lock manager is told about the outgoing call
        // and the service's static callInProgress flag is set.
        AppLockManager.getInstance(context).onOutgoingCall();
        LockService.callInProgress = true;

    }

    public static void sendAnalytics(String title, String message) {

    }

    /**
     * Collects, without duplicates, the packages of every running process whose importance is
     * IMPORTANCE_FOREGROUND. It returns an empty array when the system returns no process list.
     */
    public static String[] getForegroundPackages(ActivityManager activityManager) {
        Set<String> pkgs = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> infos = activityManager
                .getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    pkgs.addAll(Arrays.asList(info.pkgList));
                }
            }
            infos.clear();
        }
        // While one of the app's own packages is in the foreground, com.android.vending is dropped
        // from the result.
        if (pkgs.contains("com.pelrezo.knocklock")
                || pkgs.contains("com.pelrezo.knocklockapps")) {
            pkgs.remove("com.android.vending");
        }
        // The array is copied out before the set is cleared, so clearing does not affect the
        // returned array.
        String pkgsArray[] = pkgs.toArray(new String[pkgs.size()]);
        pkgs.clear();
        return pkgsArray;
    }

    /**
     * Returns the longer side in pixels; for a 1080 x 1920 display it returns 1920.
     */
    public static int getMaxScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;
    }

    private static Uri buildMarketUri(String pub) {
        return Uri.parse("market://search?q=pub:" + pub);
    }


    /**
     * A fixed list of fifteen package names, such as calendar, browser, messaging, camera, mail
     * and social apps, in a fixed order.
     */
    public static ArrayList<String> getDefaultAppPackages() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("com.android.calendar");
        list.add("com.google.android.calendar");
        list.add("com.android.browser");
        list.add("com.android.chrome");
        list.add("com.android.mms");//basic sms
        list.add("com.instagram.android");
        list.add("com.linkedin.android");
        list.add("com.twitter.android");
        list.add("com.android.camera");
        list.add("com.android.gallery");
        list.add("com.google.android.talk");//chat
        list.add("com.android.email");
        list.add("com.google.android.gm");
        list.add("com.whatsapp");
        list.add("com.facebook.katana");
        return list;
    }


    /**
     * The duration is in milliseconds. A NullPointerException, for example from a missing vibrator
     * service, is swallowed, so the call does nothing.
     */
    public static void vibrate(Context context, int duration) {
        Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        try {
            vibrator.vibrate(duration);
        } catch (NullPointerException e) {
        }
    }

    public static void openPlayStoreForPublisher(Context context,
                                                 String publisher) {
        try {
            Intent marketIntent = new Intent(
                    Intent.ACTION_VIEW,
                    buildMarketUri(publisher));
            context.startActivity(marketIntent);
        } catch (Exception e) {
            showToastResource(context, R.string.playstore_not_installed);
        }
    }

    /**
     * True only when the screen lock uses bundled themes (23) with theme id 14, which
     * getThemeDrawableId maps to bg_trans.
     */
    public static boolean isWallpaperThemeSelected(SharedPreferences prefs) {

        return prefs.getInt("screenlock_theme_selected_from",
                23) == 23
                && prefs.getInt("screenlock_theme_id", 3) == 14;
    }

    private static int getTranslucentFormat() {
        return PixelFormat.TRANSLUCENT;
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Reads the platform's status_bar_height dimen; returns 0 when the identifier is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public static void goToHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns 0 if the package's own info cannot be found.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;

    }

    /**
     * Opens a mail chooser addressed to the support address. It returns false, after a toast, only
     * when no activity can handle the chooser.
     */
    public static boolean sendFeedbackEmail(Context context) {
        boolean success = true;
        String address = "support@mail.example";
        String[] to = {address};
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("message/rfc822");

        // Subject shape: "<app name>:<version code>:<SDK level>:<manufacturer>-<model>", which
        // identifies the build and device.
        String subject = context.getString(R.string.app_name) + ":"
                + getVersionCode(context) + ":" + Build.VERSION.SDK_INT + ":" + Build.MANUFACTURER
                + "-" + Build.MODEL;

        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Intent emailMsg = Intent.createChooser(intent, context.getString(R.string.send_mail_));
            emailMsg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emailMsg);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, R.string.there_is_no_email_client_installed_, Toast.LENGTH_SHORT).show();
            success = false;
        }
        return success;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    public static void closeSystemDialogs(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * True when the mobile or the Wi-Fi network reports CONNECTED. A null NetworkInfo or any
     * exception gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkConnected = false;
        try {

            ConnectivityManager conManager;
            NetworkInfo mobile, wifi;

            conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mobile != null
                    && mobile.getState() == NetworkInfo.State.CONNECTED) {
                networkConnected = true;
            } else if (wifi != null
                    && wifi.getState() == NetworkInfo.State.CONNECTED) {
                networkConnected = true;
            } else {
                networkConnected = false;
            }

        } catch (Exception e) {

        }
        return networkConnected;
    }

    /**
     * Tries the usage access screen first, then the security settings, then the main settings
     * page, moving on each time the previous activity fails to start. If all three fail, nothing
     * happens.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openUsageAccessSettings(Context context) {

        try {
            Intent intent = new Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(
                        Settings.ACTION_SECURITY_SETTINGS);
                context.startActivity(intent);
            } catch (Exception e1) {
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                } catch (Exception e2) {

                }
            }
        }
    }

    /**
     * Returns the package with the latest last-used time among daily usage stats. It returns null
     * below API 21 or when the query returns no entries, as it does without usage access.
     */
    @SuppressLint("NewApi")
    public static String getForegroundAppPackage(Context context) {
        String currentApp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The query window is the last 5 minutes: 1000 * 60 * 5 = 300000 ms before now.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000 * 60 * 5, time);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    // Entries are keyed by last-used time, so when two share a timestamp the later
                    // one in the list replaces the earlier one.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();
                }
            }
        }
        return currentApp;
    }

    /**
     * Returns a random entry from the quotes array resource. Random is created lazily and kept for
     * later calls.
     */
    public static String getRandomQuote(Context context) {
        if (random == null) {
            random = new Random();
        }

        String storedLocale = context.getSharedPreferences(
                "knocklock_pref", Context.MODE_PRIVATE).getString(
                "LOCALE", "en");
        // The array is reloaded on the first call and whenever the stored LOCALE changes. Example:
        // a change from "en" to another code triggers a fresh read from resources.
        if (TextUtils.isEmpty(localeCode) ||
                !localeCode.equals(storedLocale)) {
            localeCode = storedLocale;
            quotes = context.getResources().getStringArray(R.array.arr_quotes);
        }

        // nextInt needs a positive bound, so the quotes array must not be empty.
        int index = random.nextInt(quotes.length);
        return quotes[index];
    }
}
