/*
 * Base list screen for drag-and-drop editing: onCreate loads the dragndroplistview layout and, if
 * its list is a DragNDropListView, wires drop, remove and drag listeners to it. Drops and removes
 * go to the list's CustomAdapter, whose onDrop and onRemove edit rows and model, followed by
 * invalidateViews to redraw the list. setListAdapter also hands the adapter to the
 * DragNDropListView, so onCreate(Bundle) must run first for listView to be set. The button hooks
 * and async result methods are empty here.
 */
package com.htc.elearning;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomListActivity extends ListActivity {
	ListView listView;
	public CustomAdapter mAdapter;

	/**
	 * Sets a caller-chosen layout without assigning listView or the drag listeners, so
	 * setListAdapter then skips the DragNDropListView hand-off.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutType) {
		super.onCreate(savedInstanceState);
		setContentView(layoutType);
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dragndroplistview);
	    
	    listView = getListView();
	    if (listView instanceof DragNDropListView) {
	    	((DragNDropListView)listView).setDropListener(mDropListener);
	    	((DragNDropListView)listView).setRemoveListener(mRemoveListener);
	    	((DragNDropListView)listView).setDragListener(mDragListener);
	    }
    }
    
	public void OnBackButtonPressed() {
		
	}
	
	public void OnPreviewButtonPressed() {
	
	}
	
	public void OnPlusButtonPressed() {
		
	}
	
	public void OnButton1Pressed() {
			
	}

	public void OnButton1aPressed() {
			
	}

	
	
	private DropListener mDropListener =  new DropListener() {
		public void onDrop(int from, int to) {
	        // Only a CustomAdapter handles drops; with any other adapter the list stays unchanged.
	        ListAdapter adapter = getListAdapter();
	        if (adapter instanceof CustomAdapter) {
	            ((CustomAdapter)adapter).onDrop(from, to);
	            getListView().invalidateViews();
	        }
		}};
	
	private RemoveListener mRemoveListener =
        new RemoveListener() {
            public void onRemove(int which) {
                // Same pattern as drops: the adapter removes the row and its model item, then the
                // list is redrawn.
                ListAdapter adapter = getListAdapter();
                if (adapter instanceof CustomAdapter) {
                    ((CustomAdapter)adapter).onRemove(which);
                    getListView().invalidateViews();
                }
            }
        };
        
     private DragListener mDragListener =
         new DragListener() {

        	 int backgroundColor = Color.WHITE;
             Drawable defaultBackground;
             
             public void onDrag(int x, int y, ListView listView) {
            }

             // The original row is hidden while its drag image moves. Its background is saved so
             // onStopDrag can restore it; a new drawable keeps the saved one from being recolored.
             public void onStartDrag(View itemView) {
            	 itemView.setVisibility(View.INVISIBLE);
            	 defaultBackground = itemView.getBackground();
            	 itemView.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }

             // Restores the background saved by onStartDrag; without an earlier onStartDrag the
             // saved value is still null and the background is cleared.
             public void onStopDrag(View itemView) {
            	 itemView.setVisibility(View.VISIBLE);
            	 itemView.setBackgroundDrawable(defaultBackground);
             }

         };
         
         @Override
         public void setListAdapter(ListAdapter adapter) {
             super.setListAdapter(adapter);
             // When the list is a DragNDropListView, the adapter must be a CustomAdapter or this
             // cast throws ClassCastException.
             if (listView instanceof DragNDropListView) {
         	   ((DragNDropListView)listView).adapter = (CustomAdapter)adapter;
            }
         }
         
	void processAsyncResult(int request, String result) {
	
	}
	
	void processAsyncResultPng(int request, Bitmap png) {
		
	}
	
	public boolean checkLogin()
	{
		// Passes this activity and true to Globals.checkLogin and returns its result.
		return (Globals.checkLogin(this,true));
	}
}
