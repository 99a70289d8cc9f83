/*
 * Edits the URL of the active content's website element. onCreate takes aktcontent.actWebsite and
 * shows its URL in row 1. Clicking row 1 opens a text-entry dialog whose OK button stores a fixed
 * prefix plus the entered page, refreshes the row and calls createYtVideoPrototype to set up a
 * video element. The delete button confirms and then removes the website element, and preview
 * starts EditorForWebsites by component name.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

public class EditWebsite extends CustomListActivity {

	private static final int DIALOG_TEXT_ENTRY = 1;
    EditText inputtext;
    private final int CONTEXT_MENU_ID = 1;
    private IconContextMenu iconContextMenu = null;
    private Content aktcontent;
    Website website;
    TextField textfield;

    /**
     * Row 1 is the only text row, so it is the only one refreshed.
     */
    protected void updateTexte() {
    	mAdapter.setText1(1, website.html5_url,null);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	super.onCreateDialog(id);
    	
        switch(id) {
        case DIALOG_TEXT_ENTRY:
    	    LayoutInflater factory = LayoutInflater.from(this.getListView().getContext());
    	    final View textEntryView = factory.inflate(R.layout.textentry, null);

    	    inputtext = (EditText) textEntryView.findViewById(R.id.textentry1);
    	    // The placeholder prompt is not copied into the input, so the field starts empty. Only
    	    // the part after the fixed prefix is shown, as OK adds the prefix again.
    	    if (!website.html5_url.equals(getString(R.string.dialog_set_text))) {
    	    	String page = website.html5_url.replaceFirst("^http://host\\.example/", "");
    	    	inputtext.setText(page);
    	    	inputtext.setSelection(page.length());
    	    } 
    	    
    	    dialog = new AlertDialog.Builder(this)
    	    .setTitle(getString(R.string.dialog_title_update_text))
    	    .setView(textEntryView)
    	    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	website.html5_url = "http://host.example/" + inputtext.getText().toString();
    	        	updateTexte();
    	        	createYtVideoPrototype();
    	        }
    	    })
    	    .setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        }
    	    })
    	    .create();
            break;
        }
        return dialog;
    }
    
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	aktcontent = Globals.T.getAktContent();
    	website = aktcontent.actWebsite;
    	
    	setListAdapter(mAdapter);
        mAdapter = new CustomAdapter(this,CustomAdapter.MODE_MOVE_NONE);
    	getListView().setBackgroundColor(Color.WHITE);
    	getListView().setCacheColorHint(Color.WHITE);
    	getListView().setClickable(true);
    	
    	mAdapter.addButton2();
    	mAdapter.addText2(website.html5_url, getString(R.string.button_chnage_text), 0, null);
    	mAdapter.addButton1(getString(R.string.button_delete_element),0); 
    	setListAdapter(mAdapter);
    	setTitle(Globals.T.name);
    	updateTexte();
    	
    }
    
	public void OnBackButtonPressed() {
		super.OnBackButtonPressed();
		finish();
	}
	
	public void OnPreviewButtonPressed() {
		super.OnPreviewButtonPressed();
		Intent intent = new Intent();
		// The target activity is named by a string, not a class literal. setIntent also makes this
		// intent what getIntent returns here from now on.
		intent.setComponent(new ComponentName(this.getPackageName(), "com.htc.elearning.EditorForWebsites"));
	    setIntent(intent);
	    startActivityForResult(intent, 0);
	}
	
	public void OnPlusButtonPressed() {
		super.OnPlusButtonPressed();
	}
	
	public void OnButton1Pressed() {
		super.OnButton1Pressed();
		frage(this.getListView().getContext());
	}
	
    /**
     * OK deletes the active website and finishes this activity, while Cancel only closes the
     * alert.
     */
    protected void frage(Context c){

		 AlertDialog alertDialog = new AlertDialog.Builder(c).create();
		  
		 alertDialog.setTitle(getString(R.string.alert_title_attention));
		 alertDialog.setMessage(getString(R.string.alert_delete_textbox));
		       
		 alertDialog.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
			 	// Confirming removes the website element and then closes the screen.
			 	aktcontent.deleteActWebsite();
			 	finish();
			 	return;
			 }
		});
		alertDialog.setButton2(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
			 return;
			 }
		});
		alertDialog.show();
    }
	
    private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showDialog(DIALOG_TEXT_ENTRY);
			
			return true;
		}
    };
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Only row 1, the URL row, reacts to a click.
		switch (position) {
			case 1:
				showDialog(DIALOG_TEXT_ENTRY);
				break;
		}


	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	       // Back on key release closes the screen and consumes the event.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   finish();
	    	   return true;
	       } else {
	           return super.onKeyUp(keyCode, event);
	       }
	}
	
	/**
	 * Each call creates a new YouTube video element and points aktcontent.actYtVideo at its video.
	 * The element is added to the active content's list only when Globals.getYoutubeVideoIndex()
	 * returns -1. Otherwise actYtVideo refers to a video whose element is not in that list.
	 */
	private void createYtVideoPrototype() {
		Element yt_element = new Element(Element.TYPE_YTVIDEO);
		aktcontent.actYtVideo = yt_element.ytvideo;
		if(Globals.getYoutubeVideoIndex() == -1){
			Globals.T.getAktContent().elements.add(yt_element);
		}
	}
}
