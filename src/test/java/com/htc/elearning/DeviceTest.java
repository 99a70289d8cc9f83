/*
 * Robolectric tests for the Device screen: its list of categories and trainings, the progress
 * board, the sliding menu, the portal page, the menu's Update button and the barcode scan of an
 * IMEI. Every test starts through ready, which logs in, downloads and then waits in settled until
 * Globals.requestActive is false and the user's data is on screen. Helpers turn the screen into
 * values that can be checked: rows flattens the list into text, menu and shade read the menu's
 * offset and backdrop colour, drag and openMenu move it, and scanAnswer and scanStarted play the
 * scanner app's side. Server state is changed over HTTP with admin rights, or through
 * Backend.answers, before Update is pressed.
 */
package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import backend.Backend;

public class DeviceTest extends AppTestBase {

	/** Logs in, downloads on Update and waits until Device's own first download has ended. */
	static Device ready(String username, String password) throws Exception {
		return settled(loginAndDownload(username, password));
	}

	/** Waits until Device's download and its request for the user's data (at each start) have ended. */
	static Device settled(Device device) throws Exception {
		// The order matters: the download flag must drop first, and then the points text in the
		// Sales field shows that the user's data request made at each start has also reached the
		// screen.
		waitFor("Device's download", () -> !Globals.requestActive);
		waitFor("the user's data", () -> text(device, R.id.Sales).contains("HTC Sales Points"));
		return device;
	}

	static String text(Activity activity, int id) {
		// The cast needs the id to name a TextView or a subclass of it, otherwise it throws
		// ClassCastException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list's rows: a category as "# name", a training as "[x] name" or "[ ] name", "*" if marked new. */
	static String rows(Device device) {
		ListView list = device.getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each index, so the text
			// read here does not depend on which rows the ListView has laid out.
			View row = list.getAdapter().getView(i, null, list);
			// Trainings are CheckedTextView rows; any other view is taken as a category header and
			// read from its mtitel child.
			if (row instanceof CheckedTextView) {
				CheckedTextView training = (CheckedTextView) row;
				// The check-mark drawable's resource id marks new trainings, and only
				// checkmark_new appends " *". For example, an unsolved new training X becomes "[ ]
				// X *".
				int mark = shadowOf(training.getCheckMarkDrawable()).getCreatedFromResId();
				rows.append(training.isChecked() ? "[x] " : "[ ] ").append(training.getText())
						.append(mark == R.drawable.checkmark_new ? " *" : "").append("\n");
			} else {
				rows.append("# ").append(((TextView) row.findViewById(R.id.mtitel)).getText()).append("\n");
			}
		}
		return rows.toString();
	}

	/** The color behind the menu, over the list. */
	static int shade(Device device) {
		// Assumes the overbackground view has a ColorDrawable background. The menu test expects
		// TRANSPARENT while the menu is closed and 0x7F000000, half-opaque black, while it is
		// open.
		return ((ColorDrawable) device.findViewById(R.id.overbackground).getBackground()).getColor();
	}

	static AbsoluteLayout.LayoutParams menu(Device device) {
		// x is the menu's left edge: -device.width when closed and 0 when fully open.
		return (AbsoluteLayout.LayoutParams) device.findViewById(R.id.overbackground).getLayoutParams();
	}

	static void drag(Device device, int dx) {
		View menu = device.findViewById(R.id.overbackground);
		long t = SystemClock.uptimeMillis();
		// A drag from x=200 to 200+dx at a fixed y of 100, spread over 100 ms. With dx=-100 the
		// finger ends at 100 and the menu closes; with dx=-20 it springs back open.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
	}

	static void openMenu(Device device) throws Exception {
		click(device, R.id.burger);
		// openMenu returns only once the slide has reached x == 0.
		waitFor("menu open", () -> menu(device).x == 0);
	}

	static void menuClosed(Device device) throws Exception {
		waitFor("menu closed", () -> menu(device).x == -device.width);
	}

