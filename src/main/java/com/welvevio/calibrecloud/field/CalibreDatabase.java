/*
 * Reads a Calibre library database, one instance per absolute file path, handed out by
 * getInstance. getBook and loadAllBooks open the SQLite file read-only on demand. openFile can
 * swap in a replacement file by renaming it onto the instance's path before reopening. getBook
 * builds one fully loaded Book with authors, formats and custom column values through several
 * queries. loadAllBooks builds light Book objects for the whole library and hands them to a
 * listener in batches. The static lock guards the instance map, loadAllBooks and openFile;
 * readDate turns the stored timestamp text into a Date.
 */
package com.welvevio.calibrecloud.field;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvevio.calibrecloud.CalibreCloudApplication;

import org.jsonio.BookFile;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class CalibreDatabase {

    /**
     * Keyed by absolute path, so two File objects naming the same path share one instance and its
     * open database.
     */
    private static HashMap<String, CalibreDatabase> instances = new HashMap<String, CalibreDatabase>();
    private static final Object lock = new Object();
    /**
     * Shared by every instance and used only as the first parsing attempt in readDate.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZ", Locale.US);
    private SQLiteDatabase database;
    private File dbFile;

    private CalibreDatabase(File dbFile) {
        this.dbFile = dbFile;
    }

    public static CalibreDatabase getInstance(File dbFile) {
        synchronized (lock) {
            CalibreDatabase result = instances.get(dbFile.getAbsolutePath());
            if (result == null) {
                result = new CalibreDatabase(dbFile);
                instances.put(dbFile.getAbsolutePath(), result);
            }
            return result;
        }
    }

    /**
     * Returns null for a null or empty column, for text neither parse path accepts, and for any
     * time before the epoch.
     */
    public static Date readDate(Cursor cursor, int columnIndex) {
        Date date;
        String dateString = cursor.getString(columnIndex);
        try {
            date = (dateString != null) && (dateString.length() > 0) ? dateFormat.parse(dateString) : null;
        } catch (ParseException e) {
            try {
                // Fallback path: the zone suffix is cut off so Timestamp.valueOf can parse the
                // value, and the value is then read at that offset instead of the device's zone.
                String offset = null;
                // A "+" after the start marks a positive offset: text ending "+02:00" gives offset
                // "+02:00" and zone GMT+02:00, and leaves the wall-clock text for parsing.
                int tzPos = dateString.indexOf("+");
                if (tzPos > 0) {
                    offset = dateString.substring(tzPos);
                    dateString = dateString.substring(0, tzPos);
                } else if (dateString.lastIndexOf("-") > 10) {
                    offset = dateString.substring(dateString.lastIndexOf("-"));
                    dateString = dateString.substring(0, dateString.lastIndexOf("-"));
                }
                SimpleDateFormat wallTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // Without an offset the wall-clock text is read in the device's default zone.
                if (offset != null)
                    wallTime.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
                // parse(String) stops after the seconds and ignores the fraction, so the fraction
                // is added back from Timestamp.valueOf: a fraction .123456 gives 123456000 ns,
                // which divided by 1000000 adds 123 ms.
                date = new Date(wallTime.parse(dateString).getTime() + Timestamp.valueOf(dateString).getNanos() / 1000000);
            } catch (Exception e2) {
                date = null;
            }
        }
        return ((date == null) || (date.getTime() < 0)) ? null : date;
    }

    private static Date readDateColumn(Cursor cursor, String columnName) {
        return readDate(cursor, cursor.getColumnIndex(columnName));
    }

    public final Book getBook(Integer bookId) {
        if (!this.isOpen())
            this.open();
        // One row per book id; the correlated subselects fold comments, series, publisher, rating,
        // tags and identifiers into that row, with tags and identifiers joined by ", ".
        String query = "SELECT b.id AS bookid, title, b.sort, timestamp, author_sort, path, has_cover, series_index, pubdate, (SELECT text FROM comments WHERE book=b.id) AS comments, (SELECT name FROM series WHERE series.id IN (SELECT series FROM books_series_link WHERE book=b.id)) series, (SELECT name FROM publishers WHERE publishers.id IN (SELECT publisher from books_publishers_link WHERE book=b.id)) publisher, (SELECT rating FROM ratings WHERE ratings.id IN (SELECT rating from books_ratings_link WHERE book=b.id)) rating, (SELECT group_concat(name, ', ') FROM tags WHERE tags.id IN (SELECT tag from books_tags_link WHERE book=b.id)) tags, (SELECT group_concat(type || ':' || val, ', ') FROM identifiers WHERE identifiers.book=b.id) ids FROM books b WHERE b.id=?";
        String queryArgs[] = new String[] {Integer.toString(bookId)};
        Cursor cursor = this.database.rawQuery(query, queryArgs);
        Book book = null;
        // The loop reads at most the first row and breaks, leaving book null when the id is
        // unknown.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("bookid"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String sort = cursor.getString(cursor.getColumnIndex("sort"));
            Date timestamp = readDateColumn(cursor, "timestamp");
            Date pubDate = readDateColumn(cursor, "pubdate");
            String authorSort = cursor.getString(cursor.getColumnIndex("author_sort"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            boolean hasCover = cursor.getInt(cursor.getColumnIndex("has_cover")) == 1;
            String comments = cursor.getString(cursor.getColumnIndex("comments"));
            String series = cursor.getString(cursor.getColumnIndex("series"));
            int seriesIndex = cursor.getInt(cursor.getColumnIndex("series_index"));
            String publisher = cursor.getString(cursor.getColumnIndex("publisher"));
            Cursor publisherLink = this.database.rawQuery("SELECT publisher FROM books_publishers_link WHERE book=?", queryArgs);
            // Publisher id is 0 when the book has no publisher link.
            int publisherId = publisherLink.moveToFirst() ? publisherLink.getInt(0) : 0;
            publisherLink.close();
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String ids = cursor.getString(cursor.getColumnIndex("ids"));
            book = new Book(id, title, sort, timestamp, authorSort, path, hasCover, comments, series, seriesIndex, publisher, publisherId, tags, pubDate, ids);
            break;
        }
        cursor.close();
        if (book != null) {
            ArrayList<String> al = book.authors;
            // Ordered by link id, so authors keep the order their links were stored in.
            query = "SELECT a.name AS author FROM books_authors_link bal LEFT JOIN authors a ON (bal.author=a.id) WHERE bal.book=? ORDER BY bal.id";
            queryArgs = new String[] {Integer.toString(bookId)};
            cursor = this.database.rawQuery(query, queryArgs);
            while (cursor.moveToNext())
                al.add(cursor.getString(cursor.getColumnIndex("author")));
            cursor.close();
            // The descending id order puts the newest data rows first.
            query = "SELECT format, uncompressed_size, name FROM data d WHERE d.book=? ORDER BY d.id DESC";
            queryArgs = new String[] {Integer.toString(bookId)};
            cursor = this.database.rawQuery(query, queryArgs);
            while (cursor.moveToNext()) {
                String format = cursor.getString(cursor.getColumnIndex("format"));
                long size = cursor.getLong(cursor.getColumnIndex("uncompressed_size"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                BookFile b = new BookFile(book.path, name, format, size);
                book.formats.add(b);
            }
            cursor.close();
            // Custom columns are loaded only when the application setting allows it.
            if (CalibreCloudApplication.isCustomColumnsEnabled()) {
                ArrayList<CustomField> customColumns = new ArrayList<CustomField>();
                query = "SELECT id, datatype, name, display FROM custom_columns cc ORDER BY id";
                queryArgs = new String[0];
                cursor = this.database.rawQuery(query, queryArgs);
                while (cursor.moveToNext()) {
                    int columnId = cursor.getInt(cursor.getColumnIndex("id"));
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    String datatype = cursor.getString(cursor.getColumnIndex("datatype"));
                    String display = cursor.getString(cursor.getColumnIndex("display"));
                    CustomField item = null;
                    // Only these five datatypes get a field object; columns of other types are
                    // skipped.
                    if ("bool".equals(datatype)) {
                        item = new BooleanCustomField(columnId, columnName, datatype, display);
                    } else if ("int".equals(datatype)) {
                        item = new IntField(columnId, columnName, datatype, display);
                    } else if ("datetime".equals(datatype)) {
                        item = new DateField(columnId, columnName, datatype, display);
                    } else if ("float".equals(datatype)) {
                        item = new DoubleField(columnId, columnName, datatype, display);
                    } else if ("comments".equals(datatype)) {
                        item = new HtmlField(columnId, columnName, datatype, display);
                    }
                    if (item != null) {
                        customColumns.add(item);
                    }
                }
                cursor.close();

                // Each getBook call creates fresh field objects, so the values read here belong to
                // this book alone.
                for (CustomField c : customColumns) {
                    // The integer id forms the table name, e.g. id 3 queries custom_column_3. A
                    // column is added to the book only if that table holds a row for it, and only
                    // the first such row is read.
                    query = "SELECT value FROM custom_column_${id} cc WHERE book=?".replace("${id}", Integer.toString(c.columnId));
                    queryArgs = new String[] {Integer.toString(bookId)};
                    cursor = this.database.rawQuery(query, queryArgs);
                    if (cursor.moveToNext()) {
                        c.readValue(cursor, cursor.getColumnIndex("value"));
                        book.customFields.add(c);
                    }
                    cursor.close();
                }
            }
        }
        return book;
    }

    public final void loadAllBooks(ItemsListener listener) {
        // Holding the lock keeps openFile from closing or replacing the database while rows are
        // read.
        synchronized (lock) {
            if (!this.isOpen())
                this.open();
            Pattern tagsSeparator = Pattern.compile("\\|");
            ArrayList<Book> all = new ArrayList<Book>();
            HashMap<Integer, Book> bookMap = new HashMap<Integer, Book>();
            // The left joins give one row per book and author pair, and a book with no author link
            // still gives one row with a null author.
            String query = "SELECT b.id AS bookid, title, b.sort, timestamp, author_sort, path, has_cover, series_index, name as author, (SELECT group_concat(name, ', ') FROM tags WHERE tags.id IN (SELECT tag from books_tags_link WHERE book=b.id)) tags, (SELECT name FROM series WHERE series.id IN (SELECT series FROM books_series_link WHERE book=b.id)) series FROM books b LEFT JOIN books_authors_link bal ON (b.id=bal.book) LEFT JOIN authors a ON (bal.author=a.id)";
            Cursor cursor = this.database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("bookid"));
                String author = cursor.getString(cursor.getColumnIndex("author"));
                // bookMap makes each id build one Book, and further rows for it only append an
                // author. Since bookMap outlives each batch, a row for an already delivered book
                // still adds to that same object.
                Book b = bookMap.get(id);
                if (b == null) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String sort = cursor.getString(cursor.getColumnIndex("sort"));
                    Date timestamp = readDateColumn(cursor, "timestamp");
                    String authorSort = cursor.getString(cursor.getColumnIndex("author_sort"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    boolean hasCover = cursor.getInt(cursor.getColumnIndex("has_cover")) == 1;
                    String tags = cursor.getString(cursor.getColumnIndex("tags"));
                    String series = cursor.getString(cursor.getColumnIndex("series"));
                    int seriesIndex = cursor.getInt(cursor.getColumnIndex("series_index"));
                    b = new Book(id, title, sort, timestamp, authorSort, path, hasCover, series, seriesIndex, tags);
                    bookMap.put(id, b);
                    all.add(b);
                }
                b.authors.add(author);
                // A batch goes out once it reaches 1001 books, so 2503 books arrive as 1001, 1001
                // and 501.
                if (all.size() > 1000) {
                    listener.onItems(all);
                    all = new ArrayList<Book>();
                }
            }
            // This last call always happens, even with an empty list.
            listener.onItems(all);
            cursor.close();
        }
    }

    public final boolean isOpen() {
        return database != null;
    }

    /**
     * Reopens the instance's own file, so openFile takes no rename step.
     */
    public final void open() {
        openFile(dbFile);
    }

    /**
     * Does nothing when newFile does not exist. Otherwise the open database is closed first, so an
     * empty file leaves the instance closed and throws.
     */
    public final void openFile(File newFile) {
        synchronized (lock) {
            if (newFile.exists()) {
                if (isOpen()) {
                    close();
                }
                if (newFile.exists() && newFile.length() > 0) {
                    // When the paths differ the new file replaces dbFile by rename, and a failed
                    // rename throws before anything is opened.
                    if (!dbFile.getAbsolutePath().equals(newFile.getAbsolutePath()) && !newFile.renameTo(dbFile))
                        throw new CalibreDbException(newFile + " could not be moved to " + dbFile);
                    // NO_LOCALIZED_COLLATORS skips setting up the locale-specific LOCALIZED
                    // collator.
                    database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } else {
                    throw new CalibreDbException(newFile + " does not exist");
                }
            }
        }
    }

    /**
     * Setting database to null is what makes isOpen false and lets the next query reopen the file.
     */
    public final void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
