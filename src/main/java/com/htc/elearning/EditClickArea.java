/*
 * Shows an editing list for the click area currently selected in the active content, read from
 * Globals.T when the screen is created. The row at position 1 shows the area's size as width x
 * height. Tapping it opens a dialog whose values resize the area, and the delete button removes
 * the area after confirmation and closes the screen. updateTexte re-reads the size on creation and
 * whenever the window regains focus, so changes made in the preview editor appear on return.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Eigenschaften der Click Area
 *
 */
public class EditClickArea extends CustomListActivity  {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SIZE = 1;
	private Content aktcontent;
	
	/**
	 * Set when the size dialog is built and read by its OK handler; Android reuses a dialog
	 * created through onCreateDialog, so these keep pointing at that dialog's fields.
	 */
	EditText inputWidth,inputHeight;
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog dialog = null;
	    LayoutInflater li;
	    View textEntryView;
	 
	    // Only DIALOG_SIZE is handled; any other id returns null.
	    switch(id)
	    {
	    case DIALOG_SIZE:
	    	{
		        li = LayoutInflater.from(this);
		        
		        textEntryView = li.inflate(R.layout.clicksize, null);
		        
		        inputWidth = (EditText) textEntryView.findViewById(R.id.editText1);
		        inputHeight = (EditText) textEntryView.findViewById(R.id.editText2);
		        
		        dialog = new AlertDialog.Builder(this)
		           	.setTitle(getString(R.string.dialog_set_dimension))
		    		.setView(textEntryView)
		    		.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() { 
		    		 public void onClick(DialogInterface dialog, int whichButton) {
		    			 // Input that is empty or not a whole number falls back to the standard
		    			 // size; for example, width "120" and an empty height give 120 by
		    			 // CLICKRECT_STANDARD_HEIGHT. parseInt also accepts negative numbers,
		    			 // which are passed on as they are.
		    			 int w = Globals.CLICKRECT_STANDARD_WIDTH;
		    			 try {
		    		        w = Integer.parseInt(inputWidth.getText().toString());
		    			 	} catch (NumberFormatException e) {
		    		    		 
		    		        }		
		    			 int h = Globals.CLICKRECT_STANDARD_HEIGHT;
		    			 try {
		    		        h = Integer.parseInt(inputHeight.getText().toString());
		    			 	} catch (NumberFormatException e) {
		    		    	}
		    			 
		    			 aktcontent.actClickrect.changeSize(w,h);
		    			 // Updates the size text of row 1 at once instead of waiting for the next
		    			 // focus change.
		    			 mAdapter.setText1(1, w+"x"+h,null);
		    		 }})
		    		 .setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() { 
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    			}}).create();
		    		
	    	}
	        break;
	    }
	 
	    return dialog;
	}
	
	
	protected void updateTexte() {
		// The coordinates are cast to int, so fractional sizes are truncated in the displayed
		// text.
		int w = (int)aktcontent.actClickrect.getWidthCoord();
		int h = (int)aktcontent.actClickrect.getHeightCoord();
		
		mAdapter.setText1(1,w+"x"+h,null);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        aktcontent = Globals.T.getAktContent();

        mAdapter = new CustomAdapter(this,CustomAdapter.MODE_MOVE_NONE);
 		getListView().setBackgroundColor(Color.WHITE);
 		getListView().setCacheColorHint(Color.WHITE);
 		getListView().setClickable(true);
 		
 		mAdapter.addButton2();
 		// The 30x40 text is only a starting value; updateTexte at the end of onCreate replaces it
 		// with the area's real size.
 		mAdapter.addText2("30x40",getString(R.string.dialog_update_dimension),0,null);
 		mAdapter.addButton1(getString(R.string.button_delete_element),0);
 		
        setListAdapter(mAdapter);
       
        setTitle(Globals.T.name);
        
        updateTexte();
    }
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		switch(position){
		// Position 1 is the size row whose text updateTexte sets.
		case 1:	
			showDialog(DIALOG_SIZE);
			 break;
		}
	}


	@Override
	public void OnBackButtonPressed() {						// ok Button gedrueckt
	   super.OnBackButtonPressed();
	   finish();
	}
	
	@Override
	public void OnPreviewButtonPressed(){									// Preview Modus starten
		super.OnPreviewButtonPressed();
		Intent intent = new Intent(getListView().getContext(),Editor.class);
		startActivityForResult(intent,0);
	}
	
	@Override
	public void OnButton1Pressed(){
		super.OnButton1Pressed();
		frage(getListView().getContext());
	}
	
	protected void frage(Context ctx){
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle(getString(R.string.alert_title_attention));
        alertDialog.setMessage(getString(R.string.alert_delete_clickarea));
        
        alertDialog.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() 
        		{ public void onClick(DialogInterface dialog, int which) 
        			{
        				// Deletes the active click area from the content and then closes this
        				// screen.
        				aktcontent.deleteActClickArea();
        				finish();
        			}
        		}
            		);
        alertDialog.setButton2(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() 
        		{ public void onClick(DialogInterface dialog, int which) { 
        					
        		} }); 
        alertDialog.show();
	}
	

	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// Back closes the screen directly and reports the key as handled; all other keys
	        	// go to the default handling.
	        	finish();
	        	return true;
        } 
        return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			updateTexte();
		}
	}
	
}
