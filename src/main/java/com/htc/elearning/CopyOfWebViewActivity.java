/*
 * Shows a single website element full screen in an HTML5WebView. On a fresh start it loads the
 * html5_url of the element at the static index element in the current content of Globals.T. After
 * recreation it restores the web view from the saved bundle instead. Back first closes a custom
 * view shown by the web view, and onStop stops any page still loading.
 */
package com.htc.elearning;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CopyOfWebViewActivity extends CustomActivity {

    private HTML5WebView  webview;
    
    private ProgressDialog progressDia;
    
    
    private static final String TAG = "WebViewActivity";
	/**
	 * Set this before the activity starts; it is read only when there is no saved state.
	 */
	public static int element = 0;
	
	public Context context;
	
	public TextView message, headline;
	public Button edit, close, lock;
	public RelativeLayout menu_bar;
    
    @Override
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webview = new HTML5WebView(this);
        // Restoring skips loadUrl, so the restored page is not replaced by a fresh load of the
        // URL.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState);
        } else {
        	Element ele = Globals.T.getAktContent().elements.get(element);
            String url = ele.website.html5_url;
            webview.loadUrl(url);
        }
        // The web view supplies its own layout, which becomes the whole content view.
        setContentView(webview.getLayout());
        
        context = this;
              
        Window win = getWindow();    	
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(R.string.text_device_title);
            
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a custom view is shown only hides that view and consumes the key; otherwise
        // the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.inCustomView()) {
            webview.hideCustomView();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with restoreState in onCreate, which reads this bundle when the activity is
        // recreated.
        webview.saveState(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        webview.stopLoading(); 
    }
    
}
