package com.htc.elearning;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A web view that can show a page's HTML5 custom view (a video in full screen). getLayout() is the
 * view to show: a frame holding the content (this web view) and a full-screen container for the
 * custom view; only one of the two is visible at a time.
 */
public class HTML5WebView extends WebView {

	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FullScreenChromeClient mWebChromeClient;

	public HTML5WebView(Context context) {
		super(context);

		mLayout = new FrameLayout(context);

		mContentView = new FrameLayout(context);
		mContentView.addView(this, MATCH, MATCH);
		mLayout.addView(mContentView, MATCH, MATCH);

		mCustomViewContainer = new FrameLayout(context);
		mCustomViewContainer.setBackgroundColor(Color.BLACK);
		mCustomViewContainer.setVisibility(View.GONE);
		mLayout.addView(mCustomViewContainer, MATCH, MATCH);

		getSettings().setJavaScriptEnabled(true);
		mWebChromeClient = new FullScreenChromeClient();
		setWebChromeClient(mWebChromeClient);
		// links open in this view, not in the browser
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	public boolean inCustomView() {
		return mCustomView != null;
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	private class FullScreenChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// only one custom view at a time
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomViewContainer.addView(view, MATCH, MATCH);
			mCustomView = view;
			mCustomViewCallback = callback;
			mContentView.setVisibility(View.GONE);
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null)
				return;
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomViewCallback.onCustomViewHidden();
			mContentView.setVisibility(View.VISIBLE);
		}
	}
}
