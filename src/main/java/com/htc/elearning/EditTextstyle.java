/*
 * Edits the current text field of the active content (its text, colour style and delay), shown as
 * rows of a list. onCreate takes the shared TextField from the active content of Globals.T and
 * adds a button row, three text rows and a delete row. Clicking text rows 1 to 3 opens one of
 * three dialogs built in onCreateDialog. Each OK handler writes straight into that shared
 * TextField and then calls updateTexte to redraw the rows. The delete button asks for
 * confirmation, removes the text box from the content and closes the screen.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

public class EditTextstyle extends CustomListActivity {

	/**
	 * The three dialog ids below are passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_TEXT_ENTRY = 1;
    private final int CONTEXT_MENU_ID = 1;
    EditText inputtext;
    SeekBar slider;
    TextView seconds;
    int inputdelay;
    private static final int DIALOG_DELAY = 2;
    private static final int DIALOG_STYLE = 3;
    private IconContextMenu iconContextMenu = null;
    private Content aktcontent;
    TextField textfield;

    /**
     * Copies the TextField's values into rows 1 to 3, matching the order of the rows added in
     * onCreate. The style index picks the colour, so style 2 colours the style row with
     * Globals.rgbcolor[2], and a delay of 5 shows as "5 Sekunden".
     */
    protected void updateTexte() {
    	mAdapter.setText1(1, textfield.text,null);
    	mAdapter.setText1(2, textfield.stylename,null);
    	mAdapter.setText1Color(2, Globals.rgbcolor[textfield.style]);
    	mAdapter.setText1(3, String.valueOf(textfield.delay)+" Sekunden",null);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// With showDialog, Android calls this once per id and then reuses the dialog it built, so
    	// prefilled values reflect the state when each dialog was first shown.
    	super.onCreateDialog(id);
    	Dialog dialog = null;
    	
        switch(id) {
        case DIALOG_TEXT_ENTRY:
    	    LayoutInflater factory = LayoutInflater.from(this.getListView().getContext());
    	    final View textEntryView = factory.inflate(R.layout.textentry, null);

    	    inputtext = (EditText) textEntryView.findViewById(R.id.textentry1);
    	    // The placeholder prompt is not copied into the input, so a text that was never set
    	    // starts empty.
    	    if (!textfield.text.equals(getString(R.string.dialog_set_text))) {
    	    	inputtext.setText(textfield.text);
    	    	inputtext.setSelection(textfield.text.length());
    	    } 
    	    
    	    dialog = new AlertDialog.Builder(this)
    	    .setTitle(getString(R.string.dialog_title_update_text))
    	    .setView(textEntryView)
    	    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	// The text is stored on the shared TextField object, so the content it belongs
    	        	// to changes at once. The edited flag and invalidate are set before the rows
    	        	// are refreshed.
    	        	textfield.text = inputtext.getText().toString();
	    	        textfield.edited = true;
	    	        textfield.invalidate();
	    	        updateTexte();
    	        }
    	    })
    	    .setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        }
    	    })
    	    .create();
            break;
            
        case DIALOG_DELAY:
        	
    	    LayoutInflater factory2 = LayoutInflater.from(this.getListView().getContext());
    	    final View delayEntryView = factory2.inflate(R.layout.delayslider, null);
    	    // inputdelay is a working copy that the slider changes. Only OK writes it back, so
    	    // Cancel leaves textfield.delay as it was and sets the slider back to it.
    	    inputdelay = textfield.delay;
    	    seconds = (TextView) delayEntryView.findViewById(R.id.textView1);
    	    seconds.setText(String.valueOf(inputdelay)+" Sekunden");
    	    slider = (SeekBar) delayEntryView.findViewById(R.id.seekBar1);
    	    // The slider starts at the saved delay. From then on SeekBarListener keeps inputdelay
    	    // and the seconds label in step while dragging.
    	    slider.setProgress(inputdelay);
    	    slider.setOnSeekBarChangeListener(SeekBarListener);
    	    
    	    dialog = new AlertDialog.Builder(this.getListView().getContext())
    	    .setTitle(getString(R.string.dialog_title_delay))
    	    .setView(delayEntryView)
    	    .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	textfield.delay = inputdelay;
    	        	updateTexte();
    	        }
    	    })
    	    .setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	slider.setProgress(textfield.delay);
    	        }
    	    })
    	    .create();
            break;

        case DIALOG_STYLE:
        	
        	LayoutInflater factory3 = LayoutInflater.from(this);
            final View listViewLayout = factory3.inflate(R.layout.main, null);
 
            ListView lv = (ListView) listViewLayout.findViewById(R.id.sampleList);
            String[] items = {"List Item 1", "List Item 2", "List Item 3",
               "List Item 4", "List Item 5", "List Item 6", 
               "List Item 7", "List Item 8"};
            ArrayAdapter<String> lvArrayAdapter = new 
               ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items);
    	    lv.setAdapter(lvArrayAdapter);
    	    lv.setOnItemLongClickListener(itemLongClickHandler);
    	    
    	    Display display = getWindowManager().getDefaultDisplay(); 
    	    // One sixteenth of the screen height is passed to every colour entry. For example, an
    	    // 800 px high display gives 50.
    	    int tile = display.getHeight()/16;
    	    
    	    iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
    	    // The fourth argument of each entry (0 to 4) is the id handed back to onClick. It is
    	    // the same index used into Globals.colors and Globals.rgbcolor.
    	    iconContextMenu.addItem(getResources(), Globals.colors[0], R.drawable.icon_schwarz, 0, tile);
    	    iconContextMenu.addItem(getResources(), Globals.colors[1], R.drawable.icon_grau, 1, tile);
    	    iconContextMenu.addItem(getResources(), Globals.colors[2], R.drawable.icon_gruen, 2, tile);
    	    iconContextMenu.addItem(getResources(), Globals.colors[3], R.drawable.icon_rot, 3, tile);
    	    iconContextMenu.addItem(getResources(), Globals.colors[4], R.drawable.icon_gelb, 4, tile);

    	    iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

    	    	@Override
    			public void onClick(int menuId) {
    	    		// The chosen id becomes the style index. For example, the third entry gives
    	    		// style 2, stylename Globals.colors[2] and, in updateTexte, colour
    	    		// Globals.rgbcolor[2].
    	    		textfield.style = menuId;
    	    		textfield.stylename = Globals.colors[menuId].toString();
    	    		updateTexte();
    			}
    	    });
            dialog = iconContextMenu.createMenu(getString(R.string.menu_select_style));
            break;
        }
        return dialog;
    }
    
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// textfield is the same object as aktcontent.actTextfield. Every edit on this screen
    	// therefore changes the content directly, with no separate save step.
    	aktcontent = Globals.T.getAktContent();
    	textfield = aktcontent.actTextfield;
    	  
    	setListAdapter(mAdapter);
        mAdapter = new CustomAdapter(this,CustomAdapter.MODE_MOVE_NONE);
    	getListView().setBackgroundColor(Color.WHITE);
    	getListView().setCacheColorHint(Color.WHITE);
    	getListView().setClickable(true);
    	
    	mAdapter.addButton2();
    	mAdapter.addText2(textfield.text, getString(R.string.button_chnage_text), 0, null);
    	mAdapter.addText2(textfield.stylename, getString(R.string.button_change_style), 0, null);
    	// The delay row starts with a fixed text. The updateTexte call at the end of onCreate
    	// replaces it with the real delay.
    	mAdapter.addText2("0 Sekunden", getString(R.string.dialog_title_delay), 0, null);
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
		// Preview opens the Editor activity with request code 0.
		Intent intent = new Intent(this.getListView().getContext(), Editor.class);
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
     * Shows a confirmation alert. OK deletes the active text box from the content and finishes
     * this activity, while Cancel only closes the alert.
     */
    protected void frage(Context c){

		 AlertDialog alertDialog = new AlertDialog.Builder(c).create();
		  
		 alertDialog.setTitle(getString(R.string.alert_title_attention));
		 alertDialog.setMessage(getString(R.string.alert_delete_textbox));
		       
		 alertDialog.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
			 	aktcontent.deleteActTextBox();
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
	
    /**
     * Mirrors slider progress into inputdelay and the seconds label. It relies on seconds having
     * been set when the delay dialog was built.
     */
    SeekBar.OnSeekBarChangeListener SeekBarListener =  new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
    	    seconds.setText(String.valueOf(inputdelay)+" Sekunden");
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			inputdelay = progress;
    	    seconds.setText(String.valueOf(inputdelay)+" Sekunden");
		}
	};
	
    private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showDialog(DIALOG_TEXT_ENTRY);
			
			return true;
		}
    };
    
	/**
	 * Rows 1 to 3 open the text, style and delay dialogs. Any other position does nothing here.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		switch (position) {
			case 1:
				showDialog(DIALOG_TEXT_ENTRY);
				break;
			case 2:
				showDialog(DIALOG_STYLE);
				break;
			case 3:
				showDialog(DIALOG_DELAY);
				break;
		}


	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	       // Back is handled on key release: the screen closes and the event is consumed. All
	       // other keys go to the superclass.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   finish();
	    	   return true;
	       } else {
	           return super.onKeyUp(keyCode, event);
	       }
	}
}
