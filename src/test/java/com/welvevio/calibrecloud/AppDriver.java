package com.welvevio.calibrecloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.welvevio.calibrecloud.cloud.CloudType;
import com.welvevio.calibrecloud.folder.FolderListActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the tests: starts MainActivity, runs the activities it asks for and
 * hands their results back, pausing and resuming MainActivity around them as Android does.
 */
final class AppDriver {
	final ActivityController<MainActivity> controller;
	final MainActivity main;

	AppDriver() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
	}

	/** Idles the main looper until the condition holds; background tasks run on real threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity MainActivity started for a result, or null. */
	ShadowActivity.IntentForResult nextRequest() {
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Delivers a result to MainActivity as the system does when the started activity finishes. */
	void deliver(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
		controller.pause().stop();
		shadowOf(main).receiveResult(request.intent, resultCode, data);
		controller.restart().start().resume();
		idle();
	}

	/** Starts the activity that this request names, as the system would. */
	<T extends Activity> T run(ShadowActivity.IntentForResult request, Class<T> type) {
		ActivityController<T> started = Robolectric.buildActivity(type, request.intent).setup();
		return started.get();
	}

	/** Starts the app, chooses the sample library and waits for its six books. */
	static AppDriver openSample() {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.Sample);
		app.findFolder();
		app.waitForBooks(6);
		return app;
	}

	/** Answers the account chooser with this type, as its button would. */
	void chooseAccount(CloudType type) {
		ShadowActivity.IntentForResult request = nextRequest();
		Bundle data = new Bundle();
		data.putInt("CloudServiceType", type.ordinal());
		deliver(request, Activity.RESULT_OK, new Intent().putExtras(data));
	}

	/** Runs the folder finder that MainActivity asked for and hands its answer back. */
	void findFolder() {
		ShadowActivity.IntentForResult request = nextRequest();
		ActivityController<FolderListActivity> finder = Robolectric
				.buildActivity(FolderListActivity.class, request.intent).setup().windowFocusChanged(true);
		waitFor(() -> finder.get().isFinishing());
		deliver(request, shadowOf(finder.get()).getResultCode(), shadowOf(finder.get()).getResultIntent());
	}

	/** Taps this title's row in the book list and runs the detail screen it starts until the book is shown. */
	BookDetailFragment openBook(String title) {
		int row = 0;
		while (!((com.welvevio.calibrecloud.field.Book) main.bookListFragment.adapter.getItem(row)).getTitle().equals(title))
			row++;
		((android.widget.AdapterView<?>) main.findViewById(R.id.book_list_view)).performItemClick(null, row, row);
		BookDetailActivity detail = run(nextRequest(), BookDetailActivity.class);
		BookDetailFragment fragment = (BookDetailFragment) detail.getFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> fragment.book != null);
		return fragment;
	}

	/** Waits until the book list shows this many books. */
	void waitForBooks(int count) {
		waitFor(() -> main.bookListFragment.adapter.getCount() == count);
	}

	/** The bytes of this file of the sample library that the app ships (res/raw). */
	static byte[] sampleEntry(String path) throws IOException {
		try (ZipFile zip = new ZipFile("src/main/res/raw/calibre_sample.zip")) {
			return zip.getInputStream(zip.getEntry("Calibre Sample/" + path)).readAllBytes();
		}
	}

	/** Copies this file of the sample library to target, and returns its bytes. */
	static byte[] copySample(String path, File target) throws IOException {
		byte[] bytes = sampleEntry(path);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), bytes);
		return bytes;
	}
}
