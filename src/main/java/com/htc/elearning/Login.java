/*
 * Login screen and entry point. onCreate records the screen metrics, wipes the data folder on
 * first run and loads the global data. When a username is saved, it restores the session from
 * preferences and calls endLogin at once, with no server call. A manual login goes login() →
 * Server_Login → LOGIN result in processAsyncResult, which saves the profile and posts to
 * loginSuccessful. User type 1 then goes straight to endLogin, while other users first fetch coins
 * and reach endLogin through coinsLoaded. endLogin opens Device when installed is true and Update
 * otherwise.
 */
package com.htc.elearning;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;

import org.json.JSONObject;

public class Login extends CustomActivity {
	
	/**
	 * Set to this in onCreate and used as the Context for intents and alerts.
	 */
	CustomActivity activity;
	Button loginButton;
	EditText inputUsername;
	EditText inputPassword;
	InputMethodManager imm;
	Button lostPasswordButton;
	/**
	 * false only on a run where the "installed" preference is empty; endLogin uses it to choose
	 * between Device and Update.
	 */
	boolean installed;
	private Resources res;
	/**
	 * <p><b>Server_Login</b></p>
	 * Führt das Einloggen des Benutzers über den API Server durch.
	 * @param username
	 * @param password
	 * @param context
	 */
	public void Server_Login(String username, String password, Context context)
	{
		// The switch in processAsyncResult handles the LOGIN tag of this request.
		HTTPRequest request = new HTTPRequest(this, HTTPRequest.LOGIN, username,password);
		request.execute((Void) null);
		
	}    
	public void Server_GetCoins(String url)
	{
		// The URL is passed as the request's first argument; the result is handled under the
		// GET_COINS tag.
		HTTPRequest request = new HTTPRequest(this, HTTPRequest.GET_COINS, url, "");
		request.execute((Void) null);
		
	}
	/**
	 * Stops the progress started by login, runs the inherited checkLogin, then starts Device or
	 * Update with request code 0.
	 */
	public void endLogin() {
		Globals.stopProgress();
		checkLogin();
		if(installed)
		{
			Intent intent = new Intent(activity, Device.class);
			startActivityForResult(intent, 0);
		}
		else
		{
			Intent update = new Intent(activity, Update.class);
			startActivityForResult(update, 0);
		}
	}
	Handler loginSuccessful = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			// User type 1 skips the coin lookup; every other type loads coins before endLogin.
			if(Globals.usertype == 1)
			{
				endLogin();
			}
			else
			{
				// Appends Globals.userid to the people API path of the test host or the live host,
				// chosen by test mode.
				if(Globals.testmode)
					Server_GetCoins("http://test.training-portal.example/centraldb/api/people/"+Globals.userid);
				else
					Server_GetCoins("http://www.training-portal.example/centraldb/api/people/"+Globals.userid);
			}
			
		}
	};
	Handler coinsLoaded = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			endLogin();
		}
	};
	/**
	 * Reads both input fields, and only contacts the server when isOnline reports a network.
	 */
	public void login() {
		if (isOnline()) {
			Globals.startProgress(this, "Anmeldevorgang...");
			Server_Login(inputUsername.getText().toString(),
					inputPassword.getText().toString(), activity);
		} else
			Tools.AlertOK(res.getString(R.string.text_no_internet), activity);
		
	}
	/**
	 * Stores the credentials and sets test mode but sends no request. A "TEST:" prefix turns test
	 * mode on and is stripped, e.g. "TEST:user1" becomes username "user1" with testmode true; any
	 * other name turns test mode off.
	 */
	public void login(String username,String password) {
		if (isOnline()) {
			Globals.startProgress(this, "Anmeldevorgang...");
			if(username.startsWith("TEST:")==true){
				Globals.testmode = true;
				username = username.replaceFirst("TEST:","");
			} else
				Globals.testmode = false;
			Globals.username = username;
			Globals.password = password;
		} else
			Tools.AlertOK(res.getString(R.string.text_no_internet), activity);
		
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Globals.ctx = this.getApplicationContext();
		
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		activity = this;
		// Coins and the request flag are reset on every create, before any saved values are
		// restored.
		Globals.coins = 0;
		Globals.requestActive = false;
		

		
		setContentView(R.layout.login);
		setTitle(R.string.app_name);
		Button passforget=(Button)findViewById(R.id.buttonLostPassword);
		passforget.setPaintFlags(passforget.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		res = getResources();
		
		// On SDK levels up to FROYO the size comes from the deprecated Display getters, later
		// levels use DisplayMetrics pixels, and both branches record densityDpi.
		if (Globals.sdk<=Build.VERSION_CODES.FROYO)
		{
			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			
			Globals.screenSizeX=display.getWidth();
			Globals.screenSizeY=display.getHeight();
			
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			Globals.screenDpi = metrics.densityDpi;
			
		}
		else
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Globals.screenSizeY = metrics.heightPixels;
			Globals.screenSizeX = metrics.widthPixels;
			Globals.screenDpi = metrics.densityDpi;
		}

		File folders = new File(Globals.getDir() + "/.HTC/");
		
		String read;
		read=preferences.getString("installed", "");
		// First run, when "installed" is empty: the data folder is deleted, "last-update" is
		// cleared, and the folder is created again empty. The delete must come before mkdir.
		if (read.length()==0)
		{
			installed = false;
			Globals.deleteDirectory(folders);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("last-update", "" );
			editor.commit();
			if (!folders.exists()) folders.mkdir();
		}
		else
			installed = true;		

		
		// Runs after the folder has been prepared, so a first run loads from the emptied
		// directory.
		Globals.loadData();
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
		// Lets the scroll view take focus before its fields, and each touch pulls focus there,
		// away from the text inputs. Returning false leaves the touch to normal scrolling.
		scroll.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		scroll.setFocusable(true);
		scroll.setFocusableInTouchMode(true);
		scroll.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});

		inputUsername = (EditText) findViewById(R.id.inputUsername);
		inputUsername.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back drops the cursor and hides the keyboard; returning false lets the key event
				// carry on to other handlers.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					// clear EditText focus (to make cursor disappear)
					v.clearFocus();
					// hide keyboard
					imm.hideSoftInputFromWindow(inputUsername.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		inputPassword = (EditText) findViewById(R.id.inputPassword);
		inputPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// if "enter" or "back" is pressed
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
					// clear EditText focus (to make cursor disappear)
					v.clearFocus();
					// hide keyboard
					imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
				} 
				return false;
			}
		});
		
		loginButton = (Button) findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		// A saved username means a previous successful login. In test mode it was saved with the
		// "TEST:" prefix, so login() strips it again and turns test mode back on. endLogin then
		// runs at once with the stored values and no server call.
		read = preferences.getString("username", "");
		if (read.length() > 0) {
			Globals.username = read;
			Globals.password = preferences.getString("password", "");
			Globals.usertype = preferences.getInt("usertype", 0);
			Globals.userid = preferences.getInt("userid", 0);
			Globals.name = preferences.getString("name", "");
			Globals.coins = preferences.getInt("coins", 0);
			Globals.coins_status = preferences.getString("coins_status", "");
			Globals.userurl = preferences.getString("userurl", "");
			login(Globals.username,Globals.password);
			this.endLogin();
		}
		
		
		lostPasswordButton = (Button) findViewById(R.id.buttonLostPassword);
		lostPasswordButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the password reset address from resources in whatever app handles
				// ACTION_VIEW.
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.url_lost_password)));
				startActivity(viewIntent);
			}
		});
	}
	
	/**
	 * True whenever any active network info exists; it does not check whether that network is
	 * actually connected.
	 */
	public boolean isOnline() {
		boolean result = false;
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(cm.getActiveNetworkInfo() != null) result = true;
	    return result;
	   
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
	
	/** {@inheritDoc}**/
	@Override
	void processAsyncResult(int tag, String data)
	{
	    JSONObject jObj;
		
		switch (tag)
		{
		// The response data is not read here. The current Globals profile is persisted, with the
		// username prefixed by "TEST:" in test mode so the saved-session path in onCreate can
		// restore test mode.
		case HTTPRequest.LOGIN:
            {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("password", Globals.password);
			if (Globals.testmode) {
				editor.putString("username", "TEST:"+Globals.username);
			} else {
				editor.putString("username", Globals.username);
			}
			editor.putString("userurl", Globals.userurl);
			editor.putInt("userid", Globals.userid);
			editor.putInt("usertype", Globals.usertype);
			editor.putString("name", Globals.name);
			editor.putString("coins_status", Globals.coins_status);
			editor.commit();
			loginSuccessful.sendMessage(loginSuccessful.obtainMessage());
            }
			break;
		// Parses the "htcpp_coins" string, e.g. {"htcpp_coins":"15"} gives 15, and saves it. Any
		// failure, such as bad JSON, a missing key or a non-numeric value, sets coins to 0 without
		// saving. coinsLoaded is sent in both cases, so login still proceeds.
		case HTTPRequest.GET_COINS:
            {
                try
                {
                    jObj = new JSONObject(data);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    Globals.coins = Integer.valueOf(jObj.getString("htcpp_coins"));
                    editor.putInt("coins", Globals.coins);
                    editor.commit();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Globals.coins = 0;
                }
                coinsLoaded.sendMessage(coinsLoaded.obtainMessage());
            }
        	break;
        	
		}
	}
	
	 @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event)
	    {    
	        boolean result;
	        
	        // Back closes the screen and consumes the key.
	        if(keyCode == KeyEvent.KEYCODE_BACK) {
	            finish();
	            result = true;
	        } else {
	            result = super.onKeyUp(keyCode, event);
	        }
	        
	        return result;
	    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Returning false means no options menu is shown.
	    return false;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
    }
	
}
