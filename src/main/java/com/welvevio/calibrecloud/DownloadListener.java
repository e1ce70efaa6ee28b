/*
 * Callback receiving a book, its downloaded format and the local file.
 */
package com.welvevio.calibrecloud;

import com.welvevio.calibrecloud.field.Book;
import org.jsonio.BookFile;

import java.io.File;

public interface DownloadListener {

    void onDownloaded(Book book, BookFile format, File file);
}