	/** An admin adds a training on the server, as another phone of the admin would. */
	static void adminAddsTraining(String name) throws Exception {
		// Posts a new training in category 2 with admin Basic authorization straight to the
		// server, so the phone sees it only after its next download. Any response other than 200
		// fails the test.
		HttpURLConnection post = (HttpURLConnection) new URL("http://www.trainportal.example/centraldb/api/trainings/").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes()));
		try (OutputStream out = post.getOutputStream()) {
			out.write(("{\"name\":\"" + name + "\",\"content\":\"\",\"training_category_id\":2}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());
	}

	static Intent scanAnswer(String contents) {
		// Shaped like a scanner result: the text read is under SCAN_RESULT and the format is
		// CODE_128.
		return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
	}

	static Intent scanStarted(Device device) {
		// Consumes the next activity started for a result and fails unless it is the scanner's
		// SCAN intent, so the following call sees the scan after this one.
		Intent scan = shadowOf(device).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		return scan;
	}

	@Test
	public void listShowsCategoriesTrainingsAndTheBoard() throws Exception {
		Device device = ready("anna", "anna123");
		// Anna has solved one of the three trainings, so 2 are left to do and 1 of 3 shows as 33%.
		assertEquals("# Acme One\n[x] Die Kamera kennenlernen\n[ ] Akku sparen (Video)\n"
				+ "# Acme Tab\n[ ] Partnerportal Quiz\n", rows(device));
		assertEquals("2 Trainings", text(device, R.id.todoTraining));
		assertEquals("33%", text(device, R.id.progessProzent));
		assertEquals("anna", text(device, R.id.userid));
		assertEquals("Anna Berger", text(device, R.id.name));
		assertEquals("120 HTC Sales Points", text(device, R.id.Sales));
	}

	@Test
	public void anotherUserSinceTheLastStartDownloadsAgain() throws Exception {
		Device anna = ready("anna", "anna123");
		// The training button is hidden for anna and shown for admin at the end of the test, so it
		// follows the logged-in user.
		assertEquals(View.GONE, anna.findViewById(R.id.buttonTraining).getVisibility());
		// Starting Device again for the same user must not begin a download. settled still waits,
		// because the data request is made at each start.
		Device again = start(Device.class);
		assertFalse("same user, no download", Globals.requestActive);
		settled(again);

		openMenu(anna);
		click(anna, R.id.buttonLogout);
		// Logout stores an empty username; a missing key would return the "?" default instead.
		assertEquals("", LoginTest.prefs().getString("username", "?"));
		Login login = (Login) next(anna);
		type(login, R.id.inputUsername, "admin");
		type(login, R.id.inputPassword, "admin123");
		click(login, R.id.buttonLogin);
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		Device admin = (Device) next(login);
		// A user different from the one at the last start triggers a fresh download at once.
		assertTrue("another user, download", Globals.requestActive);
		settled(admin);
		// Solved marks belong to the user: admin sees none of anna's checks.
		assertEquals("# Acme One\n[ ] Die Kamera kennenlernen\n[ ] Akku sparen (Video)\n"
				+ "# Acme Tab\n[ ] Partnerportal Quiz\n", rows(admin));
		assertEquals(View.VISIBLE, admin.findViewById(R.id.buttonTraining).getVisibility());
	}

	@Test
	public void menuOpensWithTheBurgerAndClosesByDragging() throws Exception {
		Device device = ready("anna", "anna123");
		// The closed menu sits one screen width to the left, with no shade over the list.
		assertEquals(-device.width, menu(device).x);
		assertEquals(Color.TRANSPARENT, shade(device));
		openMenu(device);
		assertFalse("the list is disabled under the menu", device.getListView().isEnabled());
		assertEquals(0x7F000000, shade(device));

		// A 20 px drag is too short, so the menu springs back to x=0. The 100 px drag that follows
		// closes it and re-enables the list.
		drag(device, -20);
		waitFor("menu back open", () -> menu(device).x == 0);
		drag(device, -100);
		menuClosed(device);
		assertTrue(device.getListView().isEnabled());
		assertEquals(Color.TRANSPARENT, shade(device));
	}

	@Test
	public void menuOpenedWithTwoTapsFollowsTheFinger() throws Exception {
		Device device = ready("anna", "anna123");
		click(device, R.id.burger);
		click(device, R.id.burger);
		// Two quick taps on the burger still leave the menu open.
		waitFor("menu open", () -> menu(device).x == 0);

		View menu = device.findViewById(R.id.overbackground);
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		// The sleep and the looper idle let the move be applied before x is read. The finger went
		// from 200 to 100, so the menu sits at -100.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		assertEquals(-100, menu(device).x);
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		menuClosed(device);
	}

	@Test
	public void updateInTheMenuLoadsNewTrainingsIntoTheList() throws Exception {
		Device device = ready("anna", "anna123");
		adminAddsTraining("Neues Zubehör");
		openMenu(device);
		click(device, R.id.buttonDownload);
		// The request starts as soon as Update is pressed, before the menu has finished closing.
		assertTrue(Globals.requestActive);
		menuClosed(device);
		waitFor("download", () -> !Globals.requestActive);
		// With the new training there are 4, of which 3 are to do, and 1 solved of 4 is 25%. The
		// new row carries the new mark.
		assertEquals("# Acme One\n[x] Die Kamera kennenlernen\n[ ] Akku sparen (Video)\n"
				+ "# Acme Tab\n[ ] Partnerportal Quiz\n[ ] Neues Zubehör *\n", rows(device));
		assertEquals("3 Trainings", text(device, R.id.todoTraining));
		assertEquals("25%", text(device, R.id.progessProzent));
	}

	@Test
	public void rowOfACategoryWithoutTrainingsOpensNothing() throws Exception {
		Device device = ready("anna", "anna123");
		// Deleting training 3 empties the second category, which after the download shows a
		// placeholder row in its place.
		HttpURLConnection delete = (HttpURLConnection) new URL("http://www.trainportal.example/centraldb/api/trainings/3").openConnection();
		delete.setRequestMethod("DELETE");
		delete.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes()));
		assertEquals(200, delete.getResponseCode());
		openMenu(device);
		click(device, R.id.buttonDownload);
		menuClosed(device);
		waitFor("download", () -> !Globals.requestActive);
		assertTrue(rows(device).endsWith("# Acme Tab\n[ ] Noch kein Training vorhanden. *\n"));

		// Row 4 is the placeholder, since rows 0 and 3 are categories. Every queued start is
		// checked, and none may be an Editor screen.
		clickRow(device, 4);
		for (String screen; (screen = started(device)) != null;)
			assertFalse(screen, screen.contains("Editor"));
	}

	@Test
	public void portalShowsThePartnerPageAndGoesBackToTheList() throws Exception {
		Device device = ready("anna", "anna123");
		WebView page = (WebView) device.findViewById(R.id.ppView);
		openMenu(device);
		click(device, R.id.buttonPortal);
		waitFor("portal page", () -> page.getVisibility() == View.VISIBLE);
		// The loaded URL must carry a 32-digit hex autologin value.
		String url = shadowOf(page).getLastLoadedUrl().trim();
		assertTrue(url, url.matches("https://www\\.trainportal\\.example/de/app_timeline\\.html\\?htcautologin=[0-9a-f]{32}"));
		assertEquals(View.GONE, device.getListView().getVisibility());
		// The portal button toggles: while the page is shown it replaces the list and the button
		// reads "Trainings".
		assertEquals("Trainings", text(device, R.id.buttonPortal));

		menuClosed(device);
		openMenu(device);
		click(device, R.id.buttonPortal);
		// Pressing the same button again hides the page and brings the list back at once.
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(View.VISIBLE, device.getListView().getVisibility());
		menuClosed(device);
	}

	@Test
	public void updateInTheMenuWithoutSymbolsLoadsTheTrainings() throws Exception {
		Device device = ready("anna", "anna123");
		adminAddsTraining("Neues Zubehör");
		// An empty symbol list from the server must not stop the trainings from loading.
		Backend.answers.put("/centraldb/api/training_symbols", "[]");
		openMenu(device);
		click(device, R.id.buttonDownload);
		menuClosed(device);
		waitFor("download", () -> !Globals.requestActive);
		assertTrue(rows(device).contains("[ ] Neues Zubehör *"));
	}

	@Test
	public void updateInTheMenuWithABrokenTrainingListEndsWithAnAlert() throws Exception {
		Device device = ready("anna", "anna123");
		// A training list that is not JSON ends with the network-failure alert, and both the
		// request flag and the wake lock are released.
		Backend.answers.put("/centraldb/api/trainings/", "keine Liste");
		openMenu(device);
		click(device, R.id.buttonDownload);
		menuClosed(device);
		waitFor("alert", () -> dialogMessage() != null);
		assertEquals(device.getString(R.string.alert_network_failure), dialogMessage());
		assertFalse(Globals.requestActive);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void scannedImeiIsUploadedAndAnswered() throws Exception {
		Device device = ready("anna", "anna123");
		openMenu(device);
		click(device, R.id.scanner);
		// This IMEI passes the app's own check, so it is uploaded and the acceptance text is
		// shown. The menu closes afterwards.
		shadowOf(device).receiveResult(scanStarted(device), Activity.RESULT_OK, scanAnswer("356938035643809"));
		waitFor("answer", () -> dialogMessage() != null);
		assertEquals("IMEI akzeptiert und wird überprüft", dialogMessage());
		assertFalse(Globals.requestActive);
		menuClosed(device);
	}

	@Test
	public void invalidImeisAreRejected() throws Exception {
		Device device = ready("anna", "anna123");
		click(device, R.id.scanner);
		// This IMEI fails the app's own check: nothing is uploaded and the scanner is started
		// again with the prompt "IMEI ungültig!".
		shadowOf(device).receiveResult(scanStarted(device), Activity.RESULT_OK, scanAnswer("123456789012345"));
		Intent again = scanStarted(device);
		assertEquals("IMEI ungültig!", again.getStringExtra("PROMPT_MESSAGE"));

		// This one is not scanned again; instead the dialog names it as an invalid IMEI and the
		// request flag ends cleared.
		shadowOf(device).receiveResult(again, Activity.RESULT_OK, scanAnswer("356938035643801"));
		waitFor("answer", () -> dialogMessage() != null);
		assertEquals("Ungültige IMEI erkannt: 356938035643801", dialogMessage());
		assertFalse(Globals.requestActive);
	}

	@Test
	public void emptyOrShortScansAreNoImei() throws Exception {
		Device device = ready("anna", "anna123");
		click(device, R.id.scanner);
		// A result intent without SCAN_RESULT counts as nothing read, and no new scan may be
		// started from it.
		shadowOf(device).receiveResult(scanStarted(device), Activity.RESULT_OK, new Intent());
		for (ShadowActivity.IntentForResult next; (next = shadowOf(device).getNextStartedActivityForResult()) != null;)
			assertFalse("nothing read, no new scan", "com.google.zxing.client.android.SCAN".equals(next.intent.getAction()));

		click(device, R.id.scanner);
		// A single digit is too short, and like a bad IMEI it restarts the scanner with the
		// invalid prompt.
		shadowOf(device).receiveResult(scanStarted(device), Activity.RESULT_OK, scanAnswer("3"));
		assertEquals("IMEI ungültig!", scanStarted(device).getStringExtra("PROMPT_MESSAGE"));
	}
}
