package com.htc.elearning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;

//Class can hold all Informations about Symbols on the Blackboard
public class Symbol{
	//ID of the symbol, -1 if unset
	public int symbolID = -1;
	
	//Display delay
	public int delay=0;

	//Is active or not
	public boolean active=false;

	//x&y-Matrix
	public Matrix matrix=new Matrix();

	//Local file name of the symbol image
	public String path="Symbol0.png";

	//Description
	public String name="";

	//Server path to Symbol
	public String serverpath="";

	//Network reference
	public String url="";

	//Z coordinate
	public int zCoord=0;
	
	//reset of elements
	public void delete() {
		// Matrix, path, name, serverpath and url keep their old values after delete.
		symbolID = -1;
		delay=0;
		active=false;
		zCoord=0;
	}

	//fills the element with another Symbol
	public void copy(Symbol c) {
		symbolID = c.symbolID;
		delay=c.delay;
		active=c.active;
		// Matrix.set copies the values, so the two symbols never share one Matrix.
		matrix.set(c.matrix);
		path=c.path;
		name=c.name;
		serverpath=c.serverpath;
		url=c.url;
		zCoord=c.zCoord;
	}

	//Set the symbol ID and adjust the local path
	public void setID(int id) {
		symbolID=id;
		// The local file name follows the ID: ID 7 gives "Symbol7.png".
		path="Symbol"+symbolID+".png";
	}

	//Returns the bitmap scaled to a square of the given length, or null if it can't be loaded
	public Bitmap getBitmap(int length){
		Bitmap tile = null;
		File sdCardRoot=Globals.getDir();
		String tilePath=sdCardRoot+"/.HTC/"+path;
		try {
			tile= BitmapFactory.decodeFile(tilePath, null);
			// If decoding fails, tile is null and scaling throws, so null is returned; if only
			// scaling fails, the unscaled bitmap is returned.
			tile=Bitmap.createScaledBitmap(tile, length, length, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tile;
	}
}
