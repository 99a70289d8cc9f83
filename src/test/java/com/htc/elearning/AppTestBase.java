package com.htc.elearning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import backend.Backend;

/**
 * A phone with its card mounted and free space, the backend stand-in running on this machine, and
 * the app's static state as at a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void setUpPhone() throws Exception {
		Backend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Field preferences = Globals.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		Globals.ctx = null;
		Globals.username = null;
		Globals.password = null;
		Globals.name = null;
		Globals.userid = 0;
		Globals.usertype = 0;
		Globals.coins = 0;
		Globals.sales_points = 0;
		Globals.isWorker = false;
		Globals.testmode = false;
		Globals.requestActive = false;
		Globals.progress = null;
		Globals.notification = null;
		Globals.locked = false;
		Globals.editmode = false;
		Globals.playMode = false;
		Globals.T = new Training();
		Globals.trainings.clear();
		Globals.models.clear();
		Globals.symbols.clear();
		Globals.ressourcen.clear();
	}

	/** Types the credentials into the Login screen, clicks the button and waits for what it opens. */
	static Login loginAs(String username, String password) throws Exception {
		final Login login = start(Login.class);
		type(login, R.id.inputUsername, username);
		type(login, R.id.inputPassword, password);
		click(login, R.id.buttonLogin);
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null || dialogMessage() != null);
		return login;
	}

	/** Logs in on the first run, downloads everything on the Update screen and opens Device. */
	static Device loginAndDownload(String username, String password) throws Exception {
		final Update update = (Update) next(loginAs(username, password));
		click(update, R.id.update);
		waitFor("download", () -> shadowOf(update).peekNextStartedActivity() != null);
		return (Device) next(update);
	}

	/** The screen's size in Globals, as Login measures it, for tests that start behind Login. */
	static void measureScreen() {
		DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Globals.screenSizeX = display.widthPixels;
		Globals.screenSizeY = display.heightPixels;
	}

	/** Runs the main looper until the condition holds; requests run on real threads meanwhile. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		return controller.get();
	}

	/** The activity the given one started last, opened for real. */
	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("no view " + id, view != null);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The message of the alert shown last, or null; progress dialogs don't count. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog)
			return null;
		if (dialog instanceof AlertDialog) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			return message == null ? null : message.getText().toString();
		}
		return null;
	}
}
