/*
 * Full-screen activity that shows one element's website in a WebView with JavaScript enabled.
 * onCreate picks the element at the static index element from Globals.T.getAktContent().elements
 * and loads its html5_url. When recreated, it restores the saved WebView state instead of loading
 * the URL. Other code can call loadYoutubeVideo to replace the page with an HTML string.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class WebViewActivity extends CustomActivity
{
    private static final String TAG = "WebViewActivity";

    private WebView webview;

    public Button lock;

    public Button edit;

    public Button close;

    public Context context;

    /**
     * Static index read in onCreate. It must point into the current content's element list, or get
     * throws.
     */
    public static int element;

    public TextView headline;

    public TextView message;

    public RelativeLayout menu_bar;

    String yt_id;

    private VideoView mCustomVideoView;

    private ProgressDialog progressDia;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final AlertDialog aD = new AlertDialog.Builder(this).create();

        setContentView(R.layout.editor);

        webview = (WebView) findViewById(R.id.editorsite);

        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        final RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The top margin comes from Globals.T.top, so the web view starts below that offset.
        parameter.setMargins(0, (int) Globals.T.top, 0, 0);
        webview.setLayoutParams(parameter);

        webview.setWebChromeClient(new WebChromeClient());

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser app.
        webview.setWebViewClient(new WebViewClient()
        {
        });

        final Element webview_ele = Globals.T.getAktContent().elements.get(element);

        // A saved state means the activity is being recreated, so the page history is restored
        // rather than reloaded.
        if (savedInstanceState != null)
        {
            webview.restoreState(savedInstanceState);
        }
        else
        {
            webview.loadUrl(webview_ele.website.html5_url);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        webview.saveState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        webview.stopLoading();

    }

    /**
     * Loads the given HTML directly as page content with UTF-8 encoding, replacing whatever page
     * is shown.
     */
    public void loadYoutubeVideo(String iframe)
    {

        webview.loadData(iframe, "text/html", "utf-8");

    }

}
