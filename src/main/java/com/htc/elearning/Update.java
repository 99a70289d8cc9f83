/*
 * Downloads the logged-in user's data as a chain of steps: categories, trainings, symbol images,
 * resources and changed resources, then syncs which trainings the backend reports as solved. Each
 * step starts an HTTPRequest, and its result comes back through processAsyncResult. That method
 * parses and stores the result, then messages one of the Handler fields, whose handleMessage
 * starts the next request. The shared index actsymbol walks the symbol and resource lists one
 * request at a time, and resourcen and wl carry the resource list and a screen wake lock across
 * steps. startUpdate begins the chain, and updateEnded records the update time and moves on to
 * Device.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update extends CustomActivity{
		
	/**
	 * Each Handler here is built with the no-argument constructor while the activity is created,
	 * so it is bound to that thread's Looper and every handleMessage runs there. This one runs
	 * after trainings are stored and starts the symbol list download.
	 */
	Handler updateTrainings = new Handler()
	{
          
      @Override
      public void handleMessage(Message msg)
      {
    	  Server_GetSymbols();
      }
      
  };
      
  //Handler called after the categories have been loaded
  Handler updateCategories = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	  Server_GetTrainings();
  }
  
};
 
  //Handler to update the symbols
  Handler updateSymbols = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	    // Starts the symbol detail loop from index 0. get(0) throws on an empty symbol list. The
	    // state flag is -2 when the first symbol is also the last, and 0 otherwise.
	    actsymbol = 0;
		Symbol symbol = Globals.symbols.get(actsymbol);
		if(actsymbol+1 == Globals.symbols.size()) {
			Server_GetSymbolByID(symbol.serverpath,-2);
		} else {
			Server_GetSymbolByID(symbol.serverpath,0);
		}
  }
  
};
  
  //Handler to update the symbols
  Handler updateSymbolsByID = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	    
		// Continues the detail loop at the current actsymbol without resetting it. The flag is -1
		// for the last symbol and 1 otherwise: with 3 symbols, index 2 sends -1.
		Symbol symbol = Globals.symbols.get(actsymbol);
		if(actsymbol+1 == Globals.symbols.size()) {
			Server_GetSymbolByID(symbol.serverpath,-1);
		} else {
			Server_GetSymbolByID(symbol.serverpath,1);
		}
  }
  
};
  
//Handler to load the symbol images
Handler updateLoadPng = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	    
		// Requests the image for the symbol at actsymbol, using the url field, and passes its
		// symbolID. As above, the flag is -1 on the last symbol and 1 otherwise.
		Symbol symbol = Globals.symbols.get(actsymbol);
		if(actsymbol+1 == Globals.symbols.size()) {
			Server_LoadPng(symbol.url,-1,symbol.symbolID);
		} else {
			Server_LoadPng(symbol.url,1,symbol.symbolID);
		}
  }
  
};
  
//Handler to load the resources
  Handler updateLoadRes = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
		Server_LoadRes();
  }
  
};

//Handler to update Timestamp
Handler updateTime = new Handler()
{
	  
@Override
public void handleMessage(Message msg)
{
	updateEnded();
}
  
};

//Handler to update resources
Handler updateResourcenByDate = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	  // The empty defaults mean that an entry whose url or name can't be read is still requested
	  // with empty strings, not skipped.
	  String url = "";
	  String name = "";
	  try {
	   JSONObject jobj = resourcen.getJSONObject(actsymbol);
	   url = jobj.getString("url");
	   name = jobj.getString("name");

	   // The progress position is 1-based: actsymbol 0 with 3 resources shows 1 / 3.
	   String txt = "Lade Ressource: "+(actsymbol+1)+" / "+resourcen.length();
	   Globals.updateProgressNotification(actsymbol+1, resourcen.length());
	   Globals.updateprogressText(txt);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  Server_LoadResourceById(url,name);
  }
  
};
Handler updateResourcen = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	  // Runs after the full resource list is stored, and fetches only the resources changed since
	  // the stored date.
	  Globals.updateprogressText("Aktualisiere Ressourcen...");
	  Server_LoadResByDate();
  }
  
};

//Handler to end update
Handler updateEnd = new Handler()
{
	  
  @Override
  public void handleMessage(Message msg)
  {
	  updateEnded();
  }
  
};
  

