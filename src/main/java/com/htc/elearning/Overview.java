/*
 * Shows one training as an editable list and drives saving, deleting and previewing it.
 * updateAdapter builds the rows in this order: a header button, the name, the category, one
 * preview per frame of Globals.T, then save and delete buttons. That order is why list positions 1
 * and 2 open the name and category dialogs, and positions from 3 map to frame indexes. Actions
 * read and write the shared Globals.T and are skipped while Globals.requestActive is set. Server
 * results come back in processAsyncResult and are handed to the Handler fields; a save chains into
 * a fetch of the stored training by its returned path.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class Overview extends CustomListActivity {

  /**
   * Kept so anonymous listeners and handlers can pass the activity to HTTPRequest and Intents.
   */
  private CustomListActivity activity;

  private EditText inputname;
  private static final int DIALOG_TEXT_ENTRY = 1;
  private static final int DIALOG_DEVICE = 2;
  /**
   * Server path of the just-saved training; processAsyncResult sets it and trainingok reads it to
   * fetch the training again.
   */
  private String newtrainingpath;

  /**
   * Last step of a save, and the fallback after any exception in processAsyncResult: it only stops
   * the progress indicator.
   */
  Handler trainingById =  new Handler() {
    public void handleMessage(Message msg){ 
      Globals.stopProgress();
    }
  };

  /**
   * Second step of a save: requests the training stored at newtrainingpath, whose result comes
   * back tagged GET_TRAININGBYID.
   */
  Handler trainingok =  new Handler() {
    public void handleMessage(Message msg){ 	
      new HTTPRequest(activity, HTTPRequest.GET_TRAININGBYID, newtrainingpath).execute((Void) null);
    }
  };

  Handler delTraining =  new Handler() {
    public void handleMessage(Message msg){ 

      // Runs after the server confirms the delete: the training is dropped from Globals and
      // locally, then the list is rebuilt. clear comes first so rows are not appended twice.
      try {
        Globals.stopProgress();
        Globals.deleteTraining(Globals.T.id);
        Globals.T.delete();
        mAdapter.clear();
        updateAdapter();
      } catch (Exception e) {
        e.printStackTrace(); 
      }
    }
  };

  protected void updateTexte() {
    int i = 0;
    // Pre-increment updates rows 1 and 2, the name and category rows from updateAdapter, and
    // leaves row 0 alone.
    mAdapter.setText1(++i, Globals.T.name,null);
    mAdapter.setText1(++i,Globals.getModelName(Globals.T.mid),null);
    // With changed set, the back key shows a warning instead of leaving.
    Globals.T.changed = true;
  }

  protected void updateAdapter() {
    Display display = getWindowManager().getDefaultDisplay();
    float aspect=(float)display.getHeight()/display.getWidth();
    // Preview height is a sixteenth of the screen height, scaled by the aspect ratio. On a 480 by
    // 800 screen, sizex is 50 and sizey is 83.
    int sizex =  display.getHeight()/16;

    int sizey =  (int) (sizex*aspect);
    int i=0;
    // The order of these rows fixes the positions used by updateTexte and onListItemClick.
    mAdapter.addButton3(i);
    mAdapter.addText2(Globals.T.name,getString(R.string.button_training_name),0,null);
    mAdapter.addSpinner2(Globals.getModelName(Globals.T.mid), getString(R.string.category));
    // Preview labels count from 1, while frame indexes count from 0.
    for(i=0;i<Globals.T.frames.size();i++) {
      Content tmp = Globals.T.frames.get(i);
      String framename = tmp.getFrameName();
      Bitmap preview=tmp.getPreview(this,sizex,sizey);
      mAdapter.addPreview(Integer.toString(i+1),framename,preview);
    } 
    mAdapter.addButton1(getString(R.string.button_save_training),1);
    mAdapter.addButton1(getString(R.string.button_delete_training),2);
  }

  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder;
    ArrayList<String> helpcat= new ArrayList<String>();
    Model mod;
    int nr=0;
    switch(id) {
      case DIALOG_TEXT_ENTRY:
        // Custom layout with a text field for the training name
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.textentry, null);
        inputname = (EditText) textEntryView.findViewById(R.id.textentry1);
        // The default name shows as an empty field; a real name is filled in with the cursor at
        // its end.
        if(Globals.T.name.equals(Training.DEFAULT_NAME)) {
          inputname.setText("");   
        } else {
          inputname.setText(Globals.T.name);   
          inputname.setSelection(Globals.T.name.length());
        }

        dialog = new AlertDialog.Builder(Overview.this)
        .setTitle(getString(R.string.dialog_title_update_text))
        .setView(textEntryView)
        .setPositiveButton(getString(R.string.alert_ok), 
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Only OK writes the name back; Cancel leaves Globals.T untouched.
            Globals.T.name =  inputname.getText().toString();
            updateTexte();
          }
        })
        .setNegativeButton(getString(R.string.alert_cancel), 
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .create();   
        break;
      case DIALOG_DEVICE:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_category));

        // nr becomes the index of the current category so it is preselected; with no match it
        // stays 0, the first entry.
        for(int i=0;i<Globals.models.size();i++) {
          mod=Globals.models.get(i);
          if(mod.id==Globals.T.mid) nr=i;
          helpcat.add(mod.name);
        }

        // Names are copied in model order, so the chosen item index maps straight back into
        // Globals.models.
        CharSequence[] cat= new CharSequence[helpcat.size()];
        int x=0;
        for (String s: helpcat) {
          cat[x++]=s;
        }

        builder.setSingleChoiceItems(cat, nr, 
            new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int item) {

            Model m=Globals.models.get(item);
            Globals.T.mid=m.id;
            updateTexte();
            dialog.dismiss();


          }
        }
      );
      // This branch shows its dialog itself, and dialog stays null for this id.
      AlertDialog alert = builder.create();
      alert.show();


      break;


    }        
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;
    mAdapter = new CustomAdapter(this,CustomAdapter.MODE_MOVE_FRAMES);
    getListView().setBackgroundColor(Color.WHITE);
    getListView().setCacheColorHint(Color.WHITE);
    getListView().setClickable(true);
    updateAdapter();
    setListAdapter(mAdapter);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {

    super.onListItemClick(l, v, position, id);
    if(!Globals.requestActive) {
      int framenr;
      switch(position){
        case 0:
          break;
        case 1:      
          showDialog(DIALOG_TEXT_ENTRY);
          break;
        case 2:      
          showDialog(DIALOG_DEVICE);
          break;
        default:
          // Positions 0 to 2 are header rows, so position 3 edits frame 0.
          framenr=position-3;
          Globals.T.editFrame(framenr);
          Intent intent = new Intent(getListView().getContext(), EditFrame.class);
          startActivityForResult(intent,0);   
          break;
      } 
    }
  }


