/*
 * Models one frame as an ordered list of Elements, each tagged with a type and carrying the
 * matching member object. The constructors build an empty list, a list with one background
 * element, or an element-by-element copy. The act* fields name the object currently selected,
 * which the delete methods remove from the list. save appends one JSONObject per element to a
 * JSONArray, and load reads them back starting at index 1, reversing the order for data older than
 * version 3.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// element types: 1 symbol, 2 text field, 3 click rect, 4 background,
// 5 YouTube video, 6 HTML5 website
public class Content {

	
	/**
	 * List order is storage order: save writes it unchanged, and load keeps it for version 3 and
	 * later.
	 */
	public ArrayList<Element> elements = new ArrayList<Element>();

	/**
	 * The copy constructor carries these two fields, but save does not write them and load does
	 * not change them.
	 */
	public int zCoord;
	public boolean locked;
	
	/**
	 * Selection pointers; the delete methods match them by reference (==), not by content.
	 */
	public Symbol actSymbol;
	public Background actBackground;
	public ClickRect actClickrect;
	public TextField actTextfield;
	public YtVideo actYtVideo;
	public Website actWebsite;

	public Content() {
		Element e = new Element(Element.TYPE_BACKGROUND);
		elements.clear();
		elements.add(e);
		zCoord = 0;
		locked = false;
	}

	/**
	 * Breaking right after remove stops the for-each before its iterator runs again, which would
	 * otherwise throw ConcurrentModificationException.
	 */
	public void deleteActSymbol() {
		for (Element e : elements) {
			if (e.type == Element.TYPE_SYMBOL && e.symbol == actSymbol) {
				elements.remove(e);
				break;
			}
		}
	}
	
	public void deleteActClickArea() {
		for (Element e : elements) {
			if (e.type == Element.TYPE_CLICKAREA && e.clickrect == actClickrect) {
				elements.remove(e);
				break;
			}
		}
	}

	public void deleteActTextBox() {
		for (Element e : elements) {
			if (e.type == Element.TYPE_TEXTFIELD && e.textfield == actTextfield) {
				elements.remove(e);
				break;
			}
		}
	}

	public void deleteActWebsite() {
		for (Element e : elements) {
			if (e.type == Element.TYPE_WEBSITE && e.website == actWebsite) {
				elements.remove(e);
				break;
			}
		}
	}

	/**
	 * With mitbg false the list starts empty, so getTitel returns "" and getPreview returns null
	 * until a background is added.
	 */
	public Content(boolean mitbg) {
		elements.clear();
		if (mitbg) {
			Element e = new Element(Element.TYPE_BACKGROUND);
			elements.add(e);
		}
		zCoord = 0;
		locked = false;
	}

	/**
	 * Uses the first background element only; returns "" when there is none.
	 */
	public String getTitel() {
		String ret = "";
		for (Element e : elements) {
			if (e.type == Element.TYPE_BACKGROUND) {
				ret = e.background.getTitel();
				break;
			}
		}
		return ret;
	}

	/**
	 * Delegates to the first background's getBitmap, which may return null, as does a frame
	 * without a background.
	 */
	public Bitmap getPreview(Context c, int x, int y) {
		Bitmap ret = null;
		for (Element e : elements) {
			if (e.type == Element.TYPE_BACKGROUND) {
				ret = e.background.getBitmap(c, x, y);
				break;
			}
		}
		return ret;
	}

	// return the text, YouTube id or HTML5 url of the first such element
	public String getFrameName() {
		// Whichever of these three types comes first in list order wins; backgrounds, symbols and
		// click areas are skipped, and a frame with none of them yields "".
		String ret = "";
		for (Element e : elements) {
			if (e.type == Element.TYPE_TEXTFIELD) {
				ret = e.textfield.text;
				break;
			}
			if (e.type == Element.TYPE_YTVIDEO) {
				ret = e.ytvideo.ytId;
				break;
			}
			if (e.type == Element.TYPE_WEBSITE) {
				ret = e.website.html5_url;
				break;
			}

		}
		return ret;
	}

	/**
	 * Copies each source element into a fresh Element of the same type through that member's copy
	 * method, keeping list order; a background's cached bitmap is not carried over.
	 */
	public Content(Content c) {
		zCoord = c.zCoord;
		locked = c.locked;
		elements.clear();
		for (Element source : c.elements) {
			Element e = new Element(source.type);
			switch (e.type) {
			case Element.TYPE_SYMBOL:
				e.symbol.copy(source.symbol);
				break;
			case Element.TYPE_TEXTFIELD:
				e.textfield.copy(source.textfield);
				break;
			case Element.TYPE_CLICKAREA:
				e.clickrect.copy(source.clickrect);
				break;
			case Element.TYPE_BACKGROUND:
				e.background.copy(source.background);
				break;
			case Element.TYPE_YTVIDEO:
				e.ytvideo.copy(source.ytvideo);
				break;
			case Element.TYPE_WEBSITE:
				e.website.copy(source.website);
				break;
			}
			elements.add(e);
		}
	}

	/**
	 * Writes no frame id, so a caller whose array load will read must put the id at index 0 before
	 * calling, since load starts at index 1.
	 */
	public void save(JSONArray frame) {
		JSONObject element = null;
		// One buffer is reused for every symbol's nine matrix values.
		float mat[] = new float[9];
		try {
			for (Element e : elements) {
				element = new JSONObject();
				switch (e.type) {
				case Element.TYPE_BACKGROUND:
					element.put("type", e.type);
					element.put("background_picture", e.background.picture);
					element.put("background_video", e.background.video);
					element.put("background_video_url", e.background.video_url);
					element.put("background_id", e.background.id);
					element.put("background_is_yt_thumb",
							e.background.is_yt_thumb);	
					frame.put(element);
					break;
				case Element.TYPE_SYMBOL:
					element.put("type", e.type);
					element.put("symbol_zCoord", e.symbol.zCoord);
					element.put("symbol_delay", e.symbol.delay);
					element.put("symbol_symbolid", e.symbol.symbolID);
					element.put("symbol_active", e.symbol.active);
					element.put("symbol_name", e.symbol.name);
					element.put("symbol_path", e.symbol.path);
					// The matrix goes out as nine separate floats, symbol_mat0 to symbol_mat8,
					// which load reassembles in the same order.
					e.symbol.matrix.getValues(mat);
					for (int j = 0; j < 9; j++) {
						String key = "symbol_mat" + j;
						element.put(key, mat[j]);
					}
					frame.put(element);
					break;
				case Element.TYPE_TEXTFIELD:
					element.put("type", e.type);
					element.put("textbox_zCoord", e.textfield.zCoord);
					element.put("textbox_active", e.textfield.active);
					element.put("textbox_delay", e.textfield.delay);
					element.put("textbox_style", e.textfield.style);
					element.put("textbox_text", e.textfield.text);
					element.put("textbox_stylename", e.textfield.stylename);
					element.put("textbox_y", e.textfield.y);
					element.put("textbox_height", e.textfield.height);

					frame.put(element);
					break;
				case Element.TYPE_CLICKAREA:
					element.put("type", e.type);
					element.put("clickrect_top", e.clickrect.rect.top);
					element.put("clickrect_bottom", e.clickrect.rect.bottom);
					element.put("clickrect_left", e.clickrect.rect.left);
					element.put("clickrect_right", e.clickrect.rect.right);
					frame.put(element);
					break;
				case Element.TYPE_YTVIDEO:
					element.put("type", e.type);
					element.put("yt_video_name", e.ytvideo.ytVideoName);
					element.put("yt_video_id", e.ytvideo.ytId);
					element.put("yt_video_active", e.ytvideo.active);
					element.put("yt_video_watched",
							e.ytvideo.completely_watched);
					frame.put(element);
					break;
				case Element.TYPE_WEBSITE:
					element.put("type", e.type);
					element.put("html5_url", e.website.html5_url);
					frame.put(element);
					break;

				}
			}

		}

		catch (Exception e) {
			// An exception stops the loop, leaving the elements written so far in frame.
			e.printStackTrace();
		}

	}

	// load a frame from json
	public void load(JSONArray frame, int count, int version) {
		JSONObject element = null;
		float mat[] = new float[9];

		try {
			elements.clear();
			for (int i = 0; i < count; i++) {
				element = new JSONObject();
				element = frame.getJSONObject(i + 1); // +1 since index 0 of the
													// json array is the frame
													// id....
				int type = element.getInt("type");
				// An unrecognised type matches no case, so its Element is built but never added.
				Element e = new Element(type);
				switch (type) {
				case Element.TYPE_BACKGROUND:
					e.background.picture = element
							.getString("background_picture");
					e.background.video = element.getString("background_video");
					e.background.id = element.getInt("background_id");
					// optString and optBoolean let frames saved without these keys load as "" and
					// false.
					e.background.video_url = element.optString(
							"background_video_url", "");
					e.background.is_yt_thumb = element.optBoolean(
							"background_is_yt_thumb", false);

					// Inserting at index 0 reverses the saved order: elements saved as A, B, C
					// load as C, B, A for version 2, but stay A, B, C for version 3.
					if (version < 3) {
						elements.add(0, e); // all elements from older versions
											// are inserted at the top
					} else {
						elements.add(e);
					}
					break;
				case Element.TYPE_SYMBOL:
					e.symbol.zCoord = element.getInt("symbol_zCoord");
					e.symbol.active = element.getBoolean("symbol_active");
					e.symbol.delay = element.getInt("symbol_delay");
					
					e.symbol.symbolID= element.getInt("symbol_symbolid");
					
					e.symbol.name = element.getString("symbol_name");

					e.symbol.path = element.getString("symbol_path");
					for (int j = 0; j < 9; j++) {
						String key = "symbol_mat" + j;
						// JSON gives doubles; each is narrowed to float to fill the matrix buffer.
						mat[j] = (float) element.getDouble(key);
					}
					e.symbol.matrix.setValues(mat);
					if (version < 3) {
						elements.add(0, e);
					} else {
						elements.add(e);
					}
					break;
				case Element.TYPE_TEXTFIELD:
					e.textfield.zCoord = element.getInt("textbox_zCoord");
					e.textfield.active = element.getBoolean("textbox_active");
					e.textfield.delay = element.getInt("textbox_delay");
					e.textfield.style = element.getInt("textbox_style");
					e.textfield.text = element.getString("textbox_text");
					e.textfield.stylename = element
							.getString("textbox_stylename");
					e.textfield.y = (float) element.getDouble("textbox_y");
					e.textfield.height = (float) element
							.getDouble("textbox_height");
					if (version < 3) {
						elements.add(0, e);
					} else {
						elements.add(e);
					}
					break;

				case Element.TYPE_CLICKAREA:
					e.clickrect.rect.top = (float) element
							.getDouble("clickrect_top");
					e.clickrect.rect.bottom = (float) element
							.getDouble("clickrect_bottom");
					e.clickrect.rect.left = (float) element
							.getDouble("clickrect_left");
					e.clickrect.rect.right = (float) element
							.getDouble("clickrect_right");
					if (version < 3) {
						elements.add(0, e);
					} else {
						elements.add(e);
					}
					break;
				case Element.TYPE_YTVIDEO:
					e.ytvideo.ytVideoName = element.getString("yt_video_name");
					e.ytvideo.ytId = element.getString("yt_video_id");
					e.ytvideo.active = element.getBoolean("yt_video_active");
					e.ytvideo.completely_watched = element
							.getBoolean("yt_video_watched");
					if (version < 3) {
						elements.add(0, e);
					} else {
						elements.add(e);
					}
					break;

				case Element.TYPE_WEBSITE:
					e.website.html5_url = element.getString("html5_url");
					if (version < 3) {
						elements.add(0, e);
					} else {
						elements.add(e);
					}
					break;

				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts elements whose type equals the argument, e.g. 0 for a frame built with
	 * Content(false).
	 */
	public int getElementCount(int type) {
		int ret = 0;
		for (Element e : elements) {
			if (e.type == type) {
				ret++;
			}
		}
		return ret;
	}
}