//Handler to Sync Results
Handler updateResults = new Handler()
{
	  
@Override
public void handleMessage(Message msg)
{
	   // Last download step: the solved-state sync, which leads to updateEnd.
	   Globals.updateprogressText("Aktualisiere Erfolge...");
	   Server_SyncResults();
}
  
};
  
	
	/**
	 * Screen-dim wake lock created in onCreate and acquired by startUpdate. It is released by
	 * updateEnded, by a failed trainings parse and by the back key, each time only if it is still
	 * held.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Set to this in onCreate so anonymous listeners can reach the activity.
	 */
	CustomActivity activity;
	/**
	 * One cursor shared by the symbol detail loop, the image loop and the resource loop. Each loop
	 * resets it to 0 before starting, and each matching result case advances it by one.
	 */
	int actsymbol = 0;
	/**
	 * First the full list from GET_RESOURCEN, then replaced by the date-filtered list from
	 * GET_RESOURCENBYDATE, which updateResourcenByDate walks.
	 */
	JSONArray resourcen;
	String path;
	
	void Server_LoadRes() {
		   Globals.updateprogressText("Lade Ressourcen...");
		   if(Globals.testmode) {
		      path = "http://test.backend.example/centraldb/api/training_files/";
		   } else {
		      path = "http://www.backend.example/centraldb/api/training_files/";
		   }
		   new HTTPRequest(this,HTTPRequest.GET_RESOURCEN,path,"").execute((Void) null);
	}
	
	/**
	 * updateEnded stores last-update with spaces already written as %20, so the value can be
	 * appended straight to the query string.
	 */
	void Server_LoadResByDate() {
		   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	   	   String date = settings.getString("last-update","");
	   	   if(date.length() > 0) {
	   		if(Globals.testmode) {
			      path = "http://test.backend.example/centraldb/api/training_files?last-update="+date;
			   } else {
			      path = "http://www.backend.example/centraldb/api/training_files?last-update="+date;
			   }
	   	   } else {
	   		   // With no stored date, the request carries no date value.
	   		   if(Globals.testmode) {
				      path = "http://test.backend.example/centraldb/api/training_files/";
				   } else {
				      path = "http://www.backend.example/centraldb/api/training_files?last-update=";
				   }
	   	   }
		   new HTTPRequest(this,HTTPRequest.GET_RESOURCENBYDATE,path,"").execute((Void) null);
	}
	
	/**
	 * state and aktsymbol are handed to HTTPRequest unchanged.
	 */
	void Server_LoadPng(String dest,int state,int aktsymbol) {
		new HTTPRequest(this,HTTPRequest.LOADPNG,dest,state,aktsymbol).execute((Void) null);
	}
	
	void Server_GetSymbolByID(String dest, int state) {
		new HTTPRequest(this,HTTPRequest.GET_SYMBOLBYID,dest,state,0).execute((Void) null);
	}
	
	void Server_GetSymbols() {
	 Globals.updateprogressText("Lade Symbole...");
	 if(Globals.testmode) {
		   new HTTPRequest(this,HTTPRequest.GET_SYMBOLS,"http://test.backend.example/centraldb/api/training_symbols","").execute((Void) null);
	 } else {
		   new HTTPRequest(this,HTTPRequest.GET_SYMBOLS,"http://www.backend.example/centraldb/api/training_symbols","").execute((Void) null);
	 }
	}
	
	void Server_GetCategories() {
	 if(Globals.testmode) {
		   new HTTPRequest(this,HTTPRequest.GET_CATEGORIES,"http://test.backend.example/centraldb/api/training_categories","").execute((Void) null);
	 } else {
		   new HTTPRequest(this,HTTPRequest.GET_CATEGORIES,"http://www.backend.example/centraldb/api/training_categories","").execute((Void) null);
	 }
	}
	
	void Server_GetTrainings() {
	  Globals.updateprogressText("Lade eLearnings...");
	  if(Globals.testmode) {
	    new HTTPRequest(this,HTTPRequest.GET_TRAININGS,"http://test.backend.example/centraldb/api/trainings/","").execute((Void) null);
	  } else {
	    new HTTPRequest(this,HTTPRequest.GET_TRAININGS,"http://www.backend.example/centraldb/api/trainings/","").execute((Void) null);
	  }
	}
	
	void Server_LoadResourceById(String url,String name) {
		new HTTPRequest(this,HTTPRequest.GET_RESOURCEBYID,url,name).execute((Void) null);
	}
	
	/**
	 * Builds one path per training, in Globals.trainings order. Trainings with ids 7 and 9 give
	 * ["/trainings/7/success","/trainings/9/success"]. The TRAINING_BUNDLE_SOLVED case pairs
	 * response entries with trainings by that same index.
	 */
	void Server_SyncResults() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
  
		JSONArray json_query = new JSONArray();
		for(Training training:Globals.trainings) {
			json_query.put("/trainings/"+training.id+"/success");
		}
	   
		// The JSON array text goes in the position the other requests use for a URL.
		new HTTPRequest(this,HTTPRequest.TRAINING_BUNDLE_SOLVED,json_query.toString(),"").execute((Void) null);
	}
	
	/**
	 * Entry point of the chain. It clears notification 88, keeps the screen on, opens the progress
	 * dialog and requests categories; the rest follows through processAsyncResult.
	 */
	void startUpdate() {
	  NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	  mNotificationManager.cancel(88);
      wl.acquire();
      Globals.startProgress(this, "Lade Kategorien...");
      Server_GetCategories();
	}	
	
	void updateEnded() {
	  // Releasing a wake lock that is not held throws, hence the isHeld check.
	  if(wl.isHeld()) {
	    wl.release();
	  }
	  
	  NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.cancel(88);
	  
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("installed", "yes");
      // The spaces in the formatted timestamp become %20, so Server_LoadResByDate can append the
      // value to a query and UpdateProvider can turn it back.
      String latestUpdate = Globals.formatter.format(new Date()).replace(" ", "%20");
      editor.putString("last-update",latestUpdate);
	  
      editor.commit();
	  
      Globals.stopProgress();
	  
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.cancel(89);
      
      Intent intent = new Intent(this.activity, Device.class);
      startActivityForResult(intent,0);
      // finish removes this screen from the back stack once Device is opened.
      finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		
		// If the login check fails, Login is started, but the rest of setup still runs.
		if(!Globals.checkLogin(this, false)) {
    	   Intent loginIntent = new Intent(this, Login.class);
    	   startActivity(loginIntent);
       }
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "1");
		
		setContentView(R.layout.update);
        setTitle(R.string.text_device_title);
        final TextView userid = (TextView)findViewById(R.id.userid);
        userid.setTextColor(Color.GREEN);
        userid.setText(Globals.username);
        
        Button update = (Button)findViewById(R.id.update);
        update.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   // Taps are ignored while a request is active, so a second chain can't start over a
        	   // running one.
        	   if(!Globals.requestActive) {
        		   StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
         	   	   long bytesAvailable = 0L;
         	   	   // Both factors are cast to long before multiplying so large partitions don't
         	   	   // overflow int. For example, 20,000 free blocks of 1,024 bytes is 20,480,000
         	   	   // bytes, or 19 MB after the division. That is below 30, so the update then
         	   	   // needs a writable SD card.
         	   	   bytesAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize();
         	   	   long megAvailable = bytesAvailable / 1048576L;
         	   	   //if internal memory is low, the SD card has to be writable
         	   	   if(megAvailable < 30L) {
         	   		   if(Globals.sdCardWritable()) {
               	   			startUpdate();
               	   	   } else {
               	   		   AlertDialog aD = new AlertDialog.Builder(Update.this).create();
               	        	if(!Globals.sdCard()) {
               	        		aD.setTitle(getString(R.string.alert_title_attention));
               		        	aD.setMessage(getString(R.string.alert_no_sdcard));
               	        	} else {
               	        		aD.setTitle(getString(R.string.alert_title_attention));
               		        	aD.setMessage(getString(R.string.alert_no_sdcard));
               	        	}
               	        	aD.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                  	           public void onClick(DialogInterface dialog, int which) {
                  	           }
                  	        });
                  	        aD.show();
               	   	   }
         	   	   } else {
         	   		   startUpdate();
         	   	   }
        	   }
           }
        });
        
        Button logout = (Button)findViewById(R.id.buttonLogout);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only while no request runs: clears the stored and in-memory username, then opens
            	// Login.
            	if(!Globals.requestActive) {
            		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            		SharedPreferences.Editor editor = settings.edit();
            		editor.putString("username", "");
            		editor.commit();
            		Globals.username = null;
            		
            		Intent loginIntent = new Intent(activity, Login.class);
         		    startActivity(loginIntent);
            	}
            }
        } );
        
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(88);
                
  }
	
	/**
	 * Only the LOADPNG tag is handled, and only the bitmap's height is read. A null bitmap throws
	 * there, and the exception is caught and printed.
	 */
	void processAsyncResultPng(int tag,Bitmap png) {
		switch(tag) {
		  case(HTTPRequest.LOADPNG):
		 	try {
		 		int height = png.getHeight();
			} catch(Exception e) {
				e.printStackTrace();
			}
		  break;
		}
	}
	
	/**
	 * Dispatches on the request tag. Each case stores its result and messages the handler for the
	 * next step. If parsing fails, TRAINING_BUNDLE_SOLVED still finishes and GET_TRAININGS shows
	 * an alert. The other cases send no message, so the chain stops with the progress dialog and
	 * wake lock left as they are.
	 */
	void processAsyncResult(int tag,String json) {
	
		switch(tag) {
		  case(HTTPRequest.GET_RESOURCEN):
			  try {
				  resourcen = new JSONArray(json);
			  
				  Globals.saveRessourcen(json);
				  
				  // Resets the shared cursor before the resource loop reuses it.
				  actsymbol = 0;
				  updateResourcen.sendMessage(updateResourcen.obtainMessage());
			  } catch (JSONException e) {
				  e.printStackTrace();
			  } catch(Exception e) {
			  	e.printStackTrace();
			  }
		  break;
		  case(HTTPRequest.GET_RESOURCEBYID):
			  try {
				  // Advances to the next resource. With 3 resources, the third result makes
				  // actsymbol 3, which is not below 3, so the chain moves on to the results sync.
				  actsymbol++;
				  if(actsymbol < resourcen.length() ) {
					  updateResourcenByDate.sendMessage(updateResourcenByDate.obtainMessage()); 
				  } else {
					  updateResults.sendMessage(updateResults.obtainMessage()); 
				  }
			  } catch(Exception e) {
			  	e.printStackTrace();
			  }
		  break;
		  case(HTTPRequest.GET_RESOURCENBYDATE):
			  try {
				  resourcen = new JSONArray(json);
				  
				  // An empty change list skips straight to the results sync.
				  if(resourcen.length() > 0) {
					  actsymbol = 0;
					  updateResourcenByDate.sendMessage(updateResourcenByDate.obtainMessage()); 
				  } else {
					  updateResults.sendMessage(updateResults.obtainMessage());
				  }
			  } catch(Exception e) {
				e.printStackTrace();
			  }
		  break;
		  
		  case(HTTPRequest.TRAINING_BUNDLE_SOLVED):
		 	try {
		 		try {
					// Store the results from the backend
					JSONArray json_training_results = new JSONArray(json);
					for(int i=0;i<json_training_results.length();i++) {
						// set the local prefs to TRUE if a result is in trainingsresults
						String result = json_training_results.getString(i);
						
						// The i-th response entry is paired with the i-th training. An index
						// beyond Globals.trainings throws past the inner JSON catch, and updateEnd
						// is then not sent.
						String key = "trainingSolved"+Globals.userid+"-"+Globals.trainings.get(i).id;
						boolean remoteSolved = false;
						// Entries longer than five characters count as solved. Every entry is
						// written, so a stored true can be reset to false.
						if(result.length()>5) {
							remoteSolved = true;
						}
						SharedPreferences.Editor sharedPreferencesEditor = Globals.getSharedPreferences().edit();
						sharedPreferencesEditor.putBoolean(key,remoteSolved);
						// completing the save process
						sharedPreferencesEditor.commit();
					}
				} catch (JSONException e) {
						e.printStackTrace();
				}
				// Sent even after a JSONException, so a failed sync still ends the update.
				updateEnd.sendMessage(updateEnd.obtainMessage());	
		 	} catch(Exception e) {
			  e.printStackTrace();
		 	}
		  break;
		  
		  case(HTTPRequest.GET_TRAININGS):
			  try {
				  try {
					  JSONArray jArray = new JSONArray(json);
					  
					  Globals.saveTrainings(json);
					  Globals.loadTraining(jArray,null);
					  updateTrainings.sendMessage(updateTrainings.obtainMessage());
					  
				  } catch (JSONException e) {
					  e.printStackTrace();
					  // The wake-lock release, dialog dismissal and alert are posted with
					  // runOnUiThread to run on the UI thread.
					  runOnUiThread(new Runnable() {
						  public void run() {
							  if(wl.isHeld()) {
								  wl.release();
							  }
							  Globals.stopProgress();
							  Tools.AlertOK(getString(R.string.alert_network_failure), Update.this);
						  }
					  });
				  }
			  } catch(Exception e) {
			  	  e.printStackTrace();
			  }
		  break;
		  case(HTTPRequest.GET_CATEGORIES):
			  try {
				  try{
					  JSONArray jArray = new JSONArray(json);
					  
					  Globals.saveCategories(json);
					  Globals.loadModel(jArray,null);
					  updateCategories.sendMessage(updateCategories.obtainMessage());
					  
				  }catch(JSONException e)  {
					  e.printStackTrace();

				  }
			  } catch(Exception e) {
			  	  e.printStackTrace();
			  }
		  break;
		  case(HTTPRequest.GET_SYMBOLS):
			try{
				try {
					JSONArray jArray = new JSONArray(json);
					
					Globals.saveSymbols(json);
					Globals.loadSymbols(jArray);
					actsymbol = 0;
					// An empty symbol list skips the image loop and goes straight to resources.
					if(actsymbol < Globals.symbols.size()) {
					  updateLoadPng.sendMessage(updateLoadPng.obtainMessage());
					} else {
					  updateLoadRes.sendMessage(updateLoadRes.obtainMessage());
					}
				} catch (JSONException e) { 	
					e.printStackTrace();
				}
			} catch(Exception e) {
		  	  e.printStackTrace();
		  	}
			
		  break;
		  case(HTTPRequest.GET_SYMBOLBYID):
			try{
				try {
					JSONObject jObj = new JSONObject(json);
					// Stores the fetched url on the symbol at actsymbol. After the last symbol the
					// cursor is reset to 0 so the image loop starts from the first symbol.
					Symbol symbol = Globals.symbols.get(actsymbol);
					symbol.url = jObj.getString("url");
					actsymbol++;
					if(actsymbol < Globals.symbols.size()) {
					    updateSymbolsByID.sendMessage(updateSymbolsByID.obtainMessage());
					} else {
						actsymbol = 0;
						updateLoadPng.sendMessage(updateLoadPng.obtainMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch(Exception e) {
		  	  e.printStackTrace();
		  	}
		  break;
		  case(HTTPRequest.LOADPNG):
			try{
				Symbol symbol = Globals.symbols.get(actsymbol);
				// For this tag the string result is stored as the symbol's local path, not parsed
				// as JSON.
				symbol.path = json;
				actsymbol++;
				
				if(actsymbol < Globals.symbols.size()) {
				  updateLoadPng.sendMessage(updateLoadPng.obtainMessage());
				} else {
				  updateLoadRes.sendMessage(updateLoadRes.obtainMessage());
				} 
			} catch(Exception e) {
				e.printStackTrace();
			}
		  break;
		  
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	  boolean retval = false;
	  
	  switch ( keyCode ) {
	     case KeyEvent.KEYCODE_BACK:
	    	// The back key only releases the wake lock and returns true, so it is not passed to
	    	// super; every other key goes to super.
	    	if(wl.isHeld()) {
		   	   wl.release();
		    }
	    	retval = true;
	     break;
	     default:
	          retval = super.onKeyUp(keyCode, event);
	     break;
	  }
	  return retval;
	}
	
	public void onResume() {
		super.onResume();
		
		// The login is checked again on every resume, and the update notification is cleared.
		if(!Globals.checkLogin(this, false)) {
    	   Intent loginIntent = new Intent(this, Login.class);
    	   startActivity(loginIntent);
       }
		
		// Remove notification
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(88);
	}
	
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// While a request is still active, shows the shared progress dialog again when the
			// window regains focus.
			if(Globals.progress != null && Globals.requestActive) {
			    Globals.progress.show(); 
			}
		}
	}
}
