/*
 * Keeps contacts and phone rows in an in-memory SQLite database, joined by a view so phone queries
 * carry each contact's name and star.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts provider, which Robolectric's phone lacks. Contacts and their
 * phone data rows are kept apart, each with ids of their own, and served as the phone serves
 * them: the phone rows (data/phones) and one phone row (data/<id>) with their contact's name and
 * star, and a contact's photo (contacts/<id>/photo). Contacts go in at contacts, phone rows at
 * data.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final int CONTACTS = 1, DATA = 2, PHONES = 3, DATA_ROW = 4, PHOTO = 5;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " starred INTEGER DEFAULT 0, photo BLOB)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, display_name, starred"
                + " FROM data JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ROW:
                return db.query("phones", projection, DatabaseUtils.concatenateWhere(selection, "_id=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}),
                        null, null, sortOrder);
            case PHOTO:
                return db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id=? AND photo IS NOT NULL",
                        new String[]{uri.getPathSegments().get(1)});
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = matcher.match(uri) == CONTACTS ? "contacts" : "data";
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, unlike Android's contacts provider, which returns a MIME type
        // for the uris it knows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and gives 0, while the real provider deletes matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and gives 0, while the real provider updates matching rows.
        return 0;
    }
}