@Override
public void OnBackButtonPressed() {
	super.OnBackButtonPressed();
	if(!Globals.requestActive) {
		// With no changes, the activity finishes and opens Device; with changes,
		// Tools.CustomAlertCancel is shown instead.
		if(!Globals.T.changed) {
	     finish();
	     Intent intent = new Intent(activity, Device.class);
	     startActivityForResult(intent,0);  
		}  else {
			Tools.CustomAlertCancel(getListView().getContext(),this);
		}
	}
}

@Override
public void OnPreviewButtonPressed() {
	super.OnPreviewButtonPressed();
	if(!Globals.requestActive) {
	  if(Globals.T.frames.size()>0) {
	      // A training with a website frame opens in EditorForWebsites; otherwise Editor is used.
	      if(Globals.frameContainsWebsite()) {
	        Intent intent = new Intent(getListView().getContext(), EditorForWebsites.class);
	        startActivityForResult(intent,0);    
	      }
	      else {
	      Intent intent = new Intent(getListView().getContext(), Editor.class);
	      startActivityForResult(intent,0);   
	      }
	    } else {
	      Tools.AlertMsg(getString(R.string.alert_title_attention),getString(R.string.alert_training_empty),getListView().getContext());
	    } 
	}
}

@Override
public void OnPlusButtonPressed() {
	super.OnPlusButtonPressed();
	if(!Globals.requestActive) {
		// Adds the frame to Globals.T before opening EditFrame, and marks the training changed.
		Globals.T.newFrame(true);
		Intent intent = new Intent(getListView().getContext(), EditFrame.class);
		startActivityForResult(intent,0);  
		Globals.T.changed=true;
	}
}


