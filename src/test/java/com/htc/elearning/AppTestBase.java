package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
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
		freshPhone();
	}

	/** A mounted card with free space and the app's static state as at a fresh start. */
	static void freshPhone() throws Exception {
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
		return Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	/** The activity class an intent names. */
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Screens destroyed after each test, so no Editor timer ticks into the next. */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	static <T extends Activity> ActivityController<T> keep(ActivityController<T> screen) {
		opened.add(screen);
		return screen;
	}

	@After
	public void destroyScreens() {
		for (ActivityController<? extends Activity> screen : opened)
			screen.pause().stop().destroy();
		opened.clear();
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

	private static final AtomicInteger requests = new AtomicInteger();

	/** Counts the app's requests (AsyncTasks) from now on, for settle(); call it before starting the app. */
	static void trackRequests() {
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			requests.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					command.run();
				} finally {
					requests.decrementAndGet();
				}
			});
		});
	}

	/** Waits until no request counted by trackRequests runs or waits and the main looper is idle. */
	static void settle() throws Exception {
		waitFor("requests", () -> {
			ShadowLooper.idleMainLooper();
			return requests.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Lets the screens draw a frame, so lists show their rows as their adapters now hold them. */
	static void layOut() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The row view at a position of a list screen, as the list shows it. */
	static View row(ListActivity activity, int position) {
		layOut();
		ListView list = activity.getListView();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of a list screen. */
	static void clickRow(ListActivity activity, int position) {
		ListView list = activity.getListView();
		list.performItemClick(row(activity, position), position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	/** Taps a button inside a row of a list screen. */
	static void clickInRow(ListActivity activity, int position, int buttonId) {
		row(activity, position).findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps an item of the menu or choice list shown last. */
	static void choose(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert shown last. */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** What the backend answers admin to a GET of the path under /centraldb/api/; null unless 200. */
	static String server(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.trainportal.example/centraldb/api/" + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
		if (c.getResponseCode() != 200)
			return null;
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The training as the backend holds it; null when it has none. */
	static JSONObject serverTraining(int id) throws Exception {
		String body = server("trainings/" + id);
		return body == null ? null : new JSONObject(body);
	}

	/** The class of the activity the given one started last (taken off the list), or null. */
	static String started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Drags a row of a list screen to (x, the middle of another row), as a finger on the screen does. */
	static void drag(ListActivity activity, int fromRow, float toX, int toRow) {
		layOut();
		ListView list = activity.getListView();
		View from = list.getChildAt(fromRow - list.getFirstVisiblePosition());
		View to = list.getChildAt(toRow - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f, toY = to.getTop() + to.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Device's new-training button (admins): the training is created and opens in Overview. */
	static Overview newTraining(Device device) throws Exception {
		settle();
		click(device, R.id.buttonTraining);
		settle();
		return (Overview) next(device);
	}

	/** Taps the training in Device's list: it plays in Editor (EditorForWebsites for a website). */
	static Editor play(Device device, int trainingId) throws Exception {
		settle();
		int position = 0;
		while (device.values.get(position).id != trainingId)
			position++;
		clickRow(device, position);
		Intent intent = shadowOf(device).getNextStartedActivity();
		return (Editor) keep(Robolectric.buildActivity(classOf(intent), intent).setup()).get();
	}

	/** Unlocks the playing training and taps the edit button, which opens Overview. */
	static Overview edit(Editor editor) {
		click(editor, R.id.toggleLock);
		click(editor, R.id.buttonEdit);
		return (Overview) next(editor);
	}

	/** Writes a picture to <external storage>/DCIM/name and answers EditHgd's picker with it. */
	static void pickPicture(EditHgd hgd, String name, int color) throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(dcim, name))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		clickRow(hgd, 1);
		Intent chooser = shadowOf(hgd).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(hgd).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(
				"com.android.externalstorage.documents", "primary:DCIM/" + name)));
		ShadowLooper.idleMainLooper();
	}
}
