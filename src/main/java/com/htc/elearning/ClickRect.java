package com.htc.elearning;

public class ClickRect {

	/**
	 * Stored as fractions of the frame size, not pixels; the default covers the left half and top
	 * quarter.
	 */
	public android.graphics.RectF rect = new android.graphics.RectF(0.0f,0.0f,0.5f,0.25f);
	
	/**
	 * Sets the width to the given pixels measured from the left edge, which stays fixed; it is not
	 * added to the old width.
	 */
	public void changeWidth(float width) {
		
		rect.right = rect.left + getWidthFromCoord(width);
		
	}
	
	public void changeHeight(float height) {
		
		rect.bottom = rect.top + getHeightFromCoord(height);
		
	}
	
	public void changeSize(float width, float height) {
		
		changeWidth(width);
		changeHeight(height);
		
	}
	
	public void copy(ClickRect c) {
		rect.set(c.rect);
	}
	
	
	// get coords for moving
	public float getLeftCoord() {
		
		// Fraction to screen position, e.g. left 0.25 with xSize 800 and left 40 gives 240.
		float ret = (rect.left * Globals.T.xSize + Globals.T.left);
		return ret;
		
	}
	
	public float getTopCoord() {
		
		float ret = (rect.top * Globals.T.ySize + Globals.T.top);
		return ret;
		
	}
	
	public float getRightCoord() {
		
		float ret = (rect.right * Globals.T.xSize + Globals.T.left);
		return ret;
		
	}
	
	public float getBottomCoord() {
		
		float ret = (rect.bottom * Globals.T.ySize + Globals.T.top);
		return ret;
		
	}
	
	public float getWidthCoord() {
		
		// same as right - left
		float ret = ((rect.width()) * Globals.T.xSize );
		return ret;
		
	}
	
	public float getHeightCoord() {
		
		// same as bottom - top
		float ret = ((rect.height()) * Globals.T.ySize );
		return ret;
		
	}
	
	
	// calculate width relative to clickrect coords
	public float getWidthFromCoord(float deltax) {
		
		// Inverse of the coord getters; float division, so an xSize of 0 yields Infinity or NaN
		// instead of throwing.
		float ret = ( deltax / Globals.T.xSize);
		return ret;
		
	}
	
	// calculate height relative to clickrect coords
	public float getHeightFromCoord(float deltay) {
		
		float ret = deltay / Globals.T.ySize;
		return ret;
		
	}
	
}
