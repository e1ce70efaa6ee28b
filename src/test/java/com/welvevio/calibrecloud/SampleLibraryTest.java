/*
 * Robolectric tests that drive the app on its built-in sample account: opening and listing the six
 * books, rotating the main screen, the detail fields and formats, downloading a format through
 * DownloadService, and covers loaded through ImageLoader's disk cache. AppDriver.openSample and
 * openBook do the setup. text, row and overflowIcon read values back from views, and
 * DetailsOverflowTest uses them as well.
 */
package com.welvevio.calibrecloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.library.local.model.DownloadEntry;
import com.welvevio.calibrecloud.cloud.CloudType;
import com.welvevio.calibrecloud.field.DownloadsDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SampleLibraryTest {

	@Test
	public void sampleLibraryOpensAndListsItsBooks() {
		AppDriver app = new AppDriver();
		// Chooses the Sample account and its folder, whose path must be "Calibre Sample", then
		// waits for the six books.
		app.chooseAccount(CloudType.Sample);
		app.findFolder();
		assertEquals("Calibre Sample", app.main.cloudManager.getActiveService().getPath());
		app.waitForBooks(6);
	}

	@Test
	public void rotatedMainScreenListsTheBooksAgainWithOneBanner() {
		AppDriver app = AppDriver.openSample();
		Configuration landscape = new Configuration(app.main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange returns a new activity, and its fragment builds its own adapter. The
		// wait covers the adapter being null at first and then filling to six books.
		MainActivity rotated = app.controller.configurationChange(landscape).get();
		AppDriver.waitFor(() -> rotated.bookListFragment.adapter != null && rotated.bookListFragment.adapter.getCount() == 6);
		ViewGroup layout = rotated.findViewById(R.id.main_layout);
		int banners = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof AdView) banners++;
		assertEquals(1, banners);
	}

	@Test
	public void detailShowsFieldsCustomColumnsAndFormats() {
		AppDriver app = AppDriver.openSample();
		View pride = app.openBook("Pride and Prejudice").getView();
		assertEquals("Pride and Prejudice", text(pride, R.id.book_title));
		assertEquals("Jane Austen", text(pride, R.id.book_author));
		assertEquals("Publisher: Sample Classics Press", text(pride, R.id.detail_publisher));
		assertEquals("Tags: Fiction, Classics, Romance", text(pride, R.id.detail_tags));
		// Dates show as "MMM dd, yyyy" with the "Added on" and "Published" prefixes.
		assertEquals("Added on Apr 04, 2013", text(pride, R.id.detail_added));
		assertEquals("Published May 22, 2008", text(pride, R.id.detail_pubdate));
		assertTrue(text(pride, R.id.book_comments).startsWith("It is a truth universally acknowledged"));
		// A book with no series has its series view hidden, not left blank.
		assertEquals(View.GONE, pride.findViewById(R.id.detail_series).getVisibility());
		// The custom columns come in this order; the Notes entry is an HTML column, read through
		// customColumns as label plus trimmed text.
		assertEquals(Arrays.asList("Read: Yes", "Pages: 432", "Progress: 100.00", "Date Read: 20 Apr 2013",
				"Notes: Read for the book club. Favourite chapter: the Netherfield ball."), customColumns(pride));
		ViewGroup formats = pride.findViewById(R.id.ebook_layout);
		// Pride and Prejudice has two format rows, MOBI first. The sizes follow formatFileSize:
		// 206 bytes as "206B", and the EPUB as "1.5 KB".
		assertEquals(2, formats.getChildCount());
		assertFormat(formats.getChildAt(0), "MOBI", "206B", R.drawable.ebook_mobi);
		assertFormat(formats.getChildAt(1), "EPUB", "1.5 KB", R.drawable.ebook_epub);

		View sign = app.openBook("The Sign of the Four").getView();
		assertEquals("The Sherlock Holmes Novels Book 2", text(sign, R.id.detail_series));
		assertEquals(Arrays.asList("Read: No", "Progress: 37.50"), customColumns(sign));
		assertFormat(row(sign, 0), "PDF", "770B", R.drawable.ebook_pdf);
		// Several authors are joined with " & ".
		assertEquals("Mark Twain & Charles Dudley Warner",
				text(app.openBook("The Gilded Age: A Tale of To-Day").getView(), R.id.book_author));

		View alice = app.openBook("Alice's Adventures in Wonderland").getView();
		// Alice has no comments, series, publisher, publish date or custom columns, so each of
		// these views, and the comments divider and button, is GONE.
		for (int id : new int[] {R.id.book_comments, R.id.comments_divider, R.id.comments_expand, R.id.detail_series,
				R.id.detail_publisher, R.id.detail_pubdate, R.id.custom_columns})
			assertEquals(View.GONE, alice.findViewById(id).getVisibility());
		assertEquals("Added on Jan 02, 2012", text(alice, R.id.detail_added));
	}

	@Test
	public void formatIconDownloadsIntoTheFolderAndStaysMarked() throws IOException {
		AppDriver app = AppDriver.openSample();
		File folder = new File(app.main.getFilesDir(), "Books");
		// commit writes the folder synchronously, so it is set before the click starts the
		// download.
		PreferenceManager.getDefaultSharedPreferences(app.main).edit().putString("DownloadFolder", folder.getPath()).commit();
		BookDetailFragment detail = app.openBook("Pride and Prejudice");
		row(detail.getView(), 1).findViewById(R.id.ebook_image).performClick();
		// Row 1, the EPUB, turns green as soon as its icon is tapped, before the service has run.
		assertEquals(R.drawable.ic_action_core_overflow_green, overflowIcon(row(detail.getView(), 1)));

		Intent started = shadowOf(detail.getActivity()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// The test builds DownloadService itself and hands it the recorded intent, so the download
		// runs here, on the test thread.
		Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
		// The saved name is "Title - Author" plus the format's extension.
		File file = new File(folder, "Pride and Prejudice - Jane Austen.epub");
		assertArrayEquals(AppDriver.sampleEntry("Jane Austen/Pride and Prejudice (1)/Pride and Prejudice - Jane Austen.epub"),
				Files.readAllBytes(file.toPath()));
		List<DownloadEntry> rows = new DownloadsDbHelper(app.main).getDownloads(1);
		assertEquals(1, rows.size());
		assertEquals(file.getName(), rows.get(0).getName());
		assertEquals(file.getAbsolutePath(), rows.get(0).getPath());
		// The email item then attaches this same file.
		DetailsOverflowTest.choose(row(detail.getView(), 1).findViewById(R.id.ebook_overflow), R.id.menu_email);
		assertEquals(Uri.fromFile(file), DetailsOverflowTest.chosen(detail.getActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
		// The most recent notification reports the finished download by title.
		List<Notification> shown = shadowOf(app.main.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals("Download complete: Pride and Prejudice",
				shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Reopening the book marks row 1 green again from the stored download; row 0, the MOBI,
		// which was never downloaded, keeps the plain icon.
		View again = app.openBook("Pride and Prejudice").getView();
		AppDriver.waitFor(() -> overflowIcon(row(again, 1)) == R.drawable.ic_action_core_overflow_green);
		assertEquals(R.drawable.ic_action_core_overflow, overflowIcon(row(again, 0)));
	}

	@Test
	public void coversComeFromTheAccountOrTheGeneratorAndOpenInTheDialog() throws IOException {
		// Both caches are emptied so the covers below must be loaded afresh.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
		AppDriver app = AppDriver.openSample();
		File moby = cached("Herman Melville/Moby-Dick (6)/cover.jpg");
		assertArrayEquals(AppDriver.sampleEntry("Herman Melville/Moby-Dick (6)/cover.jpg"), Files.readAllBytes(moby.toPath()));
		byte[] generated = Files.readAllBytes(cached("generate://Lewis Carroll/Alice's Adventures in Wonderland (4)/cover.jpg").toPath());
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(generated, 4));

		BookDetailFragment detail = app.openBook("Moby-Dick");
		ImageView cover = detail.getView().findViewById(R.id.book_image);
		AppDriver.waitFor(() -> cover.getDrawable() != null);
		// The detail's cover comes out 90 px tall.
		assertEquals(90, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
		cover.performClick();
		AppDriver.idle();
		CoverDialogFragment dialog = (CoverDialogFragment) detail.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof CoverDialogFragment).findFirst().get();
		AppDriver.waitFor(() -> dialog.coverView.getDrawable() instanceof BitmapDrawable);

		// A dialog made by hand, with only the bookCoverPath argument, still loads its cover from
		// the account.
		CoverDialogFragment fromAccount = new CoverDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("bookCoverPath", "Jane Austen/Pride and Prejudice (1)/cover.jpg");
		fromAccount.setArguments(arguments);
		fromAccount.show(app.main.getFragmentManager(), null);
		AppDriver.idle();
		AppDriver.waitFor(() -> fromAccount.coverView.getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Waits for the disk cache to hold a file for the key, then returns that file.
	 */
	private static File cached(String uri) {
		AppDriver.waitFor(() -> ImageLoader.getInstance().getDiskCache().get(uri).exists());
		return ImageLoader.getInstance().getDiskCache().get(uri);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The format row at index among the children of ebook_layout.
	 */
	static View row(View detail, int index) {
		return ((ViewGroup) detail.findViewById(R.id.ebook_layout)).getChildAt(index);
	}

	/**
	 * The resource the overflow drawable was created from; the green variant marks a format that
	 * has been downloaded.
	 */
	static int overflowIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.ebook_overflow)).getDrawable()).getCreatedFromResId();
	}

	private static void assertFormat(View row, String format, String size, int icon) {
		assertEquals(format, text(row, R.id.format));
		assertEquals(size, text(row, R.id.size));
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.ebook_image)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * A plain TextView column gives its text; any other column gives its label plus the trimmed
	 * text of its template element.
	 */
	private static List<String> customColumns(View detail) {
		ViewGroup columns = detail.findViewById(R.id.custom_columns);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < columns.getChildCount(); i++) {
			View column = columns.getChildAt(i);
			shown.add(column instanceof TextView ? ((TextView) column).getText().toString()
					: text(column, R.id.custom_template_textview) + text(column, R.id.custom_template_webview).trim());
		}
		return shown;
	}
}
