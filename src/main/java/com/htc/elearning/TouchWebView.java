/*
 * A WebView that holds a URL string, which starts empty, and reports every touch as handled after
 * the normal WebView handling.
 */
package com.htc.elearning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchWebView extends WebView {
	
	public String html5_url;
	
	public TouchWebView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		super.setClickable(true);
		html5_url = "";
		
	}

	public TouchWebView(Context context) {
		
		super(context);
		super.setClickable(true);
		html5_url = "";
	}
	
	/**
	 * Only stores the string; no page is loaded here.
	 */
	public void setUrl(String url) {
		this.html5_url = url; 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		super.onTouchEvent(event);
		return true;
		
	}
	
    @SuppressLint("NewApi")
	@Override
    public void onPause() {
		super.onPause();
    }
}
