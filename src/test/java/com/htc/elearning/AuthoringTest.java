package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AuthoringTest extends AppTestBase {

	@Before
	public void countRequests() {
		// JUnit runs the superclass's setUpPhone first, so the backend is up and the phone fresh.
		// Counting starts before any screen opens, so the login's requests are counted too.
		trackRequests();
	}

	/** Overview's row 1 and its dialog: the training gets the name. */
	static void rename(Overview overview, String name) {
		// Overview's row 0 holds its buttons, row 1 the name and row 2 the category.
		clickRow(overview, 1);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textentry1)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the plus button in the button row of a list screen. */
	static void plus(ListActivity screen) {
		clickInRow(screen, 0, R.id.buttonPlus);
	}

	/** The items of the menu shown last. */
	static String items() {
		// Arrays.toString gives the "[a, b]" form compared in
		// editFrameAddsOpensMovesAndRemovesElements.
		return Arrays.toString(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
	}

	@Test
	public void newTrainingIsCreatedOnTheServerAndOpensInOverview() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		JSONObject created = serverTraining(Globals.T.id);
		assertEquals(4, Globals.T.id);
		assertEquals(Training.DEFAULT_NAME, created.getString("name"));
		assertEquals(1, created.getInt("training_category_id"));
		assertEquals(Training.DEFAULT_NAME, overview.mAdapter.getItem(1).text1);
		// A new training starts in category 1, which the downloaded data names Acme One.
		assertEquals("Acme One", overview.mAdapter.getItem(2).text1);
		assertTrue(Globals.T.frames.isEmpty());
	}

	@Test
	public void personHasNoNewTrainingButton() throws Exception {
		// With installed set, Login skips Update and opens Device directly.
		LoginTest.prefs().edit().putString("installed", "1").commit();
		Device device = (Device) next(loginAs("anna", "anna123"));
		assertEquals(View.GONE, device.findViewById(R.id.buttonTraining).getVisibility());
		// Lets Device's requests finish inside this test.
		settle();
	}

	@Test
	public void overviewRenamesPicksTheCategoryAndOpensItsFrames() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		rename(overview, "Blitz");
		assertEquals("Blitz", Globals.T.name);
		assertEquals("Blitz", overview.mAdapter.getItem(1).text1);
		clickRow(overview, 2);
		// The second category is id 2, Acme Tab.
		choose(1);
		assertEquals(2, Globals.T.mid);
		assertEquals("Acme Tab", overview.mAdapter.getItem(2).text1);

		// Each plus adds a frame and opens EditFrame. started() takes that start off the list, so
		// the second check sees the second start.
		plus(overview);
		assertEquals(EditFrame.class.getName(), started(overview));
		plus(overview);
		assertEquals(EditFrame.class.getName(), started(overview));
		assertEquals(2, Globals.T.frames.size());
		// After two frames, aktcontent 1 is the frame added last.
		assertEquals(1, Globals.T.aktcontent);
		// Overview rebuilds its rows when it gets focus back, as after EditFrame closes. Frame
		// rows start at row 3, so tapping row 3 opens frame 0.
		overview.onWindowFocusChanged(true);
		clickRow(overview, 3);
		assertEquals(EditFrame.class.getName(), started(overview));
		assertEquals(0, Globals.T.aktcontent);
		clickInRow(overview, 0, R.id.buttonPreview);
		assertEquals(Editor.class.getName(), started(overview));

		clickInRow(overview, 0, R.id.buttonBack);
		// The training changed, so back asks first: Cancel keeps Overview open, OK finishes it and
		// starts Device.
		assertEquals(overview.getString(R.string.alert_training_changed), dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(overview.isFinishing());
		clickInRow(overview, 0, R.id.buttonBack);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(overview.isFinishing());
		assertEquals(Device.class.getName(), started(overview));
	}

	@Test
	public void previewNeedsAFrameAndPlaysAWebsiteInItsEditor() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		clickInRow(overview, 0, R.id.buttonPreview);
		assertEquals(overview.getString(R.string.alert_training_empty), dialogMessage());
		assertNull(started(overview));
		plus(overview);
		EditFrame frame = (EditFrame) next(overview);
		plus(frame);
		// With only a background in the frame, item 4 of the menu is Website (see the list checked
		// in editFrameAddsOpensMovesAndRemovesElements).
		choose(4);
		assertEquals(Element.TYPE_WEBSITE, Globals.T.frames.get(0).elements.get(0).type);
		clickInRow(overview, 0, R.id.buttonPreview);
		assertEquals(EditorForWebsites.class.getName(), started(overview));
	}

	@Test
	public void savedTrainingUploadsItsPictureAndContentAndIsListed() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		int id = Globals.T.id;
		plus(overview);
		EditFrame frame = (EditFrame) next(overview);
		// Row 1 of EditFrame is the frame's background, which opens EditHgd.
		clickRow(frame, 1);
		EditHgd hgd = (EditHgd) next(frame);
		pickPicture(hgd, "y.jpg", Color.GREEN);
		clickInRow(hgd, 0, R.id.buttonBack);
		clickInRow(frame, 0, R.id.buttonBack);
		overview.onWindowFocusChanged(true);
		rename(overview, "Blitz");
		// With one frame, rows are buttons 0, name 1, category 2, frame 3 and save 4.
		clickInRow(overview, 4, R.id.buttonCustom);
		settle();

		// The picture is uploaded under the training id and the file name, here "<id>-y.jpg".
		assertTrue(server("training_files/").contains("\"" + id + "-y.jpg\""));
		JSONObject saved = serverTraining(id);
		assertEquals("Blitz", saved.getString("name"));
		JSONArray content = new JSONArray(saved.getString("content"));
		// Entry 0 of the content holds the frame count. Entry 1 is the frame, whose second object
		// gives the picture path relative to external storage.
		assertEquals(1, content.getJSONObject(0).getInt("count"));
		assertEquals("DCIM/y.jpg", content.getJSONArray(1).getJSONObject(1).getString("background_picture"));
		assertFalse(Globals.T.changed);
		assertFalse(Globals.requestActive);

		// Nothing is unsaved now, so back opens Device without asking.
		clickInRow(overview, 0, R.id.buttonBack);
		Device device = (Device) next(overview);
		// Counted rather than found, so a duplicated entry fails too.
		int listed = 0;
		for (Globals.Theme_Type row : device.values)
			if (row.id == id && row.text.equals("Blitz"))
				listed++;
		assertEquals(1, listed);
	}

	@Test
	public void editedTrainingReplacesItsEntryInTheFile() throws Exception {
		Overview overview = edit(play(loginAndDownload("admin", "admin123"), 1));
		rename(overview, "Blitz");
		// Training 1 has three frames, so save sits at row 6.
		clickInRow(overview, 6, R.id.buttonCustom);
		settle();
		assertEquals("Blitz", serverTraining(1).getString("name"));
		// Reloading from the file shows the edited entry replaced rather than added: still three
		// trainings, one renamed.
		Globals.loadData();
		assertEquals(3, Globals.trainings.size());
		assertEquals("Blitz", Globals.getTrainingbyId(1).name);
	}

	@Test
	public void saveChecksContentNameAndCategoryFirst() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		int id = Globals.T.id;
		// With no frame, save is at row 3. Content, name and category are checked in that order,
		// each stopping the save.
		clickInRow(overview, 3, R.id.buttonCustom);
		assertEquals("Training ist leer!", dialogMessage());
		plus(overview);
		// Discards the EditFrame start that plus caused.
		started(overview);
		overview.onWindowFocusChanged(true);
		clickInRow(overview, 4, R.id.buttonCustom);
		assertEquals("Training hat keinen Namen!", dialogMessage());
		rename(overview, "Blitz");
		Globals.T.mid = 0; // a training in no category
		clickInRow(overview, 4, R.id.buttonCustom);
		assertEquals("Das Training muss einem Gerät zugeordnet werden.", dialogMessage());
		settle();
		// None of the refused saves reached the backend, whose content for the training stays
		// empty.
		assertEquals("", serverTraining(id).getString("content"));
	}

	@Test
	public void saveThatCannotWriteItsFileLeavesTheTrainingUnsaved() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		int id = Globals.T.id;
		plus(overview);
		started(overview);
		overview.onWindowFocusChanged(true);
		rename(overview, "Blitz");
		File file = new File(Environment.getExternalStorageDirectory(), ".HTC/test.json");
		file.delete();
		file.mkdir(); // a folder where the file goes: writing it fails
		clickInRow(overview, 4, R.id.buttonCustom);
		settle();
		// The failed write leaves changed set and still ends the request, and nothing is uploaded.
		assertTrue(Globals.T.changed);
		assertFalse(Globals.requestActive);
		assertEquals("", serverTraining(id).getString("content"));
	}

	@Test
	public void deletedTrainingLeavesServerListAndFile() throws Exception {
		Overview overview = edit(play(loginAndDownload("admin", "admin123"), 1));
		// Delete is the row below save.
		clickInRow(overview, 7, R.id.buttonCustom);
		assertEquals(overview.getString(R.string.alert_delete_training), dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		settle();
		// Cancelling the alert keeps the training on the backend.
		assertTrue(serverTraining(1) != null);
		clickInRow(overview, 7, R.id.buttonCustom);
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertNull(serverTraining(1));
		assertNull(Globals.getTrainingbyId(1));
		// No entry with id 1 is left in trainings.json.
		JSONArray file = new JSONArray(Globals.loadFile(new File(Environment.getExternalStorageDirectory(), ".HTC/trainings.json")));
		for (int i = 0; i < file.length(); i++)
			assertTrue(file.getJSONObject(i).getInt("id") != 1);
		// Deleting the open training also empties Globals.T.
		assertTrue(Globals.T.frames.isEmpty());
	}

	@Test
	public void editFrameAddsOpensMovesAndRemovesElements() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		plus(overview);
		EditFrame frame = (EditFrame) next(overview);
		plus(frame);
		assertEquals("[Text Box, Symbol, Click Area, Youtube Video, Website]", items()); // only a background yet
		choose(0);
		plus(frame);
		// Once the frame holds more than its background, only the first three types are offered.
		assertEquals("[Text Box, Symbol, Click Area]", items());
		choose(1);
		plus(frame);
		choose(2);
		List<Element> elements = Globals.T.getAktContent().elements;
		// Each new element goes in front: text, symbol and click were added in that order, so the
		// background ends up last.
		Element click = elements.get(0), symbol = elements.get(1), text = elements.get(2), background = elements.get(3);
		assertEquals(Element.TYPE_TEXTFIELD, text.type);
		frame.onWindowFocusChanged(true);

		// Element rows start at row 1, so row 3 is elements index 2, the text box.
		clickRow(frame, 3);
		assertEquals(EditTextstyle.class.getName(), started(frame));
		// Dropped on row 1, the text box moves to index 0.
		drag(frame, 3, frame.getListView().getWidth() / 2f, 1);
		assertEquals(Arrays.asList(text, click, symbol, background), elements);
		// Released at x = -20, left of the list, the text box (now row 1) is removed.
		drag(frame, 1, -20, 1);
		assertEquals(Arrays.asList(click, symbol, background), elements);

		clickInRow(frame, 0, R.id.buttonPreview);
		assertEquals(Editor.class.getName(), started(frame));
		// Row 4, below the three element rows, deletes the frame; OK removes it and closes
		// EditFrame.
		clickInRow(frame, 4, R.id.buttonCustom);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Globals.T.frames.isEmpty());
		assertTrue(frame.isFinishing());
	}

	@Test
	@Config(qualifiers = "h1000dp") // all rows on the screen
	public void framesDropOnlyBetweenFramesAndLeaveWhenDraggedOut() throws Exception {
		Overview overview = newTraining(loginAndDownload("admin", "admin123"));
		plus(overview);
		plus(overview);
		Content a = Globals.T.frames.get(0), b = Globals.T.frames.get(1);
		overview.onWindowFocusChanged(true);
		float middle = overview.getListView().getWidth() / 2f;

		// Row labels follow position, so row 4 still reads 2 after the swap.
		drag(overview, 3, middle, 4); // the first frame onto the last
		assertEquals(Arrays.asList(b, a), Globals.T.frames);
		assertEquals("2", overview.mAdapter.getItem(4).text1);
		drag(overview, 4, middle, 5); // onto the save button: no place for a frame
		assertEquals(Arrays.asList(b, a), Globals.T.frames);
		drag(overview, 3, middle, 2); // between the name and category rows
		assertEquals(Arrays.asList(b, a), Globals.T.frames);
		drag(overview, 1, middle, 4); // the name row is not moveable
		assertEquals(Arrays.asList(b, a), Globals.T.frames);
		assertEquals(Training.DEFAULT_NAME, overview.mAdapter.getItem(1).text1);

		// Released right of the list's width, frame b at row 3 is removed.
		drag(overview, 3, overview.getListView().getWidth() + 20, 3);
		assertEquals(Arrays.asList(a), Globals.T.frames);
		// Six rows: buttons, name, category, the one frame, and the save and delete rows.
		assertEquals(6, overview.mAdapter.getCount());
	}
}
