/*
 * Plays web page video full-screen by swapping the activity's content. When WebView offers a
 * custom FrameLayout whose focused child is a VideoView, the editor's R.id.Layout view is hidden,
 * the container becomes the content view and the video starts. Completion or a playback error
 * leads back to onHideCustomView. That method removes the video, tells WebView through the stored
 * callback that the custom view is gone, and restores the saved layout. The fields carry state
 * from showing to hiding, so a hide only acts after a show has filled them.
 */
package com.htc.elearning;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

public class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = 
		new FrameLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

	private View mContentView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private VideoView mCustomVideoView;
	private LinearLayout mErrorConsoleContainer;
	private EditorForWebsites editor;
	
	public MyWebChromeClient(EditorForWebsites editor) {
		this.editor = editor;
	}

	public void onProgressChanged(WebView view, int progress) {

	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		// Console output from the page goes to logcat under the MyApplication tag, with its source
		// and line.
		Log.d("MyApplication", message + " -- From line "
				+ lineNumber + " of "
				+ sourceID);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {

		if (view instanceof FrameLayout) {
			mCustomViewContainer = (FrameLayout) view;
			mCustomViewCallback = callback;
			mContentView = editor.findViewById(R.id.Layout);
			// Only a VideoView child triggers the swap; for any other custom view the page layout
			// stays as it is.
			if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
				mCustomVideoView = (VideoView) mCustomViewContainer.getFocusedChild();

				mContentView.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				editor.setContentView(mCustomViewContainer);

				mCustomVideoView.setOnCompletionListener(this);
				mCustomVideoView.setOnErrorListener(this);
				mCustomVideoView.start();
			}
		}		
	}

	@Override
	public void onHideCustomView() {

		// The first hide clears mCustomVideoView, so a repeated hide returns here without touching
		// the views.
		if (mCustomVideoView == null)
			return;        

		mCustomVideoView.setVisibility(View.GONE);

		mCustomViewContainer.removeView(mCustomVideoView);
		mCustomVideoView = null;

		mCustomViewContainer.setVisibility(View.GONE);
		mCustomViewCallback.onCustomViewHidden();

		// Show the content view and set it back as the activity's content.
		mContentView.setVisibility(View.VISIBLE);
		editor.setContentView(mContentView);
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Hides the video and restores mContentView. Returning true marks the error as handled,
		// so MediaPlayer does not go on to call onCompletion.
		onHideCustomView();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// The player is stopped before its view is removed from the container.
		mp.stop();                
		mCustomViewContainer.setVisibility(View.GONE);
		onHideCustomView();

		editor.setContentView(mContentView);

	}
}
