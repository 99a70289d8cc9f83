/*
 * Holds one training: a list of Content frames, identifying fields, and the size and margins of
 * the editing area on screen. It also tracks the frame being edited and the furthest frame
 * reached. create or copy resets the instance, or setContent fills it from JSON; both create and
 * copy call calculateWorkspace to size the editing area. The navigation and edit methods move
 * aktcontent and lastviewedcontent through frames, and saveAsJson writes the training to a fixed
 * file in the newer JSON layout. The instance is not synchronized.
 */
package com.htc.elearning;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Training {
    public int id;
    public int mid; // model id
    public String name;
    /**
     * create and delete assign this placeholder name, and checkSave treats any name ending with it
     * as unnamed.
     */
    public static String DEFAULT_NAME = "Bitte Name eingeben";
    public int coins;
    public ArrayList<Content> frames = new ArrayList<Content>();


    /**
     * Computed by calculateWorkspace in pixels and cut to whole numbers.
     * refViewWidth/refViewHeight keep the unrounded size recorded when saveRef was true, and are
     * also saved to and loaded from JSON.
     */
    public float xSize, ySize;
    public float scalex, scaley;
    public float left, top, right, bottom;
    public float refViewWidth, refViewHeight;

    public int aktcontent,lastviewedcontent;  //Aktueller editierbarer Frame und nur bei Testbetrieb: zuletzt angesehener Frame
    public Date   downloadAt;                  // Download Datum
    public Date   createdAt;
    public boolean changed;


    /**
     * saveAsJson always writes this value. setContent reads version 1 with its own flat layout and
     * passes any other value on to Content.load.
     */
    final int VERSION = 3; // Version des JSON-Formats

    public Training() {
    }

    /**
     * The workspace is sized with -1, so it falls back to the screen's own aspect ratio, and that
     * size becomes the stored reference.
     */
    public void create(int id_training, int id_model) {
        id = id_training;
        mid = id_model;
        name = DEFAULT_NAME;
        coins = 0;
        aktcontent = 0;
        lastviewedcontent = 0;
        frames.clear();
        changed = false;
        calculateWorkspace(-1, -1, true);

        Log.d("mt", "created");
    }

    /**
     * Frames are deep-copied through Content's copy constructor, so editing the copy leaves t's
     * frames unchanged. The workspace is then recomputed from the copied reference size with
     * saveRef false, which keeps refViewWidth/refViewHeight as copied.
     */
    public void copy(Training t) {
        id = t.id;
        mid = t.mid;
        name = t.name;
        coins = t.coins;
        changed = false;
        aktcontent = t.aktcontent;
        lastviewedcontent = t.lastviewedcontent;
        downloadAt = t.downloadAt;
        createdAt = t.createdAt;
        refViewWidth = t.refViewWidth;
        refViewHeight = t.refViewHeight;
        frames.clear();
        for (int i = 0; i < t.frames.size(); i++) {
            Content c = t.frames.get(i);
            Content newc = new Content(c);
            frames.add(newc);
        }
        Log.d("mt", "copy");
        calculateWorkspace((int) refViewWidth, (int) refViewHeight, false);
    }

    //Berechnen wie groß die Editierfläche maximal sein kann
    public void calculateWorkspace(int bmWidth, int bmHeight, boolean saveRef) {
        Log.d("mt", "" + bmWidth + " " + bmHeight + " " + Globals.screenSizeX + " " + Globals.screenSizeY);
        // A missing or zero size, as from create or an unset reference in copy, uses the screen's
        // aspect ratio instead.
        if (bmWidth <= 0 || bmHeight <= 0) {
            bmWidth = Globals.screenSizeX;
            bmHeight = Globals.screenSizeY;
        }

        float top = Tools.dp2px(45);
        float bottom = Tools.dp2px(45);
        float ysize = Globals.screenSizeY - top - bottom;
        float orgysize = ysize;

        // The area first takes the full height between the two fixed 45dp bars, and its width
        // follows from the aspect ratio. If that leaves less than 40px of horizontal border, width
        // is capped and height shrinks, with the spare height split between top and bottom.
        // Example, assuming 1080x1920 screen and 120px bars with an 800x600 bitmap: ysize 1680,
        // xsize 2240, border -1160 becomes 40, xsize 1040, ysize 780, top 570, left 20.
        float graphicAspect = ((float) bmHeight) / ((float) bmWidth);
        float xsize = ysize / graphicAspect;
        float borderx = (Globals.screenSizeX - xsize);
        if (borderx < 40) {
            borderx = 40;
            xsize = (Globals.screenSizeX - borderx);
            ysize = xsize * graphicAspect;
            top = top + ((orgysize - ysize) / 2);
            bottom = bottom + ((orgysize - ysize) / 2);
        }

        // The local top and bottom shadow the fields, so this.top and this.bottom hold the
        // results. left and right both get half the border.
        left = (int) borderx / 2;
        this.top = (int) top;
        right = (int) borderx / 2;
        this.bottom = (int) bottom;

        this.xSize = (int) xsize;
        this.ySize = (int) ysize;

        if (saveRef) {
            refViewWidth = xsize;
            refViewHeight = ysize;
        }
    }






     /**
      * Element 0 of the array is the header, and frame i is at index i+1. Frames are appended to
      * the existing list, not cleared first. Any exception is printed and swallowed, so fields and
      * frames read before the failure stay set.
      */
     public void setContent(String json) {
       // Reused for every frame; each version-1 frame overwrites all nine entries before
       // setValues.
       float[] mat = new float[9];
         JSONArray  jArray;
        try {
            jArray = new JSONArray(json);
            JSONObject jobj = new JSONObject();

            jobj = jArray.getJSONObject(0);
            int version =  jobj.getInt("version");
            id = (jobj.getInt("id"));
            mid = (jobj.getInt("mid"));
            name = (jobj.getString("name"));
            refViewWidth = (float) jobj.getDouble("refViewWidth");
            refViewHeight = (float) jobj.getDouble("refViewHeight");
            int count = jobj.getInt("count");

            // Version 1 stores each frame as one flat object. Elements are built from prefixed
            // keys and inserted at index 0, so the final order is click area, website, YouTube
            // video, textbox, symbol, background. The symbol and textbox are added only when
            // active, and the video and website only when their key is present and not null.
            if (version == 1) {

                for (int i = 0; i < count; i++) {  // eigentliche Daten

                    jobj = jArray.getJSONObject(i + 1);
                    Content c = new Content(false);
                    c.zCoord = jobj.getInt("zCoord") ;
                    c.locked = jobj.getBoolean("locked");

                    Element ele = new Element(Element.TYPE_BACKGROUND);
                    ele.background.picture = jobj.getString("background_picture");
                    ele.background.video = jobj.getString("background_video");
                    ele.background.id = jobj.getInt("background_id");
                    c.elements.add(0, ele);


                    Element ele1 = new Element(Element.TYPE_SYMBOL);
                    ele1.symbol.zCoord = jobj.getInt("symbol_zCoord");
                    ele1.symbol.active = jobj.getBoolean("symbol_active");
                    ele1.symbol.delay = jobj.getInt("symbol_delay");
                    ele1.symbol.symbolID = jobj.getInt("symbol_symbolid");
                    ele1.symbol.name = jobj.getString("symbol_name");
                    ele1.symbol.path = jobj.getString("symbol_path");
                    for (int j = 0; j < 9; j++) {  // Matrix-Daten lesen
                        String key = "symbol_mat" + j;
                        mat[j] = (float) jobj.getDouble(key);
                    }
                    ele1.symbol.matrix.setValues(mat);
                    if (ele1.symbol.active) {
                        c.elements.add(0, ele1);
                    }

                    Element ele2 = new Element(Element.TYPE_TEXTFIELD);
                    ele2.textfield.zCoord = jobj.getInt("textbox_zCoord");
                    ele2.textfield.active = jobj.getBoolean("textbox_active");
                    ele2.textfield.delay = jobj.getInt("textbox_delay");

                    ele2.textfield.style = jobj.getInt("textbox_style");
                    ele2.textfield.text = jobj.getString("textbox_text");
                    ele2.textfield.stylename = jobj.getString("textbox_stylename");

                    ele2.textfield.y = (float) jobj.getDouble("textbox_y");
                    ele2.textfield.height = (float) jobj.getDouble("textbox_height");

                    if (ele2.textfield.active) {
                        c.elements.add(0, ele2);
                    }

                    if (!jobj.isNull("yt_video_id")) {
                        Element ele3 = new Element(Element.TYPE_YTVIDEO);
                        ele3.ytvideo.ytId = jobj.getString("yt_video_id");
                        ele3.ytvideo.ytVideoName = jobj.getString("yt_video_name");
                        ele3.ytvideo.active = jobj.getBoolean("yt_video_active");
                        c.elements.add(0, ele3);
                    }
                    if (!jobj.isNull("html5_url")) {
                        Element ele3 = new Element(Element.TYPE_WEBSITE);
                        ele3.website.html5_url = jobj.getString("html5_url");
                        c.elements.add(0, ele3);
                    }


                    // Clickbereich

                    Element ele3 = new Element(Element.TYPE_CLICKAREA);
                    ele3.clickrect.rect.top = (float) jobj.getDouble("clickrect_top");
                    ele3.clickrect.rect.bottom = (float) jobj.getDouble("clickrect_bottom");
                    ele3.clickrect.rect.left = (float) jobj.getDouble("clickrect_left");
                    ele3.clickrect.rect.right = (float) jobj.getDouble("clickrect_right");
                    c.elements.add(0, ele3);

                    frames.add(c);

                }

            } else {
/////////////////////////////////////  neues Format ////////////////////////////////////

                for (int i = 0; i < count; i++) {  // eigentliche Daten
                    // In the newer layout each frame is its own array. Its first object gives
                    // zCoord, locked and the element count, and Content.load reads the rest.
                    JSONArray arr = new JSONArray();
                    JSONObject inhalt = new JSONObject();
                    arr = jArray.getJSONArray(i + 1);
                    inhalt = arr.getJSONObject(0);
                    Content c = new Content(false);
                    c.zCoord = inhalt.getInt("zCoord");
                    c.locked = inhalt.getBoolean("locked");
                    int elementcount = inhalt.getInt("elements");  // Anzahl der Elemente in Frame
                    c.load(arr, elementcount, version);
                    frames.add(c);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Writes to .HTC/test.json under Globals.getDir(), overwriting earlier contents. A failed
     * createNewFile is only logged; FileWriter then creates the file or fails in the write step.
     */
    public boolean saveAsJson()  {


        File dir = Globals.getDir();
        File jsonFile = new File(dir, "/.HTC/test.json");

        try {
            jsonFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IOException", "Exception in create new File(");
        }

        JSONArray json = new JSONArray();
        try {

            int count = frames.size();  // Anzahl der Frames

            JSONObject header = new JSONObject();
            header.put("version", VERSION);
            header.put("id", id);// Training  ID in Datenbank
            header.put("mid", mid);
            header.put("name", name);
            header.put("refViewWidth", refViewWidth);
            header.put("refViewHeight", refViewHeight);
            header.put("count", count);
            json.put(header);


            for (int i = 0; i < frames.size(); i++) {
                JSONArray frame = new JSONArray();
                JSONObject frameHeader = new JSONObject();

                Content c = frames.get(i);
                // Stored as a double, but org.json's getInt in setContent converts it back to int.
                frameHeader.put("zCoord", (double) c.zCoord);
                frameHeader.put("locked", c.locked);
                frameHeader.put("elements", c.elements.size());
                frame.put(frameHeader);

                c.save(frame);
                json.put(frame);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        BufferedWriter buf = null;
        try {
            buf = new BufferedWriter(new FileWriter(jsonFile, false));
            buf.write(json.toString());
            buf.close();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (buf != null) buf.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        // Returns false when building or writing the JSON failed.
        return true;
    }

    /**
     * Checks run in this order and stop at the first failure, which shows an alert. They inspect
     * fields of Globals.T, not of this instance.
     */
    public boolean checkSave(Context context) {

        if (Globals.T.frames.size() == 0) {
            Tools.AlertOK("Training ist leer!",context);
            return false;
        }
        if (Globals.T.name.length() == 0 || Globals.T.name.endsWith(Training.DEFAULT_NAME)) {
            Tools.AlertOK("Training hat keinen Namen!",context);
            return false;
        }

        if (Globals.T.mid == 0) {
            Tools.AlertOK("Das Training muss einem Gerät zugeordnet werden.",context);
            return false;
        }

        return true;
    }

    public void delete() {
        frames.clear();
        name = DEFAULT_NAME;
        aktcontent = 0;
        lastviewedcontent = 0;

    }

    public void editFrame(int pos) {  // zum Frame wechseln
        aktcontent = pos;
    }

    /**
     * With edit true the new last frame becomes current, and lastviewedcontent is moved to it even
     * if that lowers nothing.
     */
    public void newFrame(boolean edit) {
        Content content = new Content();
        frames.add(content);
        if (edit) {
            aktcontent = frames.size() - 1;
            lastviewedcontent = aktcontent;
        }
    }

    public Content getAktContent() {
        return getFrame(aktcontent);
    }

    /**
     * aktcontent must be a valid index, otherwise remove throws. lastviewedcontent shifts down
     * when it was at or after the removed frame. Example: 5 frames, akt 2, lastviewed 4 gives akt
     * 1, lastviewed 3. Removing frame 0 leaves akt clamped to 0.
     */
    public void deleteAktFrame() {
        frames.remove(aktcontent);
        if (lastviewedcontent >= aktcontent) {
            lastviewedcontent--;
        }

        aktcontent--;
        if (aktcontent < 0) aktcontent = 0;
        if (lastviewedcontent < 0) lastviewedcontent = 0;

    }

    /**
     * An out-of-range pos appends a new frame at the end, not at pos. With 3 frames, getFrame(7)
     * returns a new frame at index 3, and aktcontent is not changed.
     */
    public Content getFrame(int pos) {   // liefert Frame, legt bei ungültiger Position einen neuen an
        Content content;
        try {
            content = frames.get(pos);
        } catch (Exception ex) {
            ex.printStackTrace();
            content = new Content();
            frames.add(content);
        }

        return content;
    }

    public boolean firstFrame() {
        if (aktcontent == 0) return true;
        return false;
    }

    /**
     * With no frames this is false, since aktcontent 0 never equals -1.
     */
    public boolean lastFrame() {
        if (aktcontent == (frames.size() - 1)) return true;
        return false;
    }

    /**
     * Only forward steps raise lastviewedcontent, so it records the furthest frame reached;
     * previousFrame never lowers it.
     */
    public boolean nextFrame() {
        if (aktcontent == (frames.size() - 1)) return false;
        aktcontent++;
        if (aktcontent > lastviewedcontent) {
            lastviewedcontent = aktcontent;
        }
        return true;
    }

    public boolean previousFrame() {
        if (aktcontent == 0) return false;
        aktcontent--;
        return true;
    }

    /**
     * Frame numbers are 1-based for display, while aktcontent and lastviewedcontent are 0-based
     * indices.
     */
    public int getCurrentFrameNumber() {
        return aktcontent + 1;
    }

    public int getLastFrameNumber() {
        return frames.size();
    }

    public int getLastViewedFrameNumber() {
        return lastviewedcontent + 1;
    }




}
