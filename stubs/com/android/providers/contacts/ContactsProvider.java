/*
 * Stand-in for the phone's contacts database (authority com.android.contacts), which Robolectric,
 * the Android host of the tests and the start command, does not hold. It stores the contacts and
 * data rows inserted into it in an in-memory SQLite database and answers queries on the contacts,
 * data, phones and emails URIs with the column names of ContactsContract, evaluating selection,
 * arguments and sort order for real. It is not part of the app.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (" + Contacts._ID + " integer primary key autoincrement, "
                + Contacts.DISPLAY_NAME + " text)");
        StringBuilder data = new StringBuilder("create table data (" + Data._ID
                + " integer primary key autoincrement, " + Data.CONTACT_ID + " integer, " + Data.MIMETYPE + " text");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" text");
        }
        db.execSQL(data.append(")").toString());
        db.execSQL("create view contacts_view as select contacts.*, exists (select 1 from data where "
                + Data.CONTACT_ID + " = contacts." + Contacts._ID + " and " + Data.MIMETYPE + " = '"
                + Phone.CONTENT_ITEM_TYPE + "') as " + Contacts.HAS_PHONE_NUMBER + " from contacts");
        db.execSQL("create view data_view as select data.*, contacts." + Contacts.DISPLAY_NAME
                + " from data join contacts on data." + Data.CONTACT_ID + " = contacts." + Contacts._ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (uri.equals(Contacts.CONTENT_URI)) {
            builder.setTables("contacts_view");
        } else {
            builder.setTables("data_view");
            if (uri.equals(Phone.CONTENT_URI)) {
                builder.appendWhere(Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'");
            } else if (uri.equals(Email.CONTENT_URI)) {
                builder.appendWhere(Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "'");
            } else if (!uri.equals(Data.CONTENT_URI)) {
                throw new IllegalArgumentException("Unknown uri " + uri);
            }
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Contacts take a display name; data rows a contact id, a mimetype and data1..data15.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(uri.equals(Contacts.CONTENT_URI) ? "contacts" : "data", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
