/*
 * Holds one Calibre book: the scalar columns passed to a constructor, plus the authors, formats
 * and custom fields lists. Code in this package, such as CalibreDatabase, fills those lists
 * directly through the package-private fields. Identity rests only on bookId, since equals and
 * hashCode both use it, so two instances with the same id match in hash maps whatever their other
 * fields hold. The series sort key is built on first request and cached. The cover URL tells the
 * caller whether a stored cover exists or one must be generated.
 */
package com.welvevio.calibrecloud.field;

import com.welvevio.security.StringUtils;

import org.jsonio.BookFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class Book {

    int bookId; // book id
    ArrayList<String> authors = new ArrayList<String>(); // author names
    private String title; // book.title
    private String authorSort; // book.author_sort
    private String sort; // book.sort
    private String seriesKey; // series name normalized
    private String publisher; // publishers.name
    private String comments; // comments.text
    private String identifiers; // identifiers.type + ':' + identifiers.val
    private String series; // series.name
    private Date pubDate; // book.pubdate
    private Date timestamp; // book.timestamp
    private String tags; // tag.name
    private boolean hasCover; // book.has_cover
    private int seriesIndex; // book.series_index
    String path; // book.path
    ArrayList<BookFile> formats = new ArrayList<BookFile>(); // data.name, format data.format, size=data.uncompressed_size
    ArrayList<CustomField> customFields = new ArrayList<CustomField>();

    public Book(int bookId, String title, String sort, Date timestamp, String authorSort,
                String path, boolean hasCover, String series, int seriesIndex, String tags) {
        // The short form leaves comments, publisher, pubDate and identifiers null and passes -1 as
        // publisher id.
        this(bookId, title, sort, timestamp, authorSort, path, hasCover, null, series, seriesIndex, null, -1, tags, null, null);
    }

    public Book(int bookId, String title, String sort, Date timestamp, String authorSort,
                String path, boolean hasCover, String comments, String series, int seriesIndex,
                String publisher, int publisherId, String tags, Date pubDate, String identifiers) {
        this.bookId = bookId;
        this.title = title;
        this.sort = sort;
        this.timestamp = timestamp;
        this.authorSort = authorSort;
        this.path = path;
        this.hasCover = hasCover;
        this.comments = comments;
        this.series = series;
        this.seriesIndex = seriesIndex;
        this.publisher = publisher;
        this.tags = tags;
        this.pubDate = pubDate;
        this.identifiers = identifiers;
    }

    public final int getBookId() {
        return bookId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSort() {
        return sort;
    }

    public final Date getTimestamp() {
        return timestamp;
    }

    public final String getAuthorSort() {
        return authorSort;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof Book && this.bookId == (((Book) o)).bookId;
    }

    public final String getSeries() {
        return series;
    }

    /**
     * The key is cached after the first call and is cleared whenever series is null.
     */
    public final String getSeriesKey() {
        if (series == null) {
            seriesKey = null;
        } else if (seriesKey == null) {
            seriesKey = StringUtils.moveLeadingArticleToEnd(series);
        }
        return seriesKey;
    }

    public final String getComments() {
        return comments;
    }

    @Override
    public final int hashCode() {
        return this.bookId;
    }

    public final String getIdentifiers() {
        return identifiers;
    }

    /**
     * Authors are joined in list order with " & ", e.g. ["A", "B"] gives "A & B"; an empty list
     * gives "".
     */
    public final String joinAuthors() {
        StringBuilder result = new StringBuilder();
        for (String a : this.authors) {
            if (result.length() > 0)
                result.append(" & ");
            result.append(a);
        }
        return result.toString();
    }

    public final String getCoverUrl() {
        return hasCover ? (this.path + File.separator + "cover.jpg") : ("generate://" + this.path + File.separator + "cover.jpg");
    }

    /**
     * Returns the list itself, not a copy, so callers that change it change the book.
     */
    public final ArrayList<BookFile> getFormats() {
        return this.formats;
    }

    public final ArrayList<CustomField> getCustomFields() {
        return this.customFields;
    }

    public final int getSeriesIndex() {
        return seriesIndex;
    }

    public final String getPublisher() {
        return publisher;
    }

    public final String getTags() {
        return tags;
    }

    public final Date getPubDate() {
        return pubDate;
    }
}
