package com.gallanor.xprint.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's contacts (ContentProvider authority "com.android.contacts"): the
 * tables raw_contacts (_id, contact_id) and data (raw_contact_id, mimetype, data1), one name row
 * (vnd.android.cursor.item/name) and one phone row (vnd.android.cursor.item/phone_v2) per contact
 * added with {@link #add}.
 */
public class ContactsProvider extends ContentProvider {

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** Registers the contacts provider and returns it, empty. */
    public static ContactsProvider register() {
        return Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        return true;
    }

    /** Adds a contact with a display name and a phone number as typed (spaces and all). */
    public ContactsProvider add(String name, String phone) {
        ContentValues raw = new ContentValues();
        raw.putNull("contact_id");
        long id = db.insert("raw_contacts", null, raw);
        raw.put("contact_id", id);
        db.update("raw_contacts", raw, "_id=?", new String[]{String.valueOf(id)});
        String[][] rows = {{"vnd.android.cursor.item/name", name}, {"vnd.android.cursor.item/phone_v2", phone}};
        for (String[] row : rows) {
            ContentValues data = new ContentValues();
            data.put("raw_contact_id", id);
            data.put("mimetype", row[0]);
            data.put("data1", row[1]);
            db.insert("data", null, data);
        }
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
