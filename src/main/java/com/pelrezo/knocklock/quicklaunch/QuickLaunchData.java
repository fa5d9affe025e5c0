/*
 * Keeps the user's quick-launch apps and contacts as a process-wide singleton saved to a private
 * file with Java serialization. Only the two string lists, package names and contact Uri strings,
 * are written; the live ResolveInfo and Uri lists are static and rebuilt by load, which drops
 * packages that no longer resolve and contacts whose query finds nothing. getInstance loads at
 * most once per singleton lifetime and, when a stored list is empty, seeds it with installed
 * preferred apps or up to nine starred contacts. Each add or remove changes both the live and the
 * string list and rewrites the whole file.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

class QuickLaunchData implements Serializable {
    /**
     * Assigned only in getInstance and reset by clearInstance; the static seeding helpers
     * dereference it, so they run only after it is set.
     */
    private static QuickLaunchData instance;

    /**
     * Refreshed on every getInstance call with the application context, so it does not hold on to
     * the calling activity.
     */
    private static transient Context appContext;
    private static transient PackageManager packageManager;
    /**
     * Recreated empty by load before the file is read, so it exists even when no file is found and
     * a fresh instance can still add apps.
     */
    private static transient ArrayList<ResolveInfo> launchActivities;
    /**
     * Collects the installed default packages in addDefaultApps; entries are removed as matching
     * launcher activities are found.
     */
    private static transient ArrayList<String> preferredPackages = new ArrayList<>();
    /**
     * Rebuilt by load from the stored strings, keeping only contacts whose query still returns a
     * row.
     */
    private static transient ArrayList<Uri> contactUris;
    // Serialized form: the package names of the apps and the contact uris as strings.
    private ArrayList<String> packageNames = new ArrayList<>();
    private ArrayList<String> contactUriStrings = new ArrayList<>();

    private QuickLaunchData() {
        save();
    }

    public static QuickLaunchData getInstance(Context context) {
        appContext = context.getApplicationContext();
        packageManager = appContext.getPackageManager();
        // load runs only while no singleton exists; a null result, meaning no file or a read
        // failure, leads to a brand new seeded instance.
        if (instance == null) {
            instance = load();
            if (instance == null) {
                instance = new QuickLaunchData();
                addDefaultApps();
                addStarredContacts();
            } else {
                // Lists that load emptied by dropping stale entries are reseeded here as well.
                if (instance.packageNames.isEmpty()) {
                    addDefaultApps();
                }
                if (instance.contactUriStrings.isEmpty()) {
                    addStarredContacts();
                }
            }
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Only packages that have a launch intent become candidates, and WeChat is tried only when
     * WhatsApp has none.
     */
    private static void addDefaultApps() {
        // Add default Facebook, WhatsApp (Or WeChat if no WhatsApp), Gmail and YouTube.
        if (packageManager.getLaunchIntentForPackage("com.facebook.katana") != null) {
            preferredPackages.add("com.facebook.katana");
        }

        if (packageManager.getLaunchIntentForPackage("com.whatsapp") != null) {
            preferredPackages.add("com.whatsapp");
        } else if (packageManager.getLaunchIntentForPackage("com.tencent.mm") != null) {
            preferredPackages.add("com.tencent.mm");
        }

        if (packageManager.getLaunchIntentForPackage("com.google.android.gm") != null) {
            preferredPackages.add("com.google.android.gm");
        }

        if (packageManager.getLaunchIntentForPackage("com.google.android.youtube") != null) {
            preferredPackages.add("com.google.android.youtube");
        }

        ArrayList<ResolveInfo> launchActivities = instance.getLaunchActivities();
        if (launchActivities == null) {
            launchActivities = new ArrayList<>();
        }

        // Removes stored apps whose package no longer has a launch intent.
        for (ResolveInfo info : launchActivities) {
            if (packageManager.getLaunchIntentForPackage(info.activityInfo.packageName) == null) {
                instance.removeApp(info);
            }
        }

        // Defaults are added only when no apps remain stored.
        if (launchActivities.size() == 0) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                // The inner loop finds the first candidate equal ignoring case and adds this
                // activity; i ends equal to size when nothing matches. With candidates
                // [com.whatsapp, com.google.android.gm], a Gmail activity stops at i = 1, is
                // added, and entry 1 is then removed, leaving [com.whatsapp].
                int i, size = preferredPackages.size();
                for (i = 0; i < size; i++) {
                    if (info.activityInfo.packageName.equalsIgnoreCase(preferredPackages.get(i))) {
                        instance.addApp(info);
                        break;
                    }
                }

                if (i < size && preferredPackages.get(i).equals(info.activityInfo.packageName)) {
                    preferredPackages.remove(i);
                }

                // Scanning stops once every candidate has been matched.
                if (preferredPackages.size() == 0) {
                    break;
                }
            }
        }
    }

    private static void addStarredContacts() {
        ArrayList<Uri> uris = instance.getContactUris();
        if (uris == null) {
            uris = new ArrayList<>();
        }

        // Starred contacts are seeded only when no contacts are stored; the query selects phone
        // rows whose starred column equals 1.
        if (uris.size() == 0) {
            Cursor cursor = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.STARRED + "=?",
                    new String[]{"1"}, null);

            if (cursor != null) {
                try {
                    // moveToNext is evaluated before the i < 9 test, so a tenth row is moved to
                    // but never read; at most nine Uris are offered to addContact.
                    for (int i = 0; cursor.moveToNext() && i < 9; i++) {
                        String contactId =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        // The row's _ID is appended to the Data content Uri, and load later
                        // re-queries that Uri to check the row still exists.
                        Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI,
                                contactId);

                        instance.addContact(uri);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Replaces the file's contents with the current instance; any I/O or serialization error is
     * swallowed, so a failed save goes unreported.
     */
    private static void save() {
        try {
            FileOutputStream fos = appContext.openFileOutput("quick_launch_data", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(instance);
            oos.close();
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * An exception at any step is swallowed, and whatever launchData holds at that moment is
     * returned, null when reading the file failed.
     */
    private static QuickLaunchData load() {
        QuickLaunchData launchData = null;
        try {
            launchActivities = new ArrayList<>();
            contactUris = new ArrayList<>();

            FileInputStream fis = appContext.openFileInput("quick_launch_data");
            ObjectInputStream ois = new ObjectInputStream(fis);
            launchData = (QuickLaunchData) ois.readObject();
            ois.close();


            // Convert Uri as string to real Uri and add to list.

            // Start from a copy of the stored Uri strings
            ArrayList<String> contactUriStrings = new ArrayList<>(launchData.contactUriStrings);
            // The stored list is read by index while entries are removed from the copy, so
            // removals don't shift the indexes being read.
            for (int i = 0, n = launchData.contactUriStrings.size(); i < n; i++) {
                String contactUriString = launchData.contactUriStrings.get(i);
                Uri contactUri = Uri.parse(contactUriString);
                // A contact is kept only when its query gives a non-null cursor with at least one
                // row.
                Cursor cursor = appContext.getContentResolver().query(contactUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        contactUris.add(contactUri);
                    } else {
                        contactUriStrings.remove(contactUriString);
                    }
                    cursor.close();
                } else {
                    contactUriStrings.remove(contactUriString);
                }
            }
            launchData.contactUriStrings = contactUriStrings;


            // Convert package name to ResolveInfo
            ArrayList<String> packageNames = new ArrayList<>(launchData.packageNames);
            for (int i = 0, size = launchData.packageNames.size(); i < size; i++) {
                String packageName = launchData.packageNames.get(i);
                Intent resolveIntent = new Intent();
                resolveIntent.setPackage(packageName);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // A package is kept when a launcher-category activity in it resolves; that
                // ResolveInfo becomes its live entry.
                ResolveInfo info =
                        appContext.getPackageManager().resolveActivity(resolveIntent, 0);
                if (info != null) {
                    launchActivities.add(info);
                } else {
                    packageNames.remove(packageName);
                }
            }
            launchData.packageNames = packageNames;

        } catch (Exception ignored) {
        }

        return launchData;
    }

    /**
     * Appends to both lists without any duplicate check, then rewrites the file.
     */
    public void addApp(ResolveInfo app) {
        launchActivities.add(app);
        packageNames.add(app.activityInfo.packageName);

        save();
    }

    public void addContact(Uri uri) {
        // Avoid duplicate uris.
        if (!contactUris.contains(uri)) {
            contactUris.add(uri);
            contactUriStrings.add(uri.toString());

            save();
        }
    }

    /**
     * Returns the static list itself, so callers see later additions and removals.
     */
    public ArrayList<ResolveInfo> getLaunchActivities() {
        return launchActivities;
    }

    /**
     * The live list is matched by ResolveInfo and the stored list by package name, and only the
     * first equal name is removed.
     */
    public void removeApp(ResolveInfo app) {
        launchActivities.remove(app);
        packageNames.remove(app.activityInfo.packageName);

        save();
    }

    /**
     * Both removals are no-ops when the Uri is absent, yet the file is still rewritten.
     */
    public void removeContact(Uri uri) {
        contactUris.remove(uri);
        contactUriStrings.remove(uri.toString());

        save();
    }

    public ArrayList<Uri> getContactUris() {
        return contactUris;
    }
}
