/*
 * Checks the Training model that playing rests on. It steps between frames and watches the bounds
 * and the furthest frame seen, saves a training to JSON and reads it back element by element, and
 * loads hand-written JSON in format versions 1 and 2. Trainings are built in memory through create
 * and newFrame, and the stepping test plays on the shared Globals.T. Frames are compared through
 * the helper types, which reduces a frame to its element type numbers.
 */
package com.htc.elearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** The rules playing rests on: frame stepping and the training's JSON in its format versions. */
public class TrainingContentTest extends AppTestBase {

	/**
	 * Reduces a frame to its elements' type numbers in list order, so that two frames can be
	 * compared with one assertEquals on the lists.
	 */
	static List<Integer> types(Content frame) {
		List<Integer> types = new ArrayList<Integer>();
		for (Element e : frame.elements)
			types.add(e.type);
		return types;
	}

	@Test
	public void framesStepWithinTheTrainingAndRememberTheFurthestSeen() {
		Training downloaded = new Training();
		downloaded.create(4, 1);
		for (int i = 0; i < 3; i++)
			downloaded.newFrame(false);
		Training t = Globals.T;
		t.copy(downloaded);

		// The steps below imply three frames. Stepping back from the first frame fails, two steps
		// forward reach the last frame, a further step fails, and two steps back return to the
		// first frame.
		assertFalse(t.previousFrame());
		assertTrue(t.nextFrame());
		assertTrue(t.nextFrame());
		assertTrue(t.lastFrame());
		assertFalse(t.nextFrame());
		assertTrue(t.previousFrame());
		assertTrue(t.previousFrame());
		// Frame numbers count from 1. Back on the first frame the current number is 1, while the
		// furthest frame seen, the third, stays 3.
		assertEquals(1, t.getCurrentFrameNumber());
		assertEquals(3, t.getLastViewedFrameNumber());

		// playing works on a copy: the downloaded training keeps its own frames
		t.getFrame(0).elements.add(new Element(Element.TYPE_YTVIDEO));
		// A size of 1 shows that the element added to the copy's first frame did not reach the
		// downloaded training.
		assertEquals(1, downloaded.getFrame(0).elements.size());
		// Stepping the copy forward and back did not move the original's current frame.
		assertEquals(0, downloaded.aktcontent);
	}

	@Test
	public void savedContentReadsBackElementForElement() throws Exception {
		measureScreen();
		Training t = Globals.T;
		// create(4, 2) sets id and mid, which the read-back expects as 4 and 2.
		t.create(4, 2);
		t.name = "Alles drin";
		t.newFrame(true);
		// newFrame(true) makes the new frame the current one, so the elements below go into it.
		Content frame = t.getAktContent();
		Element symbol = new Element(Element.TYPE_SYMBOL);
		symbol.symbol.delay = 2;
		symbol.symbol.path = "Symbol1.png";
		symbol.symbol.matrix.setTranslate(0.25f, 0.5f);
		frame.elements.add(symbol);
		Element text = new Element(Element.TYPE_TEXTFIELD);
		text.textfield.text = "Hallo";
		text.textfield.style = 3;
		text.textfield.delay = 1;
		frame.elements.add(text);
		Element area = new Element(Element.TYPE_CLICKAREA);
		area.clickrect.rect.set(0.1f, 0.2f, 0.3f, 0.4f);
		frame.elements.add(area);
		Element video = new Element(Element.TYPE_YTVIDEO);
		video.ytvideo.ytId = "M7lc1UVf-VE";
		frame.elements.add(video);
		Element site = new Element(Element.TYPE_WEBSITE);
		site.website.html5_url = "http://host.example/training_site.html";
		frame.elements.add(site);
		// The frame already holds an element before the five adds, because the read-back finds the
		// symbol at index 1. That first element carries the frame's background.
		frame.elements.get(0).background.picture = "DCIM/Camera/kamera.png";
		frame.elements.get(0).background.is_yt_thumb = true;
		frame.elements.get(0).background.video_url = "M7lc1UVf-VE";
		// A second frame with no added elements. Its read-back title is expected to be "Standard".
		t.newFrame(true);

		new File(Globals.getDir(), ".HTC").mkdirs();
		assertTrue(t.saveAsJson());
		String json = new String(Files.readAllBytes(new File(Globals.getDir(), ".HTC/test.json").toPath()), "UTF-8");
		// The first object of the saved array is the header, and a save writes format version 3.
		assertEquals(3, new JSONArray(json).getJSONObject(0).getInt("version"));

		Training read = new Training();
		read.setContent(json);
		assertEquals(4, read.id);
		assertEquals(2, read.mid);
		assertEquals("Alles drin", read.name);
		assertEquals(2, read.frames.size());
		Content back = read.getFrame(0);
		// Equal type sequences mean the index-wise checks below compare matching elements.
		assertEquals(types(frame), types(back));
		assertEquals("DCIM/Camera/kamera.png", back.elements.get(0).background.picture);
		assertTrue(back.elements.get(0).background.is_yt_thumb);
		assertEquals("M7lc1UVf-VE", back.elements.get(0).background.video_url);
		assertEquals(2, back.elements.get(1).symbol.delay);
		assertEquals("Symbol1.png", back.elements.get(1).symbol.path);
		// Matrix and RectF equality compare every value, so the translation (0.25, 0.5) and the
		// rect must come back exactly.
		assertEquals(symbol.symbol.matrix, back.elements.get(1).symbol.matrix);
		assertEquals("Hallo", back.elements.get(2).textfield.text);
		assertEquals(3, back.elements.get(2).textfield.style);
		assertEquals(1, back.elements.get(2).textfield.delay);
		assertEquals(area.clickrect.rect, back.elements.get(3).clickrect.rect);
		assertEquals("M7lc1UVf-VE", back.elements.get(4).ytvideo.ytId);
		assertEquals("http://host.example/training_site.html", back.elements.get(5).website.html5_url);
		assertTrue(read.getFrame(1).getTitel().equals("Standard"));
	}

