/*
 * Lists the elements of the active content page so that each can be opened in its own editor, new
 * ones added, or the whole page deleted. updateAdapter rebuilds the rows from aktcontent.elements
 * and tags each row with its element index. onListItemClick uses that tag to find the element,
 * stores it as the content's active item and starts the matching editor. The list is rebuilt
 * whenever the window regains focus, which picks up elements added through the plus dialog or
 * changed in an editor. Video and website elements are offered only on a page whose only element
 * is the background.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Frame bearbeiten
 *
 */
public class EditFrame extends CustomListActivity  {
	
	/**
	 * Element type codes compared with Element.type, alongside the TYPE_ constants defined in
	 * Element.
	 */
	public final static int TYPE_BACKGROUND = 4;
	public final static int TYPE_YTVIDEO = 5;
	public final static int TYPE_WEBSITE = 6;
	

	
	
	
	private Content aktcontent;
	private int count_elements;
	
	 
	 /**
	  * Updatet die Liste
	  */
	 public void updateAdapter(){
			Element e;
			
			boolean has_yt_video = false;
			boolean has_website = false;
			

			Display display = getWindowManager().getDefaultDisplay();
			// Symbol thumbnails are scaled to a sixteenth of the display height; for example, 50
			// pixels on an 800-pixel-tall screen.
			int size = display.getHeight()/16;

			mAdapter.clear();
			
			// This first pass only records whether a video or website is present, which selects
			// the header button set below.
			for (Element elem : aktcontent.elements) {
				if(elem.type == TYPE_YTVIDEO) has_yt_video = true;
				if(elem.type == TYPE_WEBSITE) has_website = true;
			}
			
			if(!has_yt_video && !has_website) mAdapter.addButton3(0);
			else mAdapter.addButton2();
			
			for (int i = 0;i<aktcontent.elements.size();i++) {
				
				// i is stored as each row's tag, so a click can be mapped back to the element at
				// this index.
				e = aktcontent.elements.get(i);
				
				switch(e.type){
						case Element.TYPE_TEXTFIELD:
							// Unedited text fields show the prompt string instead of their text.
							if(!e.textfield.edited)mAdapter.addMoveText2(getString(R.string.dialog_set_text),"Text Box",i,null);
							else mAdapter.addMoveText2(e.textfield.text,"Text Box",i,null);
							
							break;
						case Element.TYPE_SYMBOL:
							mAdapter.addMoveText2(e.symbol.name,"Symbol",i,e.symbol.getBitmap(size));
							break;
						case Element.TYPE_CLICKAREA:
							mAdapter.addMoveText2(getString(R.string.dialog_update_dimension),"Click-Area",i,null);
							break;
						case TYPE_BACKGROUND:
							String name = aktcontent.getTitel();
							// The background row is added with addText2, while every other element
							// type uses addMoveText2.
							mAdapter.addText2(name,"Hintergrund",i,null);
							break;
						case TYPE_YTVIDEO:
							name = aktcontent.getFrameName();
							mAdapter.addMoveText2(name,"Youtube Video",i,null);
							break;
						case TYPE_WEBSITE:
							name = aktcontent.getFrameName();
							mAdapter.addMoveText2(name,"Website",i,null);
							break;
						
				}
			}

			mAdapter.addButton1(getString(R.string.button_delete_page),1);
			mAdapter.notifyDataSetChanged();
	 }
	 
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new CustomAdapter(this,CustomAdapter.MODE_MOVE_SYMBOLS);
        mAdapter.setEditFrame(this);
        aktcontent = Globals.T.getAktContent();
       
        getListView().setBackgroundColor(Color.WHITE);
 		getListView().setCacheColorHint(Color.WHITE);
 		getListView().setClickable(true);
 		
 		updateAdapter();
       
        setListAdapter(mAdapter);
        
        setTitle(Globals.T.name);
        
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		CustomAdapter.ContentClass tmp = mAdapter.getItem(position);
		// The row tag holds the element index set in updateAdapter.
		Element e = aktcontent.elements.get(tmp.tag);

