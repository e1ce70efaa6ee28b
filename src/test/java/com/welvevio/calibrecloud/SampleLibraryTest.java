package com.welvevio.calibrecloud;

import com.welvevio.calibrecloud.cloud.CloudType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SampleLibraryTest {

	@Test
	public void sampleLibraryOpensAndListsItsBooks() {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.Sample);
		app.findFolder();
		assertEquals("Calibre Sample", app.main.cloudManager.getActiveService().getPath());
		app.waitForBooks(6);
	}
}
