/*
 * Robolectric tests for the download chain started from the Update screen. They check the progress
 * notification, the saved settings, the files written to a hidden folder on external storage and
 * the Device screen opened at the end. runUpdate presses Update, waits until Globals.requestActive
 * is false and a screen has been started, then gathers every started screen so a test can check
 * that Device opened exactly once. Failures are driven by Backend.answers and by shadowed
 * connectivity and storage, and each test checks the alert shown and that the request flag is
 * cleared.
 */
package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import backend.Backend;

public class DownloadTest extends AppTestBase {

	static File htc(String name) {
		// The downloaded files land in the hidden .HTC folder on external storage.
		return new File(new File(Environment.getExternalStorageDirectory(), ".HTC"), name);
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Clicks the Update button and waits until the chain has opened the next screen(s). */
	static List<String> runUpdate(Update update) throws Exception {
		click(update, R.id.update);
		// Both conditions are needed, because the flag alone can drop before the chain has started
		// its next screen.
		waitFor("download", () -> !Globals.requestActive && shadowOf(update).peekNextStartedActivity() != null);
		// The pause and the looper idle give any further start time to be queued, so the list
		// holds every screen the chain opened and not just the first.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		List<String> started = new ArrayList<String>();
		for (Intent next; (next = shadowOf(update).getNextStartedActivity()) != null;)
			started.add(next.getComponent().getShortClassName());
		return started;
	}

	@Test
	public void updateDownloadsEverythingAndOpensDevice() throws Exception {
		final Update update = (Update) next(loginAs("anna", "anna123"));
		click(update, R.id.update);
		// The progress notification is posted under id 89 with the download_progress layout, and
		// it is gone once Device opens.
		waitFor("progress notification", () -> notifications().getNotification(89) != null);
		Notification progress = notifications().getNotification(89);
		assertEquals(R.layout.download_progress, progress.contentView.getLayoutId());

		waitFor("download", () -> shadowOf(update).peekNextStartedActivity() != null);
		assertEquals(Device.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
		assertNull(notifications().getNotification(89));
		assertEquals("yes", LoginTest.prefs().getString("installed", ""));
		// last-update holds a date and time with %20 in place of the space, in fixed-width digits,
		// so a later time also compares greater as a string.
		assertTrue(LoginTest.prefs().getString("last-update", "").matches("\\d{4}-\\d\\d-\\d\\d%20\\d\\d:\\d\\d:\\d\\d"));
		// The solved state from the user's data is stored per key: trainingSolved7-1 true and
		// trainingSolved7-2 false.
		assertTrue(LoginTest.prefs().getBoolean("trainingSolved7-1", false));
		assertFalse(LoginTest.prefs().getBoolean("trainingSolved7-2", true));
		assertTrue(htc("trainings.json").length() > 0);
		for (String picture : Arrays.asList("Symbol1.png", "Symbol2.png", "Symbol3.png", "1-kamera.png",
				"1-menue.png", "2-akku.png", "2-M7lc1UVf-VE.jpg"))
			assertTrue(picture, htc(picture).length() > 0);
	}

	@Test
	public void secondUpdateLoadsOnlyChangedFilesAndOpensDeviceOnce() throws Exception {
		runUpdate((Update) next(loginAs("anna", "anna123")));
		String first = LoginTest.prefs().getString("last-update", "");
		// The deleted file is unchanged on the server, and the second update must not fetch it
		// again. The one-second sleep makes the new last-update differ from the first.
		htc("1-kamera.png").delete();
		Thread.sleep(1000);

		assertEquals(Arrays.asList(".Device"), runUpdate(start(Update.class)));
		assertFalse(htc("1-kamera.png").exists());
		assertTrue(LoginTest.prefs().getString("last-update", "").compareTo(first) > 0);
	}

	@Test
	public void emptySymbolListGoesOnToTheFiles() throws Exception {
		Backend.answers.put("/centraldb/api/training_symbols", "[]");
		assertEquals(Arrays.asList(".Device"), runUpdate((Update) next(loginAs("anna", "anna123"))));
		assertTrue(htc("1-kamera.png").length() > 0);
	}

	@Test
	public void brokenTrainingListEndsTheUpdateWithAnAlert() throws Exception {
		// A training list that is not JSON stops the chain with the network-failure alert. The
		// wake lock is released and no screen is started.
		Backend.answers.put("/centraldb/api/trainings/", "keine Liste");
		Update update = (Update) next(loginAs("anna", "anna123"));
		click(update, R.id.update);
		waitFor("alert", () -> dialogMessage() != null);
		assertEquals(update.getString(R.string.alert_network_failure), dialogMessage());
		assertFalse(Globals.requestActive);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void wifiOnlyTabletWithWifiOffSaysNoNetwork() throws Exception {
		Update update = (Update) next(loginAs("anna", "anna123"));
		ConnectivityManager cm = (ConnectivityManager) update.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network and Wi-Fi disconnected: the alert comes at once on the click and no
		// request is started.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		click(update, R.id.update);
		assertEquals(update.getString(R.string.alert_no_network), dialogMessage());
		assertFalse(Globals.requestActive);
	}

	@Test
	public void lowInternalSpaceNeedsAWritableCard() throws Exception {
		Update update = (Update) next(loginAs("anna", "anna123"));
		// A data partition of 100 blocks with 10 free and 10 available, plus an unmounted card, is
		// too little space, so the alert asks for a card. Once the card is mounted, the same
		// screen completes the update.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(update, R.id.update);
		assertEquals(update.getString(R.string.alert_no_sdcard), dialogMessage());
		assertFalse(Globals.requestActive);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Arrays.asList(".Device"), runUpdate(update));
	}

	@Test
	public void withoutACardTheDataIsStoredInTheAppsOwnFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(Arrays.asList(".Device"), runUpdate((Update) next(loginAs("anna", "anna123"))));
		// With no card the chain still completes, and after the in-memory list is cleared,
		// loadData reads the 3 trainings back from the app's own folder.
		Globals.trainings.clear();
		Globals.loadData();
		assertEquals(3, Globals.trainings.size());
	}

	@Test
	public void logoutClearsTheUserAndOpensLogin() throws Exception {
		Update update = (Update) next(loginAs("anna", "anna123"));
		// Logout clears both the stored username and Globals.username and opens Login.
		click(update, R.id.buttonLogout);
		assertEquals("", LoginTest.prefs().getString("username", "?"));
		assertNull(Globals.username);
		assertEquals(Login.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
	}
}
