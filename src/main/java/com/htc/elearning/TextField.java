/*
 * Holds one timed text entry on the board, storing its vertical position and height as fractions
 * of the board height Globals.T.ySize, offset by Globals.T.top.
 */
package com.htc.elearning;

public class TextField {

	public int delay=0;
	public String text="Text eingeben";
	public int style=0;
	public String stylename="Stil bearbeiten";
	public boolean active=false;
	public boolean edited=false;

	public float y=0.5f;
	public float height=0;
	public int zCoord=0;

	public void delete() {
		delay=0;
		text="Text eingeben";
		style=0;
		stylename="Stil bearbeiten";
		active=false;
		edited=false;
		y=0.5f;
		height=0;
		zCoord=0;
	}

	public void copy(TextField txt) {
		delay=txt.delay;
		text=txt.text;
		style=txt.style;
		stylename=txt.stylename;
		active=txt.active;
		edited=txt.edited;
		y=txt.y;
		height=txt.height;
		zCoord=txt.zCoord;
	}

	//Stores the screen y coordinate as a fraction of the board height, clamped to [0,1]
	public void setYfromCoord(float newy){
		// For example, with top 100 and ySize 400, a screen y of 300 becomes 200 and is stored as
		// 0.5.
		newy-=Globals.T.top;
		if(newy < 0){
			y=0;
		}else if(newy > Globals.T.ySize){
			y=1;
		}else{
			y=newy/Globals.T.ySize;
		}
	}

	/**
	 * Converts the stored fraction back to screen pixels.
	 */
	public float getYCoord(){
		return y*Globals.T.ySize+Globals.T.top;
	}

	public float getHeightFromReference(){
		return height*Globals.T.ySize;
	}

	public void setReferenceHeight(float ysize){
		// Only a zero height is replaced, so invalidate must run before a new height can be taken.
		if(height==0){
			height=ysize/Globals.T.ySize;
		}
	}

	public void invalidate() {
		height=0;
	}

	/**
	 * Computes the fraction without storing it.
	 */
	public float getHeightFromCoord(float ysize){
		return ysize/Globals.T.ySize;
	}
}
