/*
 * Robolectric tests for the app's data helpers: reading Calibre dates from a cursor, loading books
 * in batches from a library database built here, fallbacks for custom columns, recording
 * downloads, secrets sealed with a per-preferences key, size and title formatting, and the ad
 * banner on the main screen. Before each test the default time zone is set to UTC, and after it
 * the previous zone is restored, so date strings such as "May 02, 2013" do not shift with the
 * host's zone.
 */
package com.welvevio.calibrecloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;
import com.library.local.model.DownloadEntry;
import com.welvevio.calibrecloud.cloud.CloudFile;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.CalibreDatabase;
import com.welvevio.calibrecloud.field.DateField;
import com.welvevio.calibrecloud.field.DownloadsDbHelper;
import com.welvevio.calibrecloud.field.HtmlField;
import com.welvevio.calibrecloud.field.SyncState;
import com.welvevio.security.SecurePrefs;
import com.welvevio.security.StringUtils;

import org.jsonio.BookFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TimeZone zone;

	@Before
	public void utc() {
		// Kept so restoreZone can put it back and the zone does not carry over into other tests in
		// the same JVM.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * One column, one row, already moved onto that row, so readers can read column 0 straight
	 * away; the caller must close it.
	 */
	private static MatrixCursor row(Object value) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
		cursor.addRow(new Object[] {value});
		cursor.moveToFirst();
		return cursor;
	}

	private static Date date(String value) {
		try (MatrixCursor cursor = row(value)) {
			return CalibreDatabase.readDate(cursor, 0);
		}
	}

	@Test
	public void calibreDatesAreReadWithAndWithoutFractionsAndEmptyOrPre1970ValuesAreNone() {
		// the stored offset decides the instant, not the device's zone
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// Six fractional digits are microseconds and only milliseconds are kept: .500000 becomes
		// 500 ms and .123456 becomes 123 ms. Without a fraction, the date is read to the second.
		assertEquals(Date.from(Instant.parse("2013-04-05T09:12:44.500Z")), date("2013-04-05 09:12:44.500000+00:00"));
		assertEquals(Date.from(Instant.parse("2013-04-04T21:34:05.123Z")), date("2013-04-04 21:34:05.123456+00:00"));
		assertEquals(Date.from(Instant.parse("2012-01-02T03:04:05Z")), date("2012-01-02 03:04:05+00:00"));
		assertNull(date(""));
		assertNull(date(null));
		// A year of 0101 and one second before 1970 both read as no date, just like empty or null.
		assertNull(date("0101-01-01 00:00:00+00:00"));
		assertNull(date("1969-12-31 23:59:59+00:00"));
	}

	@Test
	public void overAThousandBooksArriveInBatchesOf1001ThenTheRestWithTheirAuthorsMerged() {
		// A small library database in the Calibre table layout, with the tables this test fills;
		// the tags and series tables stay empty.
		File file = new File(context.getFilesDir(), "big.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, title TEXT, sort TEXT, timestamp TEXT, "
				+ "author_sort TEXT, path TEXT, has_cover BOOL, series_index REAL)");
		db.execSQL("CREATE TABLE authors (id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE books_authors_link (id INTEGER PRIMARY KEY, book INTEGER, author INTEGER)");
		for (String table : new String[] {"tags", "series"}) {
			db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, name TEXT)");
		}
		db.execSQL("CREATE TABLE books_tags_link (id INTEGER PRIMARY KEY, book INTEGER, tag INTEGER)");
		db.execSQL("CREATE TABLE books_series_link (id INTEGER PRIMARY KEY, book INTEGER, series INTEGER)");
		// Every book links to First. Books 1, 1001 and 1500 also link to Second, which puts a
		// two-author book at the start of the first batch, at its end, and at the end of the
		// second batch.
		db.execSQL("INSERT INTO authors VALUES (1, 'First'), (2, 'Second')");
		// A single transaction around the 1500 books and their links, committed all at once.
		db.beginTransaction();
		for (int id = 1; id <= 1500; id++) {
			db.execSQL("INSERT INTO books VALUES (" + id + ", 'Book " + id + "', 'Book " + id
					+ "', '2013-04-05 09:12:44+00:00', 'First', 'p" + id + "', 0, 1.0)");
			db.execSQL("INSERT INTO books_authors_link (book, author) VALUES (" + id + ", 1)");
			if (id == 1 || id == 1001 || id == 1500) {
				db.execSQL("INSERT INTO books_authors_link (book, author) VALUES (" + id + ", 2)");
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();

		List<List<Book>> batches = new ArrayList<>();
		CalibreDatabase library = CalibreDatabase.getInstance(file);
		// loadAllBooks hands each batch to the callback. 1500 books arrive as 1001 and then 499.
		library.loadAllBooks(batches::add);
		library.close();
		assertEquals(2, batches.size());
		assertEquals(1001, batches.get(0).size());
		assertEquals(499, batches.get(1).size());
		// Index 1000 is book 1001, the last book of the first batch. Both its author links are
		// merged into one book, joined with " & ", and that holds at the edge of the batch.
		Book boundary = batches.get(0).get(1000);
		assertEquals(1001, boundary.getBookId());
		assertEquals("First & Second", boundary.joinAuthors());
		assertEquals("First & Second", batches.get(0).get(0).joinAuthors());
		// The second batch opens with book 1002, which has First only.
		assertEquals("First", batches.get(1).get(0).joinAuthors());
		assertEquals("First & Second", batches.get(1).get(498).joinAuthors());
	}

	@Test
	public void customColumnsWithoutAFormatOrAValueFallBack() throws Exception {
		// A display format that is not JSON is accepted: with no value the text is "Not Set", and
		// after a value is read the date shows as "May 02, 2013".
		DateField unset = new DateField(9, "Due", "datetime", "not json");
		assertEquals("Due: Not Set", unset.getDisplayText(context));
		try (MatrixCursor cursor = row("2013-05-02 12:00:00+00:00")) {
			unset.readValue(cursor, 0);
		}
		assertEquals("Due: May 02, 2013", unset.getDisplayText(context));
		// An HTML column with an empty format and a null value shows only its label. Its view's
		// template element is a TextView holding empty text.
		HtmlField empty = new HtmlField(10, "Notes", "comments", "{}");
		try (MatrixCursor cursor = row(null)) {
			empty.readValue(cursor, 0);
		}
		assertEquals("Notes: ", empty.getDisplayText(context));
		View shown = empty.createView(LayoutInflater.from(context), context);
		assertEquals("", ((TextView) shown.findViewById(R.id.custom_template_webview)).getText().toString());
	}

	@Test
	public void downloadsAreRecordedAndMarkedPerBook() throws Exception {
		DownloadsDbHelper downloads = new DownloadsDbHelper(context);
		Book book = new Book(7, "Title", "Title", null, "Author", "Author/Title (7)", false, null, 0, null);
		BookFile epub = new BookFile("Author/Title (7)", "Title: Part 1", "EPUB", 1000);
		File saved = new File(context.getFilesDir(), epub.getSafeName());
		assertTrue(saved.createNewFile());
		CloudFile remote = new CloudFile();
		remote.setRevision("r1");

		long id = downloads.insertDownload(saved.getPath(), remote, book, epub);
		assertTrue(id > 0);
		// markDownloaded returns the number of rows it updated: 1 for the inserted id, 0 for an id
		// with no row.
		assertEquals(1, downloads.markDownloaded(id));
		assertEquals(0, downloads.markDownloaded(id + 1));
		List<DownloadEntry> rows = downloads.getDownloads(7);
		assertEquals(1, rows.size());
		assertEquals("Title_ Part 1.epub", rows.get(0).getName());
		assertEquals(saved.getPath(), rows.get(0).getPath());
		// The status is CLEAN while the file exists. After the file is deleted, with no database
		// change, it reads as MISSING, so status is worked out from the file when read.
		assertEquals(SyncState.CLEAN, rows.get(0).getStatus());
		assertTrue(saved.delete());
		assertEquals(SyncState.MISSING, downloads.getDownloads(7).get(0).getStatus());
		assertTrue(downloads.getDownloads(8).isEmpty());
		downloads.close();
	}

	@Test
	public void secretsDecryptOnlyWithTheKeyOfThePreferencesThatEncryptedThem() throws Exception {
		SharedPreferences mine = context.getSharedPreferences("mine", 0);
		String sealed = SecurePrefs.encrypt(mine, "token-123");
		// The sealed text does not contain the plain text, and encrypt leaves an entry "k" in the
		// preferences it was given.
		assertFalse(sealed.contains("token-123"));
		assertTrue(mine.contains("k"));
		// A fresh handle to the same-named preferences decrypts the text.
		assertEquals("token-123", SecurePrefs.decrypt(context.getSharedPreferences("mine", 0), sealed));
		// With the key of other preferences, decrypt may throw GeneralSecurityException or return
		// something else; the test accepts either, but not the original text.
		try {
			assertNotEquals("token-123", SecurePrefs.decrypt(context.getSharedPreferences("other", 0), sealed));
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void fileSizesAndSortTitlesAreFormatted() {
		// Below 1024 the size is whole bytes with "B" and no space. From 1024 up there is one
		// decimal and a unit: 1536 gives 1.5 KB. TB is the largest unit, so 2^51 bytes gives
		// 2048.0 TB.
		assertEquals("0B", StringUtils.formatFileSize(0));
		assertEquals("1023B", StringUtils.formatFileSize(1023));
		assertEquals("1.0 KB", StringUtils.formatFileSize(1024));
		assertEquals("1.5 KB", StringUtils.formatFileSize(1536));
		assertEquals("1.0 MB", StringUtils.formatFileSize(1L << 20));
		assertEquals("1.0 GB", StringUtils.formatFileSize(1L << 30));
		assertEquals("1.0 TB", StringUtils.formatFileSize(1L << 40));
		assertEquals("2048.0 TB", StringUtils.formatFileSize(1L << 51));

		// A leading "The", "A" or "An" moves to the end after a comma. Titles that only begin with
		// those letters, like Theory, Anne, Around or Tale, and titles with no article stay as
		// they are.
		assertEquals("Sherlock Holmes Novels, The", StringUtils.moveLeadingArticleToEnd("The Sherlock Holmes Novels"));
		assertEquals("Study in Scarlet, A", StringUtils.moveLeadingArticleToEnd("A Study in Scarlet"));
		assertEquals("Island of Dr Moreau, An", StringUtils.moveLeadingArticleToEnd("An Island of Dr Moreau"));
		for (String unchanged : new String[] {"Moby-Dick", "Theory of Everything", "Anne of Green Gables",
				"Around the World", "Tale of a Tub"}) {
			assertEquals(unchanged, StringUtils.moveLeadingArticleToEnd(unchanged));
		}
	}

	@Test
	public void theMainScreenCarriesTheAdBannerOutsideTheProVersion() {
		// Runs in a build where isProVersion is false, and counts the AdView direct children of
		// main_layout, which must be exactly one.
		AppDriver app = new AppDriver();
		assertFalse(CalibreCloudApplication.isProVersion());
		ViewGroup main = app.main.findViewById(R.id.main_layout);
		int banners = 0;
		for (int i = 0; i < main.getChildCount(); i++) {
			banners += main.getChildAt(i) instanceof AdView ? 1 : 0;
		}
		assertEquals(1, banners);
	}
}