		switch(e.type){
		case TYPE_BACKGROUND:		// Hintergrund ausgewaehlt
			// Each case stores the element's part as the content's active item before starting the
			// editor, which reads it from the shared content object, as EditClickArea does with
			// actClickrect.
			aktcontent.actBackground = e.background;
			Intent intent = new Intent(v.getContext(), EditHgd.class);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			 startActivityForResult(intent,0);
			
			break;
		case Element.TYPE_TEXTFIELD:
			aktcontent.actTextfield = e.textfield;
			intent = new Intent(v.getContext(),EditTextstyle.class);
			startActivityForResult(intent,0);
			break;
		case Element.TYPE_SYMBOL:
			aktcontent.actSymbol = e.symbol;
			intent = new Intent(v.getContext(),EditSymbol.class);
			startActivityForResult(intent,0);
			 break;
		case Element.TYPE_CLICKAREA:
			aktcontent.actClickrect = e.clickrect;
			intent = new Intent(v.getContext(),EditClickArea.class);
			startActivityForResult(intent,0);
			break;
		case TYPE_YTVIDEO:
			aktcontent.actYtVideo = e.ytvideo;
			intent = new Intent(v.getContext(),EditYtVideo.class);
			startActivityForResult(intent,0);
			break;
		case TYPE_WEBSITE:
			aktcontent.actWebsite = e.website;
			intent = new Intent(v.getContext(),EditWebsite.class);
			startActivityForResult(intent,0);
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
		
		// Pages containing a website are previewed in a separate editor activity.
		if(Globals.frameContainsWebsite()) {
			Intent intent = new Intent(getListView().getContext(),EditorForWebsites.class);
			startActivityForResult(intent,0);
		}
		else {
			Intent intent = new Intent(getListView().getContext(),Editor.class);
			startActivityForResult(intent,0);
		}
	}
	

	
	@Override
	public void OnPlusButtonPressed()
		{
			super.OnPlusButtonPressed();
			
			final ArrayList<String> items = new ArrayList<String>();		// Liste ZUsammenstellen
			items.add("Text Box");
			items.add("Symbol");
			items.add("Click Area");
			
			// onlyOneKindOfElement is false whenever the sole element is the background. So video
			// and website are offered only when the page has exactly one element and it is the
			// background; an empty page gets neither.
			if(!onlyOneKindOfElement(TYPE_YTVIDEO)){
				if(aktcontent.elements.size()==1){
					if(aktcontent.elements.get(0).type==TYPE_BACKGROUND){
						items.add("Youtube Video");
						items.add("Website");
					}
				}
			}

			final CharSequence[] item = items.toArray(new CharSequence[items.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(getListView().getContext());
	        builder.setTitle(getString(R.string.dialog_title_add));			// Liste anzeigen
	        builder.setItems(item, new DialogInterface.OnClickListener() { 
	        	public void onClick(DialogInterface dialog, int item) {// Action beim Anklicken eines Elements
	        		Element e = null;
	        		switch(item){
	        		case 0:
	        			e = new Element(Element.TYPE_TEXTFIELD);		// Text Box
	        			break;
	        		case 1:				
	        			e = new Element(Element.TYPE_SYMBOL);	// SYMBOL
	        			break;
	        		case 2:
	        			e = new Element(Element.TYPE_CLICKAREA);	// Click Area
	        			break;
	        		case 3:
	        			e = new Element(TYPE_YTVIDEO);
	        			break;
	        		case 4:
	        			e = new Element(TYPE_WEBSITE);
	        			break;
	        		}
	        		// New elements go to the front of the list, so they appear first once
	        		// updateAdapter runs on refocus; Globals.T.changed marks the training as
	        		// modified.
	        		aktcontent.elements.add(0, e);		// Element zur Box hinjzufuegen
	        		Globals.T.changed = true;
	        	}
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	
	@Override
	public void OnButton1Pressed(){
		super.OnButton1Pressed();
		frage(getListView().getContext());
	}
	
	protected void frage(Context ctx){
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle(getString(R.string.alert_title_attention));
        alertDialog.setMessage(getString(R.string.alert_delete_page));
        
        alertDialog.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() 
        		{ public void onClick(DialogInterface dialog, int which) 
        			{
        				// Removes the whole active frame, not just one element, then closes this
        				// screen.
        				Globals.T.deleteAktFrame();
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
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) updateAdapter();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	finish();
	        	return true;
        } 
        return super.onKeyUp(keyCode, event);
	}
	
	
	public boolean onlyOneKindOfElement(int look_for) {
		// Returns true when every element has type look_for, including when there are no elements;
		// for example, a page holding only a background gives false for TYPE_YTVIDEO.
		boolean only_element = true;
		for(Element el : aktcontent.elements){
			if (el.type != look_for) only_element = false;
		}
		
		return only_element;
	}
	
}
