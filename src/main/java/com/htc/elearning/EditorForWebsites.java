/*
 * Shows the current training content's website element in one WebView and reports training
 * completion. onCreate sets up the WebView with JavaScript, no caching and two script bridges,
 * "Android" and "FakeApi". Its client hides the view and shows a progress indicator while a page
 * loads. onCreate then calls loadElements, which walks Globals.T.getAktContent().elements and
 * loads each website URL into that same WebView. trainingSuccessful only posts a message, and the
 * trainingSuccess Handler then sends the result request and shows Alert from its own message loop.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Timer;

public class EditorForWebsites extends Editor {

	private static final String TAG = "WebViewActivity";
	/**
	 * Static index into the current content's element list, shared by all instances; onCreate
	 * looks up the element at this index.
	 */
	public static int element;


	public int bmWidth;
	public int bmHeight;
	public Button edit;
	public Button lock;
	public ImageView play_button;
	public Button play;
	public VideoView video;
	public Fragment yteditorvideo;
	public VideoView ytPlayer;
	public TextView headline;
	public CustomRelativeLayout myeditorLayout;
	public Button close;
	boolean nextActive = false;
	boolean previousActive = false;
	long start;
	long elapsedTime;
	int time;
	Timer timer = null;
	public Context context;
	public EditorForWebsites editor = this;
	public ArrayList<AspectRatioImageView> backgrounds = new ArrayList<AspectRatioImageView>();
	public ArrayList<TouchVideoView> ytvideos = new ArrayList<TouchVideoView>();
	public ArrayList<TouchWebView> websites = new ArrayList<TouchWebView>();
	/**
	 * Used as a view id: loadElements calls findViewById(0) to test whether the play button view
	 * is present.
	 */
	private static final int PLAY_BUTTON = 0;
	/**
	 * onCreate sets this to 0 when Globals.testmode is on.
	 */
	public int timeToWait=5; 
	private TouchWebView webview;
	public final EditorForWebsites self=this;
	
	private boolean training_success;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		if(Globals.testmode == true) {
			timeToWait = 0;
		}
		this.setContentView(R.layout.editor);

		setTitle(R.string.text_device_title);

		createEditButton();
		createLockButton();
		createHeadline();
		createEditorText();

		hideMenuBar();
		updatePencil();
		updateLock();
		AlertDialog alert = new AlertDialog.Builder(this).create();

		// The layout view must be a TouchWebView, or this cast throws.
		webview = (TouchWebView)findViewById(R.id.editorsite);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts reach these objects under the names "Android" and "FakeApi", so renaming
		// either breaks the scripts that call it.
		webview.addJavascriptInterface(new WebAppInterface(this),
				"Android");
		webview.addJavascriptInterface(new FakeScormApiObject(), "FakeApi");
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setSupportZoom(true);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin comes from Globals.T.top, so the page starts that many pixels below the
        // top of its parent.
        params.setMargins(0, (int)Globals.T.top, 0, 0);
        webview.setLayoutParams(params);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
	        // Starts as "" rather than null, so onPageStarted records nothing until onPageFinished
	        // has seen a different URL and reset this to null. Example: "" → finish of URL A sets
	        // null → next start of B stores B → finish of B keeps B.
	        String pendingUrl = "";
	        
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// The view stays hidden until onPageFinished makes it visible again.
				webview.setVisibility(View.GONE);
				// Skips starting a second progress indicator while another request already holds
				// one.
				if (!Globals.requestActive)
					Globals.startProgress(editor, "Lade Training");
				   if (pendingUrl == null) pendingUrl = url;
			     
			}

			@Override
	        public void onPageFinished(WebView view, String url) {
				webview.setVisibility(View.VISIBLE);				
				Globals.stopProgress();
				if (!url.equals(pendingUrl)){
					pendingUrl = null;
		        }
	        }
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Stops the indicator so it does not stay up after a failed load; only
					// onPageFinished makes the view visible again.
					Globals.stopProgress();
		            Log.e("Error",description);
		    }

		});
		Element ele = Globals.T.getAktContent().elements.get(element);
		if (savedInstanceState!=null)
			webview.restoreState(savedInstanceState);

		video = (VideoView)findViewById(R.id.editorvideo);
		myeditorLayout = (CustomRelativeLayout) findViewById(R.id.editorLayout);
		// Gives the custom layout a reference back to this editor.
		myeditorLayout.setEditor(this);
		loadElements();
		
	}
	/**
	 * Rebuilds the views from the current content's elements, from last to first. Every website
	 * element calls loadUrl on the one shared WebView, so each call replaces the previous load and
	 * the element with the lowest index is the one shown.
	 */
	void loadElements(){

		boolean videoLoaded=false;

		updateLock();
		updatePencil();

		// -1 marks the bitmap size as not yet known.
		bmWidth = -1;
		bmHeight = -1;

		backgrounds.clear();
		ytvideos.clear();

		// Removes the play button from R.id.Layout only if a view with id 0 is found.
		View v2 = findViewById(PLAY_BUTTON);
		if (v2 != null) {
			RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.Layout);
			relLayout.removeView(play_button);
		}

		// This also detaches the WebView, which is why the loop re-adds it when getParent() is
		// null. After the first website element the WebView has a parent, so it is added at most
		// once.
		myeditorLayout.removeAllViews();
		for (int i = Globals.T.getAktContent().elements.size() - 1; i >= 0; i--) {

			Element ele = Globals.T.getAktContent().elements.get(i);
			if (ele.type == Element.TYPE_YTVIDEO) {
				TouchVideoView ytvideo = new TouchVideoView(this);  
				ytvideo.setYtId(ele.ytvideo.ytId);
				ytvideo.setYtUrl(ele.ytvideo.ytUrl);
				ytvideo.setWatched(ele.ytvideo.completely_watched);
				ytvideos.add(ytvideo);
			}
			if (ele.type == Element.TYPE_WEBSITE) {
				TouchWebView websiteView = new TouchWebView(this);  
				websiteView.setUrl(ele.website.html5_url);
				websites.add(websiteView);
				webview.loadUrl(ele.website.html5_url);
				if (webview.getParent() == null)
					myeditorLayout.addView(webview);
			}
	
		}
		if(videoLoaded){
			video.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Stops any page load that is still running once the activity is no longer visible.
		webview.stopLoading();
	}
	/**
	 * Handler built when the activity is created; handleMessage runs on the thread whose looper it
	 * was bound to.
	 */
	Handler trainingSuccess = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			// User type 0 posts the result only after the success check (see Editor.Alert).
			if (Globals.usertype != 0) {
				HTTPRequest request = new HTTPRequest(Globals.ctx, HTTPRequest.POST_RESULT, "");
				request.execute((Void) null);
			}

			
			Alert(context);
		}
	};
	/**
	 * Only sends a message, so a caller on another thread, such as a script bridge, hands the
	 * upload and the dialog to the handler.
	 */
	public void trainingSuccessful(){
		trainingSuccess.sendMessage(trainingSuccess.obtainMessage());
	}
	@Override
	void processAsyncResult(int tag, String data) {
		super.processAsyncResult(tag, data);
	}
	

	 // FakeScormApiObject: a very simple class that only mimics a SCORM API object
	  class FakeScormApiObject {
	    String version = "2004";

	    /**
	     * Every method here ignores its arguments and returns a fixed value: 0 from GetLastError,
	     * empty strings, and true from all other calls. A page script therefore sees each SCORM
	     * call succeed, and nothing passed to SetValue is kept.
	     */
	    @JavascriptInterface 
	    public int GetLastError() {
	      return 0;
	    }

	    @JavascriptInterface
	    public String GetErrorString(String param) {
	      return "";
	    }

	    @JavascriptInterface
	    public String GetDiagnostic(String param) {
	      return "";
	    }

	    @JavascriptInterface
	    public boolean SetValue(String element, String value) {
	      return true;
	    }
	    @JavascriptInterface
	    public boolean GetValue(String element, String value) {
	      return true;
	    }
	    @JavascriptInterface
	    public boolean GetValue(String value) {
	      return true;
	    }
	    @JavascriptInterface
	    public boolean Initialize(String param) {
	      return true;
	    }

	    @JavascriptInterface
	    public boolean Terminate(String param) {
	      return true;
	    }

	    @JavascriptInterface
	    public boolean Commit(String param) {
	      return true;
	    }
	  }
}
