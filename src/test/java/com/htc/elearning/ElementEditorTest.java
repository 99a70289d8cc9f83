/*
 * Robolectric tests for the training editor reached from a played training. They cover EditFrame
 * and its editors for background, symbol, text, click area, video and website, and the dragging
 * and pinching of elements directly in Editor. editFrame and newFrameWith walk from a fresh login
 * through Editor and Overview to a frame. Tests change the current content through
 * Globals.T.getAktContent() and check both the model objects and the editor's adapter rows. Dialog
 * helpers fill the latest dialog and press a button, and touch and fingers build the gestures.
 * Saves go to the server and are read back, or replayed on a wiped phone through anotherPhone.
 */
package com.htc.elearning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

public class ElementEditorTest extends AppTestBase {

	@Before
	public void countRequests() {
		// Runs before every test, so the requests made during it are tracked.
		trackRequests();
	}

	/** Opens the frame of the training in EditFrame, through Editor, its edit button and Overview. */
	static EditFrame editFrame(int trainingId, int frame) throws Exception {
		Overview overview = edit(play(loginAndDownload("admin", "admin123"), trainingId));
		// In Overview the frames start at row 3, so frame 0 is row 3 and frame 1 is row 4.
		clickRow(overview, 3 + frame);
		return (EditFrame) next(overview);
	}

	@Test
	public void pickedPictureBecomesTheBackgroundAndResetBringsTheStandardBack() throws Exception {
		EditFrame frame = editFrame(1, 0);
		Background background = Globals.T.getAktContent().elements.get(2).background;
		// Element 2 of frame 0 in training 1 is the background element. Setting a video first
		// shows that picking a picture clears it.
		background.video = "DCIM/clip.mp4"; // a frame whose background was a video
		clickRow(frame, 3);
		EditHgd hgd = (EditHgd) next(frame);
		pickPicture(hgd, "x.jpg", Color.BLUE);
		assertEquals("DCIM/x.jpg", background.picture);
		assertEquals("", background.video);
		// Row 1 shows the picture's file name prefixed with the training id, 1.
		assertEquals("1-x.jpg", hgd.mAdapter.getItem(1).text1);
		// The custom button in row 2 resets the background to the standard one.
		clickInRow(hgd, 2, R.id.buttonCustom);
		assertTrue(background.isStandard());
		assertEquals("Standard", hgd.mAdapter.getItem(1).text1);
	}

