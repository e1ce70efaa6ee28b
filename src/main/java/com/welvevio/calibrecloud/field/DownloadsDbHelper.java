/*
 * Keeps a local SQLite database, calibrecloud.db at schema version 1, whose downloaded table
 * records each fetched book format. Each row holds the book id, safe file name, path, cloud
 * revision and the time in seconds. insertDownload adds a row and returns its id, and
 * markDownloaded refreshes the time of an existing row by that id. getDownloads lists one book's
 * rows as DownloadEntry objects. Times are stored as whole seconds and multiplied by 1000 when
 * read back.
 */
package com.welvevio.calibrecloud.field;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvevio.calibrecloud.cloud.CloudFile;
import com.library.local.model.DownloadEntry;

import org.jsonio.BookFile;

import java.util.ArrayList;
import java.util.Date;

public final class DownloadsDbHelper  extends SQLiteOpenHelper {

    public DownloadsDbHelper(Context context) {
        super(context, "calibrecloud.db", null, 1);
    }

    /**
     * Returns the number of rows changed, 0 when no row has that id.
     */
    public final int markDownloaded(long id) {
        ContentValues values = new ContentValues();
        // The long division truncates before Math.ceil sees the value, so 1234567 ms stores 1234.
        values.put("downloaded", Long.valueOf((long)Math.ceil(System.currentTimeMillis() / 1000)));
        return getWritableDatabase().update("downloaded", values, "_id=?", new String[] {String.valueOf(id)});
    }

    public final long insertDownload(String path, CloudFile file, Book book, BookFile format) {
        ContentValues values = new ContentValues();
        values.put("book_id", book.getBookId());
        values.put("name", format.getSafeName());
        values.put("path", path);
        // A null CloudFile stores a null revision.
        values.put("rev", file == null ? null : file.getRevision());
        Log.d("ILCC", "System.currentTimeMillis=" + System.currentTimeMillis() / 1000);
        Log.d("ILCC", "System.ceil=" + (long)Math.ceil(System.currentTimeMillis() / 1000));
        values.put("downloaded", Long.valueOf((long)Math.ceil(System.currentTimeMillis() / 1000)));
        // insert returns the new _id, or -1 when the insert fails.
        return getWritableDatabase().insert("downloaded", "rev", values);
    }

    public final ArrayList<DownloadEntry> getDownloads(int bookId) {
        ArrayList<DownloadEntry> result = new ArrayList<DownloadEntry>();
        // No order is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = getReadableDatabase().query("downloaded", new String[] {"_id", "book_id", "name", "path", "rev", "downloaded"}, "book_id=?", new String[] {Integer.toString(bookId)}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            DownloadEntry item = new DownloadEntry();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            String rev = cursor.getString(cursor.getColumnIndex("rev"));
            long downloadDate = cursor.getLong(cursor.getColumnIndex("downloaded"));
            item.setName(name);
            item.setPath(path);
            item.setRevision(rev);
            item.setDownloadDate(new Date(downloadDate * 1000));
            result.add(item);
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {
            // The transaction makes the table and its index appear together or not at all; the
            // book_id index serves the filter in getDownloads.
            database.beginTransaction();
            database.execSQL("CREATE TABLE downloaded (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER DEFAULT 0, name TEXT NOT NULL, path TEXT NOT NULL, rev TEXT, downloaded INTEGER DEFAULT 0);");
            database.execSQL("CREATE INDEX NDX_BOOK_ID ON downloaded (book_id)");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