	/**
	 * Shared pieces of older-format JSON. The header ends just before its version value, and each
	 * test appends the number and the closing brace.
	 */
	static final String HEADER = "{\"id\":5,\"mid\":1,\"name\":\"Alt\",\"refViewWidth\":400,\"refViewHeight\":300,\"count\":1,\"version\":";
	static final String BACKGROUND = "\"background_picture\":\"\",\"background_video\":\"\",\"background_id\":0";
	/**
	 * The test expects symbol_mat0 to mat8 to load as the nine values of the Matrix in getValues
	 * order, so mat2 = 0.5 becomes MTRANS_X.
	 */
	static final String SYMBOL = "\"symbol_zCoord\":0,\"symbol_delay\":2,\"symbol_symbolid\":1,\"symbol_name\":\"Pfeil\",\"symbol_path\":\"Symbol1.png\","
			+ "\"symbol_mat0\":1,\"symbol_mat1\":0,\"symbol_mat2\":0.5,\"symbol_mat3\":0,\"symbol_mat4\":1,\"symbol_mat5\":0.25,\"symbol_mat6\":0,\"symbol_mat7\":0,\"symbol_mat8\":1";
	static final String TEXT = "\"textbox_zCoord\":0,\"textbox_delay\":1,\"textbox_style\":2,\"textbox_text\":\"Hallo\",\"textbox_stylename\":\"gr\\u00fcn\",\"textbox_y\":0.1,\"textbox_height\":0.1";
	static final String AREA = "\"clickrect_top\":0.1,\"clickrect_bottom\":0.2,\"clickrect_left\":0.3,\"clickrect_right\":0.4";

	@Test
	public void olderFormatVersionsLoadTheirElementsInReverse() {
		// version 2: frames as in version 3, but their elements come in reverse order
		Training two = new Training();
		// Version 2 has a header, then a frame array whose first object holds the frame's own
		// fields with elements 2. The background (type 4) comes before the textbox (type 2), and
		// loading in reverse gives [2, 4].
		two.setContent("[" + HEADER + "2}, [{\"zCoord\":0,\"locked\":false,\"elements\":2}, {\"type\":4," + BACKGROUND
				+ "}, {\"type\":2,\"textbox_active\":true," + TEXT + "}]]");
		assertEquals(List.of(2, 4), types(two.getFrame(0)));

		// version 1: one flat object a frame; inactive parts are dropped, the video and website only when set
		Training one = new Training();
		// The textbox is inactive and is dropped, while the background, symbol, video and click
		// area remain. The expected order is click area 3, video 5, symbol 1, background 4.
		one.setContent("[" + HEADER + "1}, {\"zCoord\":0,\"locked\":false," + BACKGROUND + ",\"symbol_active\":true," + SYMBOL
				+ ",\"textbox_active\":false," + TEXT + ",\"yt_video_id\":\"M7lc1UVf-VE\",\"yt_video_name\":\"Akku\",\"yt_video_active\":true,"
				+ AREA + "}]");
		Content frame = one.getFrame(0);
		assertEquals("Alt", one.name);
		assertEquals(List.of(3, 5, 1, 4), types(frame));
		assertEquals("M7lc1UVf-VE", frame.elements.get(1).ytvideo.ytId);
		float[] placed = new float[9];
		// getValues fills all nine values, so index MTRANS_X holds the x translation read from
		// symbol_mat2.
		frame.elements.get(2).symbol.matrix.getValues(placed);
		assertEquals(0.5f, placed[Matrix.MTRANS_X], 0);
		// The check uses a tolerance because the rect holds floats and 0.4 has no exact binary
		// value.
		assertEquals(0.4f, frame.elements.get(0).clickrect.rect.right, 1e-6);
	}
}
