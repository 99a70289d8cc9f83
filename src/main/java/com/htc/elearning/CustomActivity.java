/*
 * Base activity giving screens a shared menu bar: edit button, lock toggle, training headline and
 * editor text. The create methods look up views by id, so they need a content view with those ids
 * already set. updatePencil and updateLock read edit and lock, so createEditButton and
 * createLockButton must run first. Both buttons work from static state in Globals: playMode,
 * locked and isAdmin.
 */
package com.htc.elearning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomActivity extends Activity {
	
	protected TextView message, headline;
	protected ProgressBar progressBar;
	protected Button edit, lock, previousFrame, nextFrame;
	protected RelativeLayout menu_bar;
	protected WebView webView;
	protected TextView progressText;

	public boolean checkLogin() {
		return Globals.checkLogin(this, true);
		}
	
	/**
	 * Empty hooks; subclasses override them to receive text or image results.
	 */
	void processAsyncResult(int action, String result) {
	}
	
	void processAsyncResultPng(int action, Bitmap bmp) {
	}

	/**
	 * In play mode a click clears play mode and starts Overview with FLAG_ACTIVITY_CLEAR_TOP, so
	 * activities above an existing Overview close; otherwise it just finishes this screen.
	 */
	public void createEditButton() {
		 edit = (Button) findViewById(R.id.buttonEdit);
	    	edit.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if (Globals.playMode == true) {
	    				Globals.playMode = false;
	    				Intent intent = new Intent(v.getContext(), Overview.class);
	    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	startActivityForResult(intent, 0);
	    	 		} else 
	    	 			finish();
	    			}
				});
	    	
	}
	
	public void createLockButton() {
		lock = (Button) findViewById(R.id.toggleLock);
    	lock.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// The toggle refreshes the pencil too, so edit must already be set.
    			Globals.locked = !Globals.locked;
    			updateLock();
    			updatePencil();
    			}
			});
    	
	}

	public void createHeadline() {
		headline = (TextView) findViewById(R.id.trainingName);
		headline.setText(Globals.T.name);
	}
	
	public void createEditorText() {
		message = (TextView) findViewById(R.id.editortext);
		message.setText("");
	}
	
	
	
	public void hideMenuBar() {
		menu_bar = (RelativeLayout) findViewById(R.id.MenuBarLayout);
		menu_bar.setVisibility(RelativeLayout.GONE);
	}
	

	/**
	 * Non-admins get GONE. Admins get INVISIBLE when locked, which keeps the button's space, and
	 * VISIBLE when unlocked.
	 */
	protected void updatePencil() {
		if (!Globals.isAdmin() ) edit.setVisibility(Button.GONE);
			else
			{
				if (Globals.locked) edit.setVisibility(Button.INVISIBLE);
					else edit.setVisibility(Button.VISIBLE);
			}
			
	}
	
	protected void updateLock() {
		if (Globals.locked)
			lock.setBackgroundResource(R.drawable.schloss_zu);
			else
				lock.setBackgroundResource(R.drawable.schloss_offen);
				
		// Only hides for non-admins; nothing here makes the lock visible again.
		if (!Globals.isAdmin()) lock.setVisibility(Button.GONE);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}	

}
