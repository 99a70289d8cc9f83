package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/** Playing trainings: Editor's frames, the end, videos, websites and the screens the system starts. */
public class PlayTest extends AppTestBase {

	static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
		return keep(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
	}

	/** Opens the screen as the system would, by its registered name. */
	static <T extends Activity> T launch(Class<T> type) {
		Intent intent = new Intent().setClassName("com.htc.elearning", type.getName());
		assertTrue(type + " registered", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) != null);
		return show(type, intent).get();
	}

	/** Plays Globals.T as Device does after a tap: locked, in front. */
	static ActivityController<Editor> play() {
		Globals.ctx = RuntimeEnvironment.getApplication();
		Globals.locked = true;
		ActivityController<Editor> editor = show(Editor.class, new Intent());
		// Its empty VideoView plays nothing on a phone, but Robolectric's stand-in counts
		// onResume's start() as playing, which would hold the next button.
		editor.get().video.stopPlayback();
		return editor;
	}

	static Element add(Content frame, int type) {
		Element element = new Element(type);
		frame.elements.add(element);
		return element;
	}

	/** Waits for Device's own update to end, taps the row of the training and opens what it starts. */
	static Activity tapTraining(Device device, int id) throws Exception {
		waitFor("Device's update", () -> !Globals.requestActive);
		ListView list = device.getListView();
		for (int i = 0; i < device.values.size(); i++)
			if (device.values.get(i).id == id) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Activity screen = open(device);
				if (screen.getClass() == Editor.class)
					((Editor) screen).video.stopPlayback(); // as in play()
				return screen;
			}
		throw new AssertionError("no row for training " + id);
	}

	/** The activity the given one started last, opened for real and in front (it has the focus). */
	static Activity open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return show(classOf(intent), intent).get();
	}

	/** A finger put down on the editor's frame at x, y. */
	static void touch(Editor editor, float x, float y) {
		long now = SystemClock.uptimeMillis();
		editor.editorLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static void tapClickArea(Editor editor) {
		ClickRect area = editor.clickrects.get(0).click;
		touch(editor, (area.getLeftCoord() + area.getRightCoord()) / 2, (area.getTopCoord() + area.getBottomCoord()) / 2);
	}

	/** Taps the player's view and lets the video run: the player steps on the main looper while the
	 * checkpoint timer runs on its real thread, until the activity closes. */
	static void watch(YoutubeActivity player) throws Exception {
		playerView(player).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (!player.isFinishing()) {
			assertTrue("video still running", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			Thread.sleep(250);
		}
	}

	/** The player fragment's own view (the support library wraps it in a frame). */
	static TextView playerView(Activity player) {
		View view = ((ViewGroup) player.findViewById(R.id.ytspace)).getChildAt(0);
		while (!(view instanceof TextView))
			view = ((ViewGroup) view).getChildAt(0);
		return (TextView) view;
	}

	/** Hands the result of the finished activity back to the one that started it. */
	static void returnTo(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The person's coins as the server holds them. */
	static int coinsOnServer() throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL("http://www.trainportal.example/centraldb/api/people/7").openConnection();
		get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna:anna123".getBytes()));
		try (InputStream in = get.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("htcpp_coins");
		}
	}

	/** Taps OK in the congratulation dialog and waits until the screen closes. */
	static void confirmCongratulation(Activity editor) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.alert_congratulation), ((TextView) dialog.findViewById(R.id.titel)).getText().toString());
		dialog.findViewById(R.id.okbutton).performClick();
		waitFor("the screen to close", editor::isFinishing);
	}

	static boolean shownSolved(Device device, int id) {
		ListView list = device.getListView();
		for (int i = 0; i < device.values.size(); i++)
			if (device.values.get(i).id == id)
				return ((CheckedTextView) list.getAdapter().getView(i, null, list).findViewById(R.id.checkstate)).isChecked();
		throw new AssertionError("no row for training " + id);
	}

	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int styleOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void personPlaysATrainingFrameByFrame() throws Exception {
		Editor editor = (Editor) tapTraining(loginAndDownload("anna", "anna123"), 1);

		// frame 1: downloaded picture, a symbol due after 2 s, a black text box, no click area
		assertEquals("1/3", editor.progressText.getText().toString());
		assertEquals(800, bitmap(editor.backgrounds.get(0)).getWidth());
		assertEquals(0xFF2E7DBA, bitmap(editor.backgrounds.get(0)).getPixel(400, 300));
		TouchImageView symbol = editor.symbols.get(0);
		assertEquals(96, bitmap(symbol).getWidth());
		float[] placed = new float[9];
		symbol.work.getValues(placed);
		assertEquals((0.6f * Globals.T.xSize + Globals.T.left) * 1.15f, placed[Matrix.MTRANS_X], 0.01f);
		assertEquals(View.GONE, symbol.getVisibility());
		TouchTextView text = editor.textboxes.get(0);
		assertEquals("Willkommen! Hier lernst du die Kamera kennen.", text.getText().toString());
		assertEquals(R.drawable.schwarz, styleOf(text));
		assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
		assertEquals(View.VISIBLE, text.getVisibility());
		assertFalse(editor.nextActive);
		assertFalse(editor.previousActive);

		// next opens after the wait; the symbol has appeared by then
		waitFor("next", () -> editor.nextActive);
		assertEquals(View.VISIBLE, symbol.getVisibility());
		click(editor, R.id.buttonRight);

		// frame 2: a hidden click area, a green and a yellow text box; next stays shut
		assertEquals("2/3", editor.progressText.getText().toString());
		assertEquals(1, editor.clickrects.size());
		assertEquals(View.INVISIBLE, editor.clickrects.get(0).getVisibility());
		assertEquals(R.drawable.gelb, styleOf(editor.textboxes.get(0)));
		assertEquals(Globals.rgbcolor[0], editor.textboxes.get(0).getCurrentTextColor());
		assertEquals(R.drawable.gruen, styleOf(editor.textboxes.get(1)));
		assertEquals(View.GONE, editor.textboxes.get(1).getVisibility()); // due after 1 s
		assertFalse(editor.nextActive);
		assertTrue(editor.previousActive);
		tapClickArea(editor);

		// frame 3: the standard background; previous goes back
		assertEquals("3/3", editor.progressText.getText().toString());
		assertEquals(320, bitmap(editor.backgrounds.get(0)).getWidth());
		click(editor, R.id.buttonLeft);
		assertEquals("2/3", editor.progressText.getText().toString());

		// back closes the screen
		back(editor);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void personWatchesTheVideoFinishesTheTrainingAndEarnsItsCoins() throws Exception {
		Device device = loginAndDownload("anna", "anna123");
		Editor editor = (Editor) tapTraining(device, 2);
		tapClickArea(editor);

		// the video frame: its thumbnail fills the screen's height under a play button, and the player opens
		assertEquals("2/2", editor.progressText.getText().toString());
		assertEquals(Globals.screenSizeY - editor.getPixelsForDevice(40), editor.backgrounds.get(0).getDrawable().getIntrinsicHeight());
		assertTrue(editor.findViewById(R.id.Layout).findViewById(0) == editor.play_button);
		YoutubeActivity player = (YoutubeActivity) open(editor);
		assertEquals("Video: M7lc1UVf-VE", playerView(player).getText().toString());
		assertFalse(editor.nextActive);

		// watched through, it reports 1, and Editor lets the user go on
		watch(player);
		assertEquals(1, shadowOf(player).getResultCode());
		returnTo(editor, player);
		assertTrue(Globals.T.getAktContent().elements.get(0).ytvideo.completely_watched);
		assertTrue(editor.nextActive);

		// the play button opens the video again
		editor.play_button.performClick();
		assertEquals(YoutubeActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		// past the last frame: the congratulation, the success on the server with its coins
		click(editor, R.id.buttonRight);
		confirmCongratulation(editor);
		assertEquals(40 + 30, coinsOnServer());
		assertEquals(40 + 30, Globals.coins);
		returnTo(device, editor);
		assertTrue(shownSolved(device, 2));
	}

	@Test
	public void websiteTrainingPlaysAVideoAndReportsItsSuccessThroughThePage() throws Exception {
		Device device = loginAndDownload("anna", "anna123");
		EditorForWebsites editor = (EditorForWebsites) tapTraining(device, 3);
		WebView page = (WebView) editor.findViewById(R.id.editorsite);
		assertEquals("http://host.example/training_site.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		assertEquals(View.VISIBLE, page.getVisibility());

		// the page's buttons, as its JavaScript calls them
		WebAppInterface bridge = (WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
		bridge.findAndPlayYtVideo("https://www.youtube.com/watch?v=M7lc1UVf-VE");
		YoutubeActivity player = (YoutubeActivity) open(editor);
		assertEquals("Video: M7lc1UVf-VE", playerView(player).getText().toString());

		bridge.trainingSuccessful();
		ShadowLooper.idleMainLooper();
		confirmCongratulation(editor);
		assertEquals(40 + 15, coinsOnServer());
		returnTo(device, editor);
		assertTrue(shownSolved(device, 3));
	}

	@Test
	public void screensTheSystemStartsShowWhatTheirCodeSetsUp() {
		measureScreen();
		Globals.ctx = RuntimeEnvironment.getApplication();
		Globals.T.create(9, 1);
		Globals.T.newFrame(true);
		Element site = new Element(Element.TYPE_WEBSITE);
		site.website.html5_url = "http://host.example/training_site.html";
		Globals.T.getAktContent().elements.add(site);
		Globals.T.getAktContent().elements.get(0).background.video_url = "M7lc1UVf-VE";

		WebViewActivity.element = 1;
		WebView web = (WebView) launch(WebViewActivity.class).findViewById(R.id.editorsite);
		assertEquals(site.website.html5_url, shadowOf(web).getLastLoadedUrl());

		// the HTML5 view: back leaves a page's full-screen view first, then the screen
		CopyOfWebViewActivity.element = 1;
		CopyOfWebViewActivity html5 = launch(CopyOfWebViewActivity.class);
		ViewGroup layout = (ViewGroup) ((ViewGroup) html5.findViewById(android.R.id.content)).getChildAt(0);
		HTML5WebView view = (HTML5WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		assertEquals(site.website.html5_url, shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebChromeClient().onShowCustomView(new View(html5), () -> { });
		assertTrue(view.inCustomView());
		back(html5);
		assertFalse(view.inCustomView());
		assertFalse(html5.isFinishing());
		back(html5);
		assertTrue(html5.isFinishing());

		assertEquals("Video: M7lc1UVf-VE", playerView(launch(YoutubeActivity2.class)).getText().toString());

		Logout_layout logout = launch(Logout_layout.class);
		click(logout, R.id.textView1);
		assertEquals(Device.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nextWaitsForTheDueItemsOnlyWhereTheFrameHasNoClickArea() throws Exception {
		measureScreen();
		Globals.testmode = true; // waits 1 s instead of 5
		Globals.T.create(5, 1);
		for (int i = 0; i < 3; i++)
			Globals.T.newFrame(false);
		add(Globals.T.getFrame(0), Element.TYPE_SYMBOL).symbol.delay = 3;
		add(Globals.T.getFrame(1), Element.TYPE_CLICKAREA);
		add(Globals.T.getFrame(2), Element.TYPE_SYMBOL).symbol.delay = 100;
		ActivityController<Editor> controller = play();
		Editor editor = controller.get();

		// without the focus (a dialog or the player in front) time stands still
		controller.windowFocusChanged(false);
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(0, editor.time);
		controller.windowFocusChanged(true);

		// a symbol due later than the wait holds next until it shows
		waitFor("2 s", () -> editor.time >= 2);
		assertFalse(editor.nextActive);
		waitFor("next", () -> editor.nextActive);
		assertEquals(View.VISIBLE, editor.symbols.get(0).getVisibility());
		click(editor, R.id.buttonRight);

		// a click area: time never opens next
		waitFor("2 s", () -> editor.time >= 2);
		assertFalse(editor.nextActive);
		tapClickArea(editor);

		// the last frame opens next after the wait, whatever is still due
		waitFor("next", () -> editor.nextActive);
		assertEquals(View.GONE, editor.symbols.get(0).getVisibility());

		// frames seen before open next at once, but for a click area
		click(editor, R.id.buttonLeft);
		assertFalse(editor.nextActive);
		click(editor, R.id.buttonLeft);
		assertTrue(editor.nextActive);
	}

	@Test
	public void congratulationPostsTheSuccessOnceForAPersonAndStoresItForStaff() throws Exception {
		loginAs("anna", "anna123");
		Globals.T.create(2, 1);
		Globals.T.coins = 30;
		Globals.T.newFrame(false);

		// not solved yet, so posted and the coins added
		Editor editor = play().get();
		editor.Alert(editor);
		confirmCongratulation(editor);
		assertEquals(40 + 30, coinsOnServer());
		assertEquals(40 + 30, Globals.coins);

		// solved before: closes, nothing added
		editor = play().get();
		editor.Alert(editor);
		confirmCongratulation(editor);
		assertEquals(40 + 30, coinsOnServer());
		assertEquals(40 + 30, Globals.coins);

		// staff: the solved key in the preferences, which Device reads
		loginAs("admin", "admin123");
		Globals.T.id = 1;
		editor = play().get();
		editor.Alert(editor);
		confirmCongratulation(editor);
		assertTrue(Globals.getSharedPreferences().getBoolean("trainingSolved3-1", false));
	}

	@Test
	public void clickAreaOnTheLastFrameFinishesTheTrainingAndAddsItsCoins() throws Exception {
		loginAs("anna", "anna123");
		Globals.T.create(2, 1);
		Globals.T.coins = 30;
		Globals.T.newFrame(false);
		add(Globals.T.getFrame(0), Element.TYPE_CLICKAREA);
		Editor editor = play().get();

		tapClickArea(editor);
		confirmCongratulation(editor);
		assertEquals(40 + 30, coinsOnServer());
		assertEquals(40 + 30, Globals.coins);
	}

	/** A frame holding one video as its first element, played in Editor, which opens the player. */
	static Editor playVideoFrame() {
		measureScreen();
		Globals.T.create(5, 1);
		Globals.T.newFrame(false);
		Element video = new Element(Element.TYPE_YTVIDEO);
		video.ytvideo.ytId = "M7lc1UVf-VE";
		Globals.T.getFrame(0).elements.add(0, video);
		return play().get();
	}

	@Test
	public void videoShorterThanASecondStillReportsItsResult() throws Exception {
		Editor editor = playVideoFrame();
		int length = YouTubePlayerSupportFragment.DURATION_MILLIS;
		YouTubePlayerSupportFragment.DURATION_MILLIS = 750;
		try {
			YoutubeActivity player = (YoutubeActivity) open(editor);
			watch(player);
			assertEquals(1, shadowOf(player).getResultCode());
			returnTo(editor, player);
			assertTrue(editor.nextActive);
		} finally {
			YouTubePlayerSupportFragment.DURATION_MILLIS = length;
		}
	}

	@Test
	public void videoLeftWhilePlayingIsNotCountedWatched() throws Exception {
		Editor editor = playVideoFrame();
		Element video = Globals.T.getFrame(0).elements.get(0);
		ActivityController<YoutubeActivity> player = Robolectric.buildActivity(YoutubeActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
		playerView(player.get()).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		back(player.get());
		player.pause().stop().destroy();
		returnTo(editor, player.get());

		Thread.sleep(YouTubePlayerSupportFragment.DURATION_MILLIS);
		ShadowLooper.idleMainLooper();
		assertFalse(video.ytvideo.completely_watched);
		assertFalse(editor.nextActive);
	}

	@Test
	public void thumbnailPlayButtonOnAFrameWithoutVideoViewsPlaysTheVideo() throws Exception {
		measureScreen();
		Globals.T.create(5, 1);
		Globals.T.newFrame(false);
		Content frame = Globals.T.getFrame(0);
		frame.elements.get(0).background.is_yt_thumb = true;
		Element video = add(frame, Element.TYPE_YTVIDEO);
		video.ytvideo.ytId = "M7lc1UVf-VE";
		frame.elements.add(0, new Element(Element.TYPE_WEBSITE)); // a website first: no video views
		Editor editor = play().get();

		editor.play_button.performClick();
		YoutubeActivity player = (YoutubeActivity) open(editor);
		watch(player);
		returnTo(editor, player);
		assertTrue(video.ytvideo.completely_watched);
		assertFalse(editor.isFinishing());
	}

	/** A frame with a website first and the given elements after it, opened in EditorForWebsites. */
	static EditorForWebsites showWebsiteFrame(int... types) {
		measureScreen();
		Globals.ctx = RuntimeEnvironment.getApplication();
		Globals.T.create(9, 1);
		Globals.T.newFrame(true);
		Element site = new Element(Element.TYPE_WEBSITE);
		site.website.html5_url = "http://host.example/training_site.html";
		Globals.T.getAktContent().elements.add(0, site);
		for (int type : types)
			add(Globals.T.getAktContent(), type);
		return show(EditorForWebsites.class, new Intent()).get();
	}

	@Test
	public void frameWithTwoWebsitesShowsThePage() {
		EditorForWebsites editor = showWebsiteFrame(Element.TYPE_WEBSITE);
		assertTrue(editor.findViewById(R.id.editorsite).getParent() == editor.myeditorLayout);
	}

	@Test
	public void pageStartsOneVideoWhenTheFrameHoldsTwo() {
		EditorForWebsites editor = showWebsiteFrame(Element.TYPE_YTVIDEO, Element.TYPE_YTVIDEO);
		Element second = Globals.T.getAktContent().elements.get(3);
		second.ytvideo.ytId = "dQw4w9WgXcQ";
		WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) editor.findViewById(R.id.editorsite)).getJavascriptInterface("Android");
		bridge.findAndPlayYtVideo("https://www.youtube.com/watch?v=M7lc1UVf-VE");
		assertEquals("M7lc1UVf-VE", Globals.T.getAktContent().elements.get(2).ytvideo.ytId);
		assertEquals("dQw4w9WgXcQ", second.ytvideo.ytId);
		assertTrue(shadowOf(editor).getNextStartedActivity() != null);
		assertTrue("one player", shadowOf(editor).getNextStartedActivity() == null);
	}

	@Test
	public void playerLeftEarlyKeepsNextShutAndClosesWithAMessageWithoutAVideo() throws Exception {
		Editor editor = playVideoFrame();
		Element video = Globals.T.getFrame(0).elements.get(0);

		// back before the end still answers 1, but the video is not watched
		YoutubeActivity player = (YoutubeActivity) open(editor);
		back(player);
		assertEquals(1, shadowOf(player).getResultCode());
		returnTo(editor, player);
		assertFalse(editor.nextActive);

		video.ytvideo.ytId = "";
		assertTrue(launch(YoutubeActivity.class).isFinishing());
		assertEquals("Die ID eines Youtube Videos darf nicht leer sein.", ShadowToast.getTextOfLatestToast());

		Globals.T.getFrame(0).elements.remove(video);
		assertTrue(launch(YoutubeActivity.class).isFinishing());
		assertEquals("Es ist kein Youtube Element vorhanden. Bitte f\u00fcge es ein Youtube Video ein.", ShadowToast.getTextOfLatestToast());
	}
}
