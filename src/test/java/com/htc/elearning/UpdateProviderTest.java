/*
 * Tests the update check. A query of the UpdateProvider content URI reports whether the server has
 * changes since the last-update preference, and shows or removes notification 88 to match. The
 * update frequency chosen in the settings screen becomes the period of the account's periodic
 * sync. The helpers read the provider's single result row, write last-update in the form the
 * provider reads, and look up the sync period of the first account of the app's type.
 */
package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.preference.ListPreference;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class UpdateProviderTest extends AppTestBase {

	/** The provider's one row as "id value". */
	static String query() {
		// The cursor closes with the try block. The first column is read as text and the second as
		// an int, where 1 means changes and 0 means none.
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
				.query(UpdateProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			return row.getString(0) + " " + row.getInt(1);
		}
	}

	static void lastUpdate(Date date) {
		// Formatted by Globals.formatter, with each space written as %20.
		LoginTest.prefs().edit().putString("last-update", Globals.formatter.format(date).replace(" ", "%20")).commit();
	}

	static long syncPeriod() {
		Account account = AccountManager.get(RuntimeEnvironment.getApplication())
				.getAccountsByType(RuntimeEnvironment.getApplication().getString(R.string.ACCOUNT_TYPE))[0];
		// Reads only the first periodic sync for that authority. Its period is in seconds, hence
		// 24 * 3600 below.
		return ContentResolver.getPeriodicSyncs(account, "com.htc.elearning.UpdateProvider").get(0).period;
	}

	@Test
	public void queryAsksTheServerForChangesSinceTheLastUpdate() throws Exception {
		loginAs("anna", "anna123");
		assertEquals("1 1", query());
		assertNotNull(DownloadTest.notifications().getNotification(88));

		// A last update of now leaves nothing newer on the server, so the answer is 0 and the
		// notification is removed.
		lastUpdate(new Date());
		assertEquals("1 0", query());
		assertNull(DownloadTest.notifications().getNotification(88));

		// An older last update brings the changes back, along with the notification.
		lastUpdate(Globals.formatter.parse("2024-04-24 12:00:00"));
		assertEquals("1 1", query());
		assertNotNull(DownloadTest.notifications().getNotification(88));
	}

	@Test
	public void whileARequestRunsItAnswersNoWithoutAsking() throws Exception {
		loginAs("anna", "anna123");
		assertEquals("1 1", query());
		// While a request is marked active, the provider answers 0 without asking the server and
		// leaves the existing notification in place.
		Globals.requestActive = true;
		assertEquals("1 0", query());
		assertNotNull("the notification stays", DownloadTest.notifications().getNotification(88));
	}

	@Test
	public void chosenUpdateFrequencyIsTheSyncInterval() throws Exception {
		ActivityController<Update> update = Robolectric.buildActivity(Update.class,
				shadowOf(loginAs("anna", "anna123")).getNextStartedActivity()).setup();
		// The default frequency is 24 hours, which gives a sync period of 86400 seconds.
		assertEquals("24", LoginTest.prefs().getString("updateFrequency", ""));
		assertEquals(24 * 3600, syncPeriod());

		update.pause();
		Preferences settings = start(Preferences.class);
		ListPreference frequency = (ListPreference) settings.findPreference("updateFrequency");
		assertEquals("Alle 6 Stunden", frequency.getEntries()[1]);
		ListView screen = settings.getListView();
		screen.performItemClick(screen.getAdapter().getView(0, null, screen), 0, 0);
		// Idling the main looper lets the choice dialog opened by the click appear before
		// getLatestDialog reads it.
		ShadowLooper.idleMainLooper();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 1 is the second entry, "Alle 6 Stunden", whose stored value is "6".
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("6", LoginTest.prefs().getString("updateFrequency", ""));

		settings.finish();
		update.resume();
		// The period is checked only after Update resumes, with the settings screen closed first.
		assertEquals(6 * 3600, syncPeriod());
	}
}
