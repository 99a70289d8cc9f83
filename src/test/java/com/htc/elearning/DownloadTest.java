package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;

public class DownloadTest extends AppTestBase {

	@Test
	public void updateDownloadsEverythingAndOpensDevice() throws Exception {
		Device device = loginAndDownload("anna", "anna123");
		File htc = new File(Environment.getExternalStorageDirectory(), ".HTC");
		System.out.println(java.util.Arrays.toString(htc.list()));
		assertEquals("yes", LoginTest.prefs().getString("installed", ""));
		assertTrue(device.getListView().getCount() > 0);
	}
}
