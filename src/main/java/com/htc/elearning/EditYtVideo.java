/*
 * Edits the YouTube id of the active content's video and links the video's thumbnail to a
 * background. onCreate uses aktcontent.actYtVideo and shows its id in row 1, and a click there
 * opens the entry dialog. OK stores the input, reduces it to an id with parseYtUrl, marks the last
 * background element and starts an HTTPRequest for the thumbnail. When that request returns,
 * processAsyncResult points the same background's picture at a file named after the id. The dialog
 * and parseYtUrl share the inputtext and ytVideo fields.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

public class EditYtVideo extends CustomListActivity {

	/**
	 * Dialog id used by onListItemClick and onCreateDialog.
	 */
	private static final int YTID = 1;

	YtVideo ytVideo;
    EditText inputtext;
    private Content aktcontent;
    public Bitmap ytThumbnail;

    protected void updateTexte() {
        	mAdapter.setText1(1, ytVideo.ytId,null);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = super.onCreateDialog(id);

	    LayoutInflater factory = LayoutInflater.from(this.getListView().getContext());
	    
	    // The entry view is inflated on every call, before the id is checked.
	    final View textEntryView = factory.inflate(R.layout.textentry, null);
		dialog = null;
	    
        switch(id) {
        case YTID:
    	    inputtext = (EditText) textEntryView.findViewById(R.id.textentry1);
    	    if (id == YTID) {
    	    	// An empty id leaves the input blank instead of showing an empty value.
    	    	if (!ytVideo.ytId.equals("")) {
	    	    	inputtext.setText(ytVideo.ytId);
	    	    	inputtext.setSelection(ytVideo.ytId.length());
    	    	}
    	    } 
    	    
    	    dialog = new AlertDialog.Builder(this)
    	    .setTitle(getString(R.string.dialog_title_update_text))
    	    .setView(textEntryView)
    	    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
		        	// An empty input only shows parseYtUrl's warning; the id stays as it was.
		        	if (inputtext.getText().toString().equals("")) {
		        		parseYtUrl(ytVideo);
		        		return;
		        	}
		        	// The raw input is stored first because parseYtUrl parses ytVideo.ytId. It
		        	// marks idEdited before the id is narrowed down.
		        	ytVideo.ytId = inputtext.getText().toString();
	    	        ytVideo.idEdited = true;
	    	        // parseYtUrl changes and returns the same object, so ytVideo keeps its
	    	        // identity.
	    	        ytVideo = parseYtUrl(ytVideo);
	    	        int i = getBackgroundIndex();
	    	        // The last background element (type 4) is marked to use the video thumbnail; a
	    	        // frame without one gets no thumbnail.
	    	        if (i != -1) {
	    	        	Element e = Globals.T.getAktContent().elements.get(i);
	    	        	e.background.is_yt_thumb = true;
	    	        	// The thumbnail request uses the id as parsed above, not the URL that was
	    	        	// typed.
	    	        	setThumbnail();
	    	        }
   	        
	    	        updateTexte();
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
    	ytVideo = aktcontent.actYtVideo;
    	
    	setListAdapter(mAdapter);
        mAdapter = new CustomAdapter(this,CustomAdapter.MODE_MOVE_NONE);
    	getListView().setBackgroundColor(Color.WHITE);
    	getListView().setCacheColorHint(Color.WHITE);
    	getListView().setClickable(true);

    	mAdapter.addButton2();
    	mAdapter.addText2(ytVideo.ytId, getString(R.string.button_video_training_id), 0, null);
    	setListAdapter(mAdapter);
    	setTitle(Globals.T.name);
    	updateTexte();
    }
    

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		switch (position) {
			case 1:
				showDialog(YTID);
				break;
		}
	}
	
	public void OnBackButtonPressed() {
		super.OnBackButtonPressed();
		finish();
	}
	
	public void OnPreviewButtonPressed() {
		super.OnPreviewButtonPressed();
		Intent intent = new Intent(this.getListView().getContext(), Editor.class);
		startActivityForResult(intent, 0);
	}
	
	public void OnPlusButtonPressed() {
		super.OnPlusButtonPressed();
	}
    
    /**
     * Starts an asynchronous request with the current id. Its result arrives later in
     * processAsyncResult under the tag GET_YOUTUBE_THUMBNAIL.
     */
    public void setThumbnail(){
    	HTTPRequest request = new HTTPRequest(EditYtVideo.this, HTTPRequest.GET_YOUTUBE_THUMBNAIL, ytVideo.ytId, "");
    	request.execute((Void[])null);
    }
    	
    	/**
    	 * Accepts either a full URL or a bare id. The query value "v" is tried first, then "argv",
    	 * and otherwise the input is kept as typed. For example, a URL with the query v=abc123
    	 * gives the id abc123. Empty input shows a toast and leaves the id unchanged.
    	 */
    	public YtVideo parseYtUrl(YtVideo yt_video){
    		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
    		// Without this, UrlQuerySanitizer drops parameters that have no registered sanitizer,
    		// and the lookups of "v" and "argv" would find nothing.
    		sanitizer.setAllowUnregisteredParamaters(true);
    		sanitizer.parseUrl(yt_video.ytId);            
		
    		// The empty check reads the dialog's input field, not the argument, so inputtext must
    		// already have been set by onCreateDialog.
    		if(inputtext.getText().toString().equals("")){
    			Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Die Id eines Youtube Videos darf nicht leer sein.", 
    					Toast.LENGTH_LONG);
    			wrong_input_toast.show();
    		}else if(sanitizer.getValue("v") != null) {
		    	yt_video.ytId = sanitizer.getValue("v");
    		}else if(sanitizer.getValue("argv") != null){
		    	yt_video.ytId = sanitizer.getValue("argv");
    		}else{
    			ytVideo.ytId = inputtext.getText().toString();
    			Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Eine Youtube Id wird eingefügt.", 
    					Toast.LENGTH_LONG);
    			wrong_input_toast.show();
    		}
   		return yt_video;
    	}
    	
    	/**
    	 * Scans from the last element back to the first and returns the index of the last
    	 * background element, or -1 if there is none. For example, [text, background, video,
    	 * background] gives 3.
    	 */
    	private int getBackgroundIndex(){
    		int size = Globals.T.getAktContent().elements.size();
    		for (int i = size -1; i >= 0;) {
    			Element e = Globals.T.getAktContent().elements.get(i);
    			if (e.type == Element.TYPE_BACKGROUND){
    				return i;
    			}
    			i--;
    		}
    		return -1;
    	}

	@Override
	void processAsyncResult(int tag, String json) {
		switch (tag) {
		case HTTPRequest.GET_YOUTUBE_THUMBNAIL:
			try{
				int size = Globals.T.getAktContent().elements.size();
	  			int i = getBackgroundIndex();
	  			// If there is no background, the index is -1 and get throws. The catch below
	  			// prints the stack trace and leaves every element unchanged.
	  			Element e = Globals.T.getAktContent().elements.get(i);
	  			e.background.picture = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.HTC" + "/" + ytVideo.ytId + ".jpg";
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
	}
	
}