	/** The phone's media: no row in the images table, and each document is DCIM/x.jpg by its name. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A query to the media store authority returns no row. Any other authority gets one
			// row with no DATA path and x.jpg as its display name, so a picture can only be read
			// through openFile.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME });
			if (!uri.getAuthority().equals(MediaStore.AUTHORITY))
				cursor.addRow(new Object[] { null, "x.jpg" });
			return cursor;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI opens the same file, DCIM/x.jpg, read-only.
			File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/x.jpg");
			return new ParcelFileDescriptor(ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY)) {
				public void close() throws IOException { // Robolectric's close needs java.io opened to it
					new FileInputStream(getFileDescriptor()).close();
				}
			};
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes are not supported: insert returns null, and delete and update report 0 rows.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pictureWithoutImagesRowIsLoadedByItsDocument() throws Exception {
		// The provider is registered under both the media store and the documents authority, so
		// both lookups of the picked document reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(Media.class, "com.android.providers.media.documents");
		EditFrame frame = editFrame(1, 0);
		Background background = Globals.T.getAktContent().elements.get(2).background;
		clickRow(frame, 3);
		EditHgd hgd = (EditHgd) next(frame);
		pickPicture(hgd, "x.jpg", Color.BLUE);
		clickRow(hgd, 1);
		shadowOf(hgd).receiveResult(shadowOf(hgd).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")));
		// The document has no file path, so background.picture keeps only its display name, and
		// the bitmap is read through the provider.
		assertEquals("x.jpg", background.picture);
		assertTrue(background.bitmap != null);
	}

	/** Another phone: none of this one's files, settings or state. */
	static void anotherPhone() throws Exception {
		// settle comes first so that no request from this phone is still running when its files
		// and settings are wiped.
		settle();
		Globals.deleteDirectory(new File(Environment.getExternalStorageDirectory(), ".HTC"));
		Globals.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "DCIM"));
		LoginTest.prefs().edit().clear().commit();
		freshPhone();
	}

	@Test
	public void savedPictureShowsWhenTheTrainingPlaysOnAnotherPhone() throws Exception {
		Overview overview = edit(play(loginAndDownload("admin", "admin123"), 1));
		clickRow(overview, 3);
		EditFrame frame = (EditFrame) next(overview);
		clickRow(frame, 3);
		EditHgd hgd = (EditHgd) next(frame);
		pickPicture(hgd, "x.jpg", Color.BLUE);
		// Backs out of EditHgd and EditFrame and gives Overview the window focus. The custom
		// button in row 6 then saves, and settle waits for the upload.
		clickInRow(hgd, 0, R.id.buttonBack);
		clickInRow(frame, 0, R.id.buttonBack);
		overview.onWindowFocusChanged(true);
		clickInRow(overview, 6, R.id.buttonCustom);
		settle();
		// The server's file list must name the uploaded picture as 1-x.jpg.
		assertTrue(server("training_files/").contains("\"1-x.jpg\""));

		anotherPhone();
		Editor editor = play(loginAndDownload("admin", "admin123"), 1);
		Bitmap shown = ((BitmapDrawable) editor.backgrounds.get(0).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth()); // the picture itself, not the overview's preview of it
		assertEquals(48, shown.getHeight());
		// The pixel at (10, 10) must be mostly blue, matching the Color.BLUE passed to
		// pickPicture.
		int pixel = shown.getPixel(10, 10);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
	}

	/** The titles of the menu (IconContextMenu) shown last. */
	static List<String> menu() {
		// Builds each row's view from the dialog's adapter, so the latest dialog must be an
		// AlertDialog with a list of TextView rows.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return titles;
	}

	/** Sets the delay slider of the dialog shown last and presses OK or cancel. */
	static void slide(int seconds, int button) {
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar1)).setProgress(seconds);
		// The slider's progress is the delay in seconds. The test below shows it is applied on the
		// positive button and dropped on the negative one.
		press(button);
	}

	/** Types into the text field of the dialog shown last and presses OK. */
	static void enter(int field, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Confirms the delete button in the row. */
	static void delete(ListActivity editor, int row) {
		clickInRow(editor, row, R.id.buttonCustom);
		// Deleting asks for confirmation, and BUTTON_POSITIVE gives it.
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void symbolEditorSwapsTheSymbolSetsItsDelayAndDeletesIt() throws Exception {
		EditFrame frame = editFrame(1, 0);
		Content content = Globals.T.getAktContent();
		Element element = content.elements.get(0);
		clickRow(frame, 1);
		EditSymbol editor = (EditSymbol) next(frame);
		clickRow(editor, 1);
		assertEquals(Arrays.asList("Pfeil", "Hand", "Ausrufezeichen"), menu());
		// choose(1) picks the second title, Hand, which becomes symbol id 2 with the file
		// Symbol2.png.
		choose(1);
		assertEquals(2, element.symbol.symbolID);
		assertEquals("Hand", element.symbol.name);
		assertEquals("Symbol2.png", element.symbol.path);
		assertEquals("Hand", editor.mAdapter.getItem(1).text1);
		assertTrue(editor.mAdapter.getItem(1).preview != null);

		clickRow(editor, 2);
		slide(5, DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, element.symbol.delay);
		assertEquals("5 Sekunden", editor.mAdapter.getItem(2).text1);
		clickRow(editor, 2);
		// Cancel leaves the delay at the earlier 5.
		slide(9, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, element.symbol.delay);

		// Deleting the symbol removes its element from the content and finishes the editor.
		delete(editor, 3);
		assertFalse(content.elements.contains(element));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void textEditorSetsTextStyleAndDelayAndDeletesTheBox() throws Exception {
		EditFrame frame = editFrame(1, 0);
		Content content = Globals.T.getAktContent();
		Element element = content.elements.get(1);
		clickRow(frame, 2);
		EditTextstyle editor = (EditTextstyle) next(frame);
		clickRow(editor, 1);
		enter(R.id.textentry1, "Halte die Taste.");
		assertEquals("Halte die Taste.", element.textfield.text);
		// Typing the text also sets the edited flag.
		assertTrue(element.textfield.edited);
		assertEquals("Halte die Taste.", editor.mAdapter.getItem(1).text1);

		clickRow(editor, 2);
		assertEquals(Arrays.asList("schwarz", "grau", "grün", "rot", "gelb"), menu());
		// Index 3 in the menu is rot. The style keeps that index, and the row's text colour is
		// Globals.rgbcolor at the same index.
		choose(3);
		assertEquals(3, element.textfield.style);
		assertEquals("rot", element.textfield.stylename);
		assertEquals("rot", editor.mAdapter.getItem(2).text1);
		assertEquals(Globals.rgbcolor[3], editor.mAdapter.getItem(2).textcolor);

		clickRow(editor, 3);
		slide(4, DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, element.textfield.delay);
		assertEquals("4 Sekunden", editor.mAdapter.getItem(3).text1);

		delete(editor, 4);
		assertFalse(content.elements.contains(element));
	}

	@Test
	public void clickAreaEditorSetsTheSizeAndDeletesTheArea() throws Exception {
		EditFrame frame = editFrame(1, 1);
		Content content = Globals.T.getAktContent();
		ClickRect area = content.elements.get(0).clickrect;
		clickRow(frame, 1);
		EditClickArea editor = (EditClickArea) next(frame);
		clickRow(editor, 1);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("140");
		enter(R.id.editText2, "hoch");
		// Sizes are typed in pixels and stored in frame units: right = left 0.55 + 140 / xSize and
		// bottom = top 0.6 + 150 / ySize.
		assertEquals(0.55f + 140 / Globals.T.xSize, area.rect.right, 1e-5);
		assertEquals(0.6f + 150 / Globals.T.ySize, area.rect.bottom, 1e-5); // not a number: 150
		assertEquals("140x150", editor.mAdapter.getItem(1).text1);

		delete(editor, 2);
		assertEquals(0, content.getElementCount(Element.TYPE_CLICKAREA));
	}

	/** A new frame of a new training, opened in EditFrame, with the element chosen from its plus menu. */
	static EditFrame newFrameWith(int item) throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		// The plus in Overview's row 0 adds a frame, and the plus in the frame's row 0 opens the
		// element menu. The window focus is given as the screen would give it on return.
		clickInRow(overview, 0, R.id.buttonPlus);
		EditFrame frame = (EditFrame) next(overview);
		clickInRow(frame, 0, R.id.buttonPlus);
		choose(item);
		frame.onWindowFocusChanged(true);
		return frame;
	}

	@Test
	public void videoEditorTakesTheIdFromAUrlAndMakesItsThumbnailTheBackground() throws Exception {
		// Item 3 adds a video element at index 0 and a background element at index 1.
		EditFrame frame = newFrameWith(3);
		Content content = Globals.T.getAktContent();
		clickRow(frame, 1);
		EditYtVideo editor = (EditYtVideo) next(frame);
		clickRow(editor, 1);
		// The id is the v parameter and stops before &, so t=10 is dropped.
		enter(R.id.textentry1, "https://www.youtube.com/watch?v=abc123XYZ&t=10");
		settle();
		assertEquals("abc123XYZ", content.elements.get(0).ytvideo.ytId);
		assertEquals("abc123XYZ", editor.mAdapter.getItem(1).text1);
		File thumbnail = new File(Environment.getExternalStorageDirectory(), ".HTC/abc123XYZ.jpg");
		// After settle the thumbnail is saved as .HTC/<id>.jpg and set as the frame's background,
		// with is_yt_thumb set.
		assertTrue(thumbnail.exists());
		Background background = content.elements.get(1).background;
		assertEquals(thumbnail.getPath(), background.picture);
		assertTrue(background.is_yt_thumb);
	}

	@Test
	public void videoIdIsTakenFromArgvOrAsTypedAndMustNotBeEmpty() throws Exception {
		EditFrame frame = newFrameWith(3);
		YtVideo video = Globals.T.getAktContent().elements.get(0).ytvideo;
		clickRow(frame, 1);
		EditYtVideo editor = (EditYtVideo) next(frame);
		clickRow(editor, 1);
		enter(R.id.textentry1, "http://www.youtube.com/embed?argv=Zq9x");
		// An argv parameter also yields the id.
		assertEquals("Zq9x", video.ytId);
		clickRow(editor, 1);
		enter(R.id.textentry1, "M7lc1UVf-VE");
		assertEquals("M7lc1UVf-VE", video.ytId);
		// Text that is not a URL is taken as the id as typed, with a toast; empty text is refused
		// with another toast.
		assertEquals("Eine Youtube Id wird eingefügt.", ShadowToast.getTextOfLatestToast());
		clickRow(editor, 1);
		enter(R.id.textentry1, "");
		assertEquals("Die Id eines Youtube Videos darf nicht leer sein.", ShadowToast.getTextOfLatestToast());
		settle();
	}

	@Test
	public void videoIdIsSetInAFrameWithoutBackground() throws Exception {
		EditFrame frame = newFrameWith(3);
		Content content = Globals.T.getAktContent();
		// Removing index 1 drops the background element, so setting the id must work without one.
		content.elements.remove(1); // a frame loaded without a background element
		clickRow(frame, 1);
		EditYtVideo editor = (EditYtVideo) next(frame);
		clickRow(editor, 1);
		enter(R.id.textentry1, "M7lc1UVf-VE");
		assertEquals("M7lc1UVf-VE", content.elements.get(0).ytvideo.ytId);
		assertEquals("M7lc1UVf-VE", editor.mAdapter.getItem(1).text1);
	}

	@Test
	public void websiteEditorSetsTheUrlAddsOneVideoAndDeletesTheWebsite() throws Exception {
		// Item 4 adds a website element at index 0.
		EditFrame frame = newFrameWith(4);
		Content content = Globals.T.getAktContent();
		Element website = content.elements.get(0);
		clickRow(frame, 1);
		EditWebsite editor = (EditWebsite) next(frame);
		clickRow(editor, 1);
		enter(R.id.textentry1, "quiz.html");
		// A bare file name is joined to the base address shown in the assertion. The first URL
		// also adds one video element, and a second URL adds none.
		assertEquals("http://host.example/quiz.html", website.website.html5_url);
		assertEquals("http://host.example/quiz.html", editor.mAdapter.getItem(1).text1);
		assertEquals(1, content.getElementCount(Element.TYPE_YTVIDEO));
		clickRow(editor, 1);
		enter(R.id.textentry1, "quiz2.html");
		assertEquals(1, content.getElementCount(Element.TYPE_YTVIDEO));

		delete(editor, 2);
		// Deleting removes the website element, so none is left in the frame.
		assertFalse(content.elements.contains(website));
		assertEquals(0, content.getElementCount(Element.TYPE_WEBSITE));
	}

	@Test
	public void websiteUrlStaysAsItWasWhenItsDialogIsConfirmedUnchanged() throws Exception {
		EditFrame frame = newFrameWith(4);
		Website website = Globals.T.getAktContent().elements.get(0).website;
		clickRow(frame, 1);
		EditWebsite editor = (EditWebsite) next(frame);
		clickRow(editor, 1);
		enter(R.id.textentry1, "quiz.html");
		clickInRow(editor, 0, R.id.buttonBack);
		clickRow(frame, 1);
		editor = (EditWebsite) next(frame);
		clickRow(editor, 1);
		// OK on the reopened dialog without any typing leaves the full address unchanged.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://host.example/quiz.html", website.html5_url);
	}

	/** The Editor's window gets the focus, as on the screen; the frame's symbol shows after its delay. */
	static void show(Editor editor) throws Exception {
		// The focus is delivered through the view root, as the system would deliver it. The wait
		// covers the symbol's delay before it turns visible, and layOut runs afterwards.
		ShadowViewRootImpl root = Shadow.extract(editor.getWindow().getDecorView().getViewRootImpl());
		root.callWindowFocusChanged(true);
		waitFor("symbol", () -> editor.symbols.get(0).getVisibility() == View.VISIBLE);
		layOut();
	}

	/** A finger put down on the editor at (x, y), moved by (dx, dy) and lifted. */
	static void touch(Editor editor, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Down, a half-way move, the full move and up, 20 ms apart, followed by idling the main
		// looper so that work posted by the gesture runs. For example, (100, 200, 25, -60) passes
		// (112.5, 170) and ends at (125, 140).
		editor.editorLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		editor.editorLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		editor.editorLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		editor.editorLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		ShadowLooper.idleMainLooper();
	}

	static MotionEvent fingers(long down, long t, int action, float... xy) {
		// xy holds x, y pairs, one per finger, with pointer ids 0, 1 and so on; four floats give
		// two fingers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Several pointers need this full form of obtain, with the touchscreen as the source.
		return MotionEvent.obtain(down, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	static float[] values(Matrix matrix) {
		float[] v = new float[9];
		// The nine values are row-major, and MTRANS_X and MTRANS_Y hold the translation.
		matrix.getValues(v);
		return v;
	}

	@Test
	public void adminMovesTheFramesElementsInTheEditorAndSavesThem() throws Exception {
		Editor editor = play(loginAndDownload("admin", "admin123"), 2);
		Button lock = (Button) editor.findViewById(R.id.toggleLock);
		// The editor starts locked with the Edit button hidden. Toggling the lock clears
		// Globals.locked and shows Edit.
		assertEquals(R.drawable.schloss_zu, shadowOf(lock.getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttonEdit).getVisibility());
		click(editor, R.id.toggleLock);
		assertFalse(Globals.locked);
		assertEquals(R.drawable.schloss_offen, shadowOf(lock.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonEdit).getVisibility());

		show(editor);
		List<Element> elements = Globals.T.getAktContent().elements;
		ClickRect area = elements.get(0).clickrect;
		Symbol symbol = elements.get(1).symbol;
		TextField text = elements.get(2).textfield;
		float xSize = Globals.T.xSize, ySize = Globals.T.ySize;

		// The text box ignores the 25 px sideways part, so only y moves: 0.6 - 60 / ySize.
		touch(editor, 100, text.getYCoord() + 10, 25, -60); // the text box: only up and down
		assertEquals(0.6f - 60 / ySize, text.y, 1e-4);
		float[] shown = values(editor.symbols.get(0).work);
		// Grabbing the symbol 20 px inside and moving it by (-40, -30) shifts its screen matrix by
		// exactly that.
		touch(editor, shown[Matrix.MTRANS_X] + 20, shown[Matrix.MTRANS_Y] + 20, -40, -30);
		float[] dropped = values(editor.symbols.get(0).work);
		assertEquals(shown[Matrix.MTRANS_X] - 40, dropped[Matrix.MTRANS_X], 1e-3);
		assertEquals(shown[Matrix.MTRANS_Y] - 30, dropped[Matrix.MTRANS_Y], 1e-3);
		// The click area moves as a whole: left becomes 0.7 - 100 / xSize and bottom becomes 0.3 +
		// 20 / ySize.
		touch(editor, area.getLeftCoord() + 10, area.getTopCoord() + 10, -100, 20);
		assertEquals(0.7f - 100 / xSize, area.rect.left, 1e-4);
		assertEquals(0.3f + 20 / ySize, area.rect.bottom, 1e-4);

		// Finger 0 stays on the symbol while finger 1 starts 200 px left and 60 px up and ends 230
		// px left and 140 px down. The distance grows from about 209 to 269 px and the angle
		// between the fingers turns.
		float x = dropped[Matrix.MTRANS_X] + 30, y = dropped[Matrix.MTRANS_Y] + 60;
		long t = SystemClock.uptimeMillis();
		editor.editorLayout.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, x, y));
		editor.editorLayout.dispatchTouchEvent(fingers(t, t + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x - 200, y - 60));
		for (int i = 1; i <= 5; i++)
			editor.editorLayout.dispatchTouchEvent(fingers(t, t + 20 + 20 * i, MotionEvent.ACTION_MOVE, x, y, x - 200 - 6 * i, y - 60 + 40 * i));
		editor.editorLayout.dispatchTouchEvent(fingers(t, t + 140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x - 230, y + 140));
		editor.editorLayout.dispatchTouchEvent(fingers(t, t + 160, MotionEvent.ACTION_UP, x, y));
		float[] turned = values(editor.symbols.get(0).work);
		// Rotation shows as a non-zero MSKEW_X. hypot(MSCALE_X, MSKEW_Y) is the scale, which must
		// grow by more than 1%.
		assertTrue("turned: " + Arrays.toString(turned), Math.abs(turned[Matrix.MSKEW_X]) > 0.05f);
		assertTrue("pinched: " + Arrays.toString(turned), Math.hypot(turned[Matrix.MSCALE_X], turned[Matrix.MSKEW_Y]) > Math.hypot(dropped[Matrix.MSCALE_X], dropped[Matrix.MSKEW_Y]) * 1.01);

		click(editor, R.id.buttonEdit);
		Overview overview = (Overview) next(editor);
		// Row 5's custom button saves. In the saved content's frame 1, objects 1 to 3 hold the
		// click area, the symbol and the text box.
		clickInRow(overview, 5, R.id.buttonCustom);
		settle();
		JSONArray frame = new JSONArray(serverTraining(2).getString("content")).getJSONArray(1);
		assertEquals(area.rect.left, frame.getJSONObject(1).getDouble("clickrect_left"), 1e-6);
		assertEquals(values(symbol.matrix)[Matrix.MSKEW_X], frame.getJSONObject(2).getDouble("symbol_mat1"), 1e-6);
		assertEquals(text.y, frame.getJSONObject(3).getDouble("textbox_y"), 1e-6);

		clickInRow(overview, 0, R.id.buttonBack);
		// Played again, each element must appear where it was left.
		editor = play((Device) next(overview), 2); // played again: each element where it was left
		assertArrayEquals(turned, values(editor.symbols.get(0).work), 1e-3f);
		assertEquals(text.getYCoord(), ((RelativeLayout.LayoutParams) editor.textboxes.get(0).getLayoutParams()).topMargin, 1);
		assertEquals(area.getLeftCoord(), ((RelativeLayout.LayoutParams) editor.clickrects.get(0).getLayoutParams()).leftMargin, 1);
	}

	@Test
	public void editorKeepsPositionsInFrameUnitsWithinTheFrame() throws Exception {
		Editor editor = play(loginAndDownload("admin", "admin123"), 2);
		show(editor);
		List<Element> elements = Globals.T.getAktContent().elements;
		ClickRect area = elements.get(0).clickrect;
		Symbol symbol = elements.get(1).symbol;
		TextField text = elements.get(2).textfield;
		float[] shown = values(editor.symbols.get(0).work);
		// While locked the touch changes nothing, and the matrix keeps its translation of (0.75,
		// 0.35) in frame units.
		touch(editor, shown[Matrix.MTRANS_X] + 20, shown[Matrix.MTRANS_Y] + 10, -40, -30); // locked
		assertArrayEquals(new float[] { 1, 0, 0.75f, 0, 1, 0.35f, 0, 0, 1 }, values(symbol.matrix), 1e-6f);

		click(editor, R.id.toggleLock);
		touch(editor, shown[Matrix.MTRANS_X] + 20, shown[Matrix.MTRANS_Y] + 10, -40, -30);
		// Once unlocked, the screen move is divided by 1.15 and 1.16 and by the frame size before
		// it reaches the stored matrix.
		assertArrayEquals(new float[] { 1, 0, 0.75f - 40 / 1.15f / Globals.T.xSize, 0, 1, 0.35f - 30 / 1.16f / Globals.T.ySize, 0, 0, 1 },
				values(symbol.matrix), 1e-5f);

		// The text box is clamped: y stays between 0 and 1 - height / ySize.
		touch(editor, 100, text.getYCoord() + 10, 0, -1000);
		assertEquals(0, text.y, 0);
		touch(editor, 100, text.getYCoord() + 10, 0, 1000);
		assertEquals(1 - editor.textboxes.get(0).getHeight() / Globals.T.ySize, text.y, 1e-5);

		// The click area is clamped to the frame on every side and keeps its size of 0.25 by 0.2.
		touch(editor, area.getLeftCoord() + 10, area.getTopCoord() + 10, 1000, -1000);
		assertEquals(1, area.rect.right, 1e-5);
		assertEquals(0, area.rect.top, 1e-5);
		touch(editor, area.getLeftCoord() + 10, area.getTopCoord() + 10, -1000, 1000);
		assertEquals(0, area.rect.left, 1e-5);
		assertEquals(1, area.rect.bottom, 1e-5);
		assertEquals(0.25f, area.rect.width(), 1e-5);
		assertEquals(0.2f, area.rect.height(), 1e-5);
	}
}
