/*
 * Robolectric tests for the book detail screen of the sample library. They cover comments that
 * expand and collapse by button or tap, and the overflow menu on each format row: send by email,
 * view, or open in an installed reading app. open loads the sample, opens the book and clears the
 * activities already recorded, so later checks see only the intents the test itself triggers.
 * choose and chosen are also used by SampleLibraryTest: one opens the overflow popup and runs an
 * item, the other waits for the chooser intent and unwraps its target.
 */
package com.welvevio.calibrecloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welvevio.calibrecloud.field.DownloadsDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.welvevio.calibrecloud.SampleLibraryTest.overflowIcon;
import static com.welvevio.calibrecloud.SampleLibraryTest.row;
import static com.welvevio.calibrecloud.AppDriver.sampleEntry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsOverflowTest {
	/**
	 * The name that the PDF of "The Sign of the Four" must have in the public Downloads folder.
	 */
	private static final String PDF = "The Sign of the Four - Arthur Conan Doyle.pdf";

	@Test
	public void commentsExpandAndCollapseByButtonAndTap() {
		BookDetailFragment detail = open("Pride and Prejudice");
		TextView comments = detail.getView().findViewById(R.id.book_comments);
		ImageButton button = detail.getView().findViewById(R.id.comments_expand);
		// Collapsed comments are capped at this many lines; expanded they use Integer.MAX_VALUE.
		int limit = detail.getResources().getInteger(R.integer.comments_line_max);
		// The checks only start once the expand button has become visible.
		AppDriver.waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertExpanded(false, comments, button, limit);
		button.performClick();
		assertExpanded(true, comments, button, limit);
		button.performClick();
		assertExpanded(false, comments, button, limit);
		// Down at (100,200) and up at (108,191) is a move of 8 and 9 px, which counts as a tap and
		// expands the comments.
		touch(comments, 100, 200, 108, 191);
		assertExpanded(true, comments, button, limit);
		// A move of 10 px on x alone, then on y alone, does not count as a tap and does not
		// collapse the comments. The next step, a move of 9 and 9 px, does count and collapses
		// them. So a tap allows up to 9 px on each axis.
		touch(comments, 100, 200, 110, 200);
		touch(comments, 100, 200, 100, 210);
		assertExpanded(true, comments, button, limit);
		touch(comments, 100, 200, 91, 209);
		assertExpanded(false, comments, button, limit);
	}

	@Test
	public void emailAndViewerGetTheFileAndCancelGivesNothing() throws Exception {
		BookDetailFragment detail = open("The Sign of the Four");
		Activity screen = detail.getActivity();
		View overflow = row(detail.getView(), 0).findViewById(R.id.ebook_overflow);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PDF);

		// Holds the serial executor with a latch so the download for the email action cannot run
		// before Cancel is pressed in the dialog. After the latch is released, a marker task
		// queued behind shows when the executor has drained.
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		choose(overflow, R.id.menu_email);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		busy.countDown();
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		AppDriver.waitFor(done::get);
		// Cancel starts no chooser and records no download for book 3.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(new DownloadsDbHelper(screen).getDownloads(3).isEmpty());

		PopupMenu menu = choose(overflow, R.id.menu_email);
		// The download item is still offered here because, when the menu opened, the file was not
		// yet saved.
		assertTrue(menu.getMenu().findItem(R.id.menu_download).isVisible());
		Intent email = chosen(screen);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("The Sign of the Four", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(file), email.getParcelableExtra(Intent.EXTRA_STREAM));
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		for (String part : new String[] {"The Sherlock Holmes Novels Book 2", "Miss Mary Morstan brings Holmes a puzzle",
				"Read: No", "Progress: 37.50", "Publisher: Harbour Street Books", "Tags: Fiction, Classics, Mystery"})
			assertTrue(part, body.contains(part));
		// The file saved to Downloads has the same bytes as the sample's entry, and the row's
		// overflow icon turns green.
		assertArrayEquals(sampleEntry("Arthur Conan Doyle/The Sign of the Four (3)/" + PDF), Files.readAllBytes(file.toPath()));
		assertEquals(R.drawable.ic_action_core_overflow_green, overflowIcon(row(detail.getView(), 0)));

		menu = choose(overflow, R.id.menu_share);
		// Now that the file exists, the download item is hidden. Share opens the chooser with an
		// ACTION_VIEW of the PDF.
		assertFalse(menu.getMenu().findItem(R.id.menu_download).isVisible());
		Intent view = chosen(screen);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void readingAppShowsForItsFormatsWhenInstalledAndOpensTheFile() {
		// Both Moon Reader packages are installed, yet only the Pro item shows for a PDF; the free
		// and Kindle items stay hidden.
		install("com.flyersoft.moonreader");
		install("com.flyersoft.moonreaderp");
		BookDetailFragment detail = open("The Sign of the Four");
		// a reader that the detail's background check has not yet found is not offered
		assertFalse(new BackgroundSyncRunnable(detail.getActivity()).supportsFormat(ReaderApp.MoonPro, "pdf"));
		// Waits until the detail's own background task has found the Pro reader before opening the
		// menu.
		AppDriver.waitFor(() -> detail.backgroundTask.supportsFormat(ReaderApp.MoonPro, "pdf"));
		PopupMenu menu = choose(row(detail.getView(), 0).findViewById(R.id.ebook_overflow), R.id.menu_open_moonpro);
		assertTrue(menu.getMenu().findItem(R.id.menu_open_moonpro).isVisible());
		assertFalse(menu.getMenu().findItem(R.id.menu_open_moon).isVisible());
		assertFalse(menu.getMenu().findItem(R.id.menu_open_kindle).isVisible());
		// The launch goes to the Pro package as an ACTION_VIEW of the downloaded PDF with its MIME
		// type.
		AppDriver.waitFor(() -> shadowOf(detail.getActivity()).peekNextStartedActivity() != null);
		Intent launch = shadowOf(detail.getActivity()).getNextStartedActivity();
		assertEquals("com.flyersoft.moonreaderp", launch.getComponent().getPackageName());
		assertEquals(Intent.ACTION_VIEW, launch.getAction());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PDF)),
				launch.getData());
		assertEquals("application/pdf", launch.getType());
	}

	private static BookDetailFragment open(String title) {
		BookDetailFragment detail = AppDriver.openSample().openBook(title);
		shadowOf(detail.getActivity()).clearNextStartedActivities();
		return detail;
	}

	/**
	 * Registers the package with a launcher activity, name + ".Main", that has a MAIN/LAUNCHER
	 * filter, so that queries for launchable activities through the package manager find it.
	 */
	private static void install(String name) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		packages.installPackage(info);
		ComponentName launcher = new ComponentName(name, name + ".Main");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	/**
	 * Clicks the overflow, takes the popup it opened and runs the item. idle lets the work posted
	 * by the action run before the caller checks anything.
	 */
	static PopupMenu choose(View overflow, int item) {
		overflow.performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(item, 0);
		AppDriver.idle();
		return menu;
	}

	/**
	 * Fails if the first started activity is not a chooser; otherwise returns the intent the
	 * chooser wraps.
	 */
	static Intent chosen(Activity screen) {
		AppDriver.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Down at time 0 and up 1 ms later, so only the positions decide whether the touch counts as a
	 * tap.
	 */
	private static void touch(View view, float downX, float downY, float upX, float upY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, downY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, upX, upY, 0));
	}

	/**
	 * In both states the button stays visible, and its icon matches the state: collapse when
	 * expanded, expand when collapsed.
	 */
	private static void assertExpanded(boolean expanded, TextView comments, ImageButton button, int limit) {
		assertEquals(expanded ? Integer.MAX_VALUE : limit, comments.getMaxLines());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(expanded ? R.drawable.ic_navigation_collapse : R.drawable.ic_navigation_expand,
				shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