@Override
public void OnButton1Pressed() {
	super.OnButton1Pressed();
	// Without braces, the requestActive check and the upload run only when checkSave passes.
	// changed is cleared once saveAsJson succeeds, before the upload result is known.
	if(Globals.T.checkSave(getListView().getContext()))
      if(!Globals.requestActive) {
        if(Globals.T.saveAsJson()) {
          Globals.T.changed = false;
          Globals.startProgress(getListView().getContext(),getString(R.string.progress_training));
          new HTTPRequest(this, HTTPRequest.UPDATE_TRAINING, "test.json").execute((Void) null);
        }
      }
}


  protected void frage(Context context) {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(getString(R.string.alert_title_attention));
    alertDialog.setMessage(getString(R.string.alert_delete_training));
    alertDialog.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Clearing changed lets the back key finish without the unsaved-changes message.
        Globals.T.changed = false;
        Globals.startProgress(getListView().getContext(),getString(R.string.progress_delete_training));
        new HTTPRequest(activity, HTTPRequest.DEL_TRAINING, "test.xml").execute((Void) null);
      }
    });
    alertDialog.setButton2(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    alertDialog.show();

  }

  @Override
public void OnButton1aPressed() {
	super.OnButton1aPressed();
	 if(!Globals.requestActive) {
	       frage(getListView().getContext());
	       // This request starts right away, alongside the confirmation dialog, whether or not the
	       // user confirms.
	       new HTTPRequest(this, HTTPRequest.GET_TRAININGS, "http://api.example/centraldb/api/trainings/","").execute((Void) null); 
	  }
}


  @Override
  public void onWindowFocusChanged (boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Rebuilds the list each time focus returns, for example after EditFrame or a dialog closes,
    // so edits made there show.
    if(hasFocus) {
      mAdapter.clear();
      updateAdapter();
    }
  }


  void processAsyncResult(int tag,String json) {   
    try {
      // Follow-up work goes to the Handler fields, which run it on the thread that created them,
      // the activity's main thread.
      switch(tag) {  
        case HTTPRequest.POST_TRAINING:
        case HTTPRequest.UPDATE_TRAINING:
          // strip line breaks and the surrounding quotes from the returned path
          newtrainingpath=json.replaceAll("\n","");
          // Example: "\"abc\"\n" becomes "\"abc\"", length 5, and substring(1,4) gives abc.
          // Shorter than two characters throws and is caught below, where the progress stops.
          int len = newtrainingpath.length()-1;
          newtrainingpath=newtrainingpath.substring(1, len);
          trainingok.sendMessage(trainingok.obtainMessage());  
          break;
        case HTTPRequest.DEL_TRAINING:
          delTraining.sendMessage(delTraining.obtainMessage());  
          break;   
        case HTTPRequest.GET_TRAININGBYID:
          // The parsed training is added to Globals and edit mode is set before the progress is
          // stopped.
          JSONObject jObj = new JSONObject(json);
          Globals.addTraining(jObj);
          Globals.editmode=true;
          trainingById.sendMessage(trainingById.obtainMessage());  
          break;   
      }
    } catch (Exception e) {
      e.printStackTrace();
      trainingById.sendMessage(trainingById.obtainMessage());
    } 
  } 

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back is consumed either way; with unsaved changes, only a message appears and the activity
    // stays open.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if(!Globals.T.changed) {
        finish();
      } else {
        Tools.AlertMsg(getString(R.string.alert_title_attention),getString(R.string.alert_training_changed),getListView().getContext());
      }
      return(true);
    }
    return super.onKeyUp(keyCode, event);
  }

}
