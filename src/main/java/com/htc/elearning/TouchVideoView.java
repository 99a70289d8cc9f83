/*
 * A VideoView that carries a video's id, name, thumbnail, URL and watched flag for the code that
 * shows it. It reports every touch as handled.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

public class TouchVideoView extends VideoView{

	Context context;
	public String touchYtId = "";
	public String touchYtVideoName = "";
	public Bitmap touchYtThumbnail = null;
	public String touchYtUrl = "";
	public boolean completely_watched = false;

	public TouchVideoView(Context context) { // To create object
		super(context);
	}

	public TouchVideoView(Context context, AttributeSet attrs) {
		super(context, attrs); 
	}

	public TouchVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setYtId(String id) {
		touchYtId = id;
	}
	
	public void setYtVideoName(String videoname) {
		touchYtVideoName = videoname;
	}
	
	public void setYtThumbnail(Bitmap image) {
		touchYtThumbnail = image;
	}
	
	public void setYtUrl(String url) {
		touchYtUrl = url;
	}
	
	public void setWatched(boolean watched) {
		completely_watched = watched;
	}
	
	/**
	 * Sets all five fields at once, with the same effect as calling the five setters in turn.
	 */
	public void setValues(String id, String videoname, Bitmap image, String url, boolean watched){
		touchYtId = id;
		touchYtVideoName = videoname;
		touchYtThumbnail = image;
		touchYtUrl = url;
		completely_watched = watched;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base handling still runs, but true is returned in every case, so the touch is never
		// left for a parent view's handling.
		super.onTouchEvent(event);
		return true;
	}
	
}
