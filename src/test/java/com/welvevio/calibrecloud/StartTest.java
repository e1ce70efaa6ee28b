/*
 * Checks that a fresh main activity with no stored account at once starts the cloud chooser for a
 * result with request code 2.
 */
package com.welvevio.calibrecloud;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withNoAccountTheAppAsksForOne() {
		// setup() runs create, start and resume, so the request is already queued here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectCloudActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(2, request.requestCode);
	}
}
