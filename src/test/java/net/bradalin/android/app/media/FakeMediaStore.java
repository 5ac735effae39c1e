/*
 * Stands in for the media store in tests, using an in-memory SQLite database with an images table
 * and a video table of identical columns. URIs follow the media store's shape: the second path
 * segment names the table, and a fourth segment is a row id. query, insert and openFile all take
 * the table from there. update and delete change nothing and report zero rows, and getType has no
 * types.
 */
package net.bradalin.android.app.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The media store for tests, as authority "media": an images and a video table in memory, each
 * row's file in _data. Inserts notify observers, as the real one does.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each newly set-up provider starts empty.
        db = SQLiteDatabase.create(null);
        for (String table : new String[] { "images", "video" })
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, _data TEXT, title TEXT, bucket_display_name TEXT)");
        return true;
    }

    /** content://media/external/images/media[/id] */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(1);
        // A fourth segment, as in .../images/media/3, makes this a single-row lookup by that id,
        // ignoring the selection and sort order.
        if (uri.getPathSegments().size() > 3)
            return db.query(table, projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new row id, and it is appended to the collection URI, giving
        // .../images/media/3 for row 3.
        Uri item = ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        // The notification goes out on the new item's URI, so observers of the collection that
        // watch descendants see each insert.
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = DatabaseUtils.stringForQuery(db, "SELECT _data FROM " + uri.getPathSegments().get(1) + " WHERE _id = ?", new String[] { uri.getLastPathSegment() });
        // Opens the file named in the row's _data column, read-only.
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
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
