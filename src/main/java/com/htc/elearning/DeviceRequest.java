/*
 * Drives the app's server update chain. Each Server_ method builds an endpoint address, picking
 * the test or live host from Globals.testmode, and starts an HTTPRequest tagged with a request
 * code. Each Handler uses the arrival of a message to start the next request or to finish the
 * update. startUpdate opens the chain by acquiring the wake lock wl, showing progress and
 * requesting categories. The methods share inherited state (path, actsymbol, resourcen, activity,
 * newtrainingpath), so a handler that reads actsymbol depends on it having been set before its
 * message arrives. updateEnded is the common exit that releases the lock and hides progress.
 */
package com.htc.elearning;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRequest extends DeviceActivity {
	
	
	/**
	 * Requests the full resource list with no date filter; the inherited path field is written
	 * before HTTPRequest is created so the request receives the address for the current mode.
	 */
	void Server_LoadRes(){
		Globals.updateprogressText("Lade Ressourcen...");
		
		/**
		 * Lade alle Ressourcen
		 */
		if(Globals.testmode) path = "http://test.elearning-backend.example/centraldb/api/training_files/";
		else path = "http://www.elearning-backend.example/centraldb/api/training_files/";
		new HTTPRequest(this,HTTPRequest.GET_RESOURCEN,path,"").execute((Void) null);
		
	}
	
	/**
	 * Ressourcen nach Update-Datum holen
	 */
	void Server_LoadResByDate(){
		SharedPreferences  data = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		// The value stored by updateTime is date, an encoded space and time, so it can be appended
		// to the query string as it is; when nothing is stored the default empty string selects
		// the request without a date value.
		String update = data.getString("last-update", "");
		if(update.length()>0){
			/**
			 * Lade nur die Ressourcen, die nach dem letzten Update geaendert oder neu hinzugefuegt wurden
			 */
			if(Globals.testmode) path = "http://test.elearning-backend.example/centraldb/api/training_files?last-update="+update;
			else path = "http://www.elearning-backend.example/centraldb/api/training_files?last-update="+update;
		}else{
			/**
			 * Lade alle Ressourcen
			 */
			if(Globals.testmode) path = "http://test.elearning-backend.example/centraldb/api/training_files/";
			else path = "http://www.elearning-backend.example/centraldb/api/training_files?last-update=";
		}
		new HTTPRequest(this,HTTPRequest.GET_RESOURCENBYDATE,path,"").execute((Void) null);
	}
	
	/**
	 * The id argument is passed as the request address, together with the display name, in a
	 * GET_RESOURCEBYID request.
	 */
	void Server_LoadResourceById(String id,String name){
		new HTTPRequest(this,HTTPRequest.GET_RESOURCEBYID,id,name).execute((Void) null);
	}
	
	/**
	 * state and symbolID are handed to the request unchanged; updateLoadPng passes -1 for the last
	 * symbol and 1 for any other.
	 */
	void Server_LoadPng(String dest,int state,int symbolID){
		new HTTPRequest(this,HTTPRequest.LOADPNG,dest,state,symbolID).execute((Void) null);
	}
	
	/**
	 * Greift auf den Symbolserver zu und laesst sich die Pfade der einzelnen Symbolbildchen geben
	 * @param dest : Symbol Pfad
	 * @param state : Merker fuer Handler
	 */
	void Server_GetSymbolByID(String dest,int state){
		// Passes 0 in the symbolID slot of the same constructor that Server_LoadPng uses, since
		// only the path is being looked up.
		new HTTPRequest(this,HTTPRequest.GET_SYMBOLBYID,dest,state,0).execute((Void) null);
	}
	
	/**
	 * Greift auf den Symbolserver zu und laesst sich die Pfade der einzelnen Symbole geben
	 */
	void Server_GetSymbols(){
		Globals.updateprogressText("Lade Symbole...");
		if(Globals.testmode) new HTTPRequest(this,HTTPRequest.GET_SYMBOLS,"http://test.elearning-backend.example/centraldb/api/training_symbols","").execute((Void) null);
		else new HTTPRequest(this,HTTPRequest.GET_SYMBOLS,"http://www.elearning-backend.example/centraldb/api/training_symbols","").execute((Void) null);
	}
	
	/**
	 * Greift auf den Server zu, um alle Kategorien zu bekommen
	 */
	void Server_GetCategories(){
		if(Globals.testmode) new HTTPRequest(this,HTTPRequest.GET_CATEGORIES,"http://test.elearning-backend.example/centraldb/api/training_categories","").execute((Void) null);
		else new HTTPRequest(this,HTTPRequest.GET_CATEGORIES,"http://www.elearning-backend.example/centraldb/api/training_categories","").execute((Void) null);
	}
	
	void Server_getSales(){
		// Unlike the other endpoints, this address does not switch on Globals.testmode, so the
		// live host is used in both modes.
		new HTTPRequest(this,HTTPRequest.GET_SALES,"http://www.elearning-backend.example/centraldb_incentive/cdb_incentives/getSalesPoints","").execute((Void) null);
	}

	void Server_GetTrainings(){
		Globals.updateprogressText("Lade eLearnings...");
		if(Globals.testmode) new HTTPRequest(this,HTTPRequest.GET_TRAININGS,"http://test.elearning-backend.example/centraldb/api/trainings/","").execute((Void) null);
		else new HTTPRequest(this,HTTPRequest.GET_TRAININGS,"http://www.elearning-backend.example/centraldb/api/trainings/","").execute((Void) null);
	}
	
	void Server_SyncResults(){
		SharedPreferences  data = PreferenceManager.getDefaultSharedPreferences(this);
		

		JSONArray json_query = new JSONArray();
		// Builds one path string per training; for example, a training with id 7 gives
		// "/trainings/7/success". The JSON array text is then passed where the other requests pass
		// an address.
		for (Training training : Globals.trainings) json_query.put("/trainings/"+training.id+"/success");
		
		
		new HTTPRequest(this,HTTPRequest.TRAINING_BUNDLE_SOLVED,json_query.toString(),"").execute((Void) null);
		
		processAsyncResult(15,"end");

	}
	
	

	/**
	 * Entry point of the update chain. The wake lock acquired here is released only in
	 * updateEnded, so every route through the chain has to reach that method.
	 */
	void startUpdate(){
		wl.acquire();
		Globals.startProgress(this,"Lade Kategorien...");
		Server_GetCategories();
	}
	
	/**
	 * Each of these small handlers ignores the message content and only uses its arrival to start
	 * the next server request.
	 */
	Handler updateTrainings = new Handler () { 
		public void handleMessage(Message msg) {
			Server_GetSymbols();
		}
	};
	
	Handler updateCategories = new Handler () { 
		public void handleMessage(Message msg) {
			Server_GetTrainings();
		}
	};
	
	
	
	/**
	 * Handler um automatisch die Grafiken herunterzuladen.
	 */
	Handler updateSymbols = new Handler () { 
		public void handleMessage(Message msg) {
			Symbol s;
			// Restarts the symbol walk at index 0, so Globals.symbols must hold at least one
			// entry. With exactly one symbol, state -2 marks it as both first and last; with
			// several, state 0 marks the first.
			actsymbol = 0;
			
			s = Globals.symbols.get(actsymbol);
			if(actsymbol+1==Globals.symbols.size()) 
				Server_GetSymbolByID(s.serverpath,-2);
			else
				Server_GetSymbolByID(s.serverpath,0);
		}
	};
	
	Handler updateSymbolsByID = new Handler () { 
		public void handleMessage(Message msg) {
			Symbol s;
			
			// Reads actsymbol as it stands, so it must be advanced before this message is sent.
			// State -1 marks the last symbol and 1 any other; for example, with 5 symbols, index 4
			// gets -1.
			s = Globals.symbols.get(actsymbol);
			if(actsymbol+1==Globals.symbols.size()) Server_GetSymbolByID(s.serverpath,-1);
			else Server_GetSymbolByID(s.serverpath,1);
		}
	};
	
	Handler updateLoadPng = new Handler () { 
		public void handleMessage(Message msg) {
			Symbol s;
			
			// Uses the same last-entry test as above, but loads the image at s.url and passes
			// s.symbolID along with the state.
			s = Globals.symbols.get(actsymbol);
			if(actsymbol+1==Globals.symbols.size()) Server_LoadPng(s.url,-1,s.symbolID);
			else Server_LoadPng(s.url,1,s.symbolID);
		}
	};
	
	Handler updateLoadRes = new Handler () {				// kein publicer Handler!!
		public void handleMessage(Message msg) {
			Server_LoadRes();
		}
	};

	
	
	
	
	Handler updateTime = new Handler () { 
		public void handleMessage(Message msg) {
			// updateEnded runs first; the current date and time are then saved as the new
			// last-update value.
			updateEnded();
			
			SharedPreferences  data = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor edit = data.edit();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
			Date d = new Date();
			String currentDate = sdf.format(d);		// Datum
			String currentTime = sdf2.format(d);	// Zeit
			// %20 is an already URL-encoded space, so Server_LoadResByDate can append the stored
			// value to its query string without encoding it. The value is the date, %20, then a
			// 24-hour time.
			String datestr = currentDate+"%20"+currentTime;
			edit.putString("last-update", datestr);
			// commit writes synchronously, so the new timestamp is stored before the handler
			// returns.
			edit.commit();
		}
	};
	
	
	Handler updateResourcenByDate = new Handler () { 
		public void handleMessage(Message msg) {
			String url = "",name = "";
			try {
				// actsymbol is reused here as the index into resourcen. If the entry or its url or
				// name key is missing, the exception is only printed and the request below still
				// runs with empty strings.
				JSONObject jobj = resourcen.getJSONObject(actsymbol);
				url = jobj.getString("url");
				name = jobj.getString("name");
				
				// Progress is one-based: with actsymbol 2 and 10 resources it shows 3 / 10
				// followed by the name.
				String texte = "Lade Ressource: "+(actsymbol+1)+" / "+resourcen.length()+" "+name;
				Globals.updateprogressText(texte);

			} catch (Exception e) {
				e.printStackTrace();
			}
			Server_LoadResourceById(url,name);
		}
	};
	
	Handler updateResourcen = new Handler () {
		public void handleMessage(Message msg) {
			Globals.updateprogressText("Aktualisiere Ressourcen...");
			Server_LoadResByDate();
		}
	};
	
	Handler updateResults = new Handler () {
		public void handleMessage(Message msg) {
			Globals.updateprogressText("Aktualisiere Erfolge...");
			Server_SyncResults();
		}
	};
	

	Handler updateEnd = new Handler () {
		public void handleMessage(Message msg) {
			updateEnded();
		}
	};
	
	
	Handler trainingById = new Handler () {
		public void handleMessage(Message msg) {
			
		
		}
		
	};
	
	Handler trainingok = new Handler () {
		public void handleMessage(Message msg) {
			/**
			 * Handler wird ausgeloest, klappt ein Training-anfordern etc.
			 */
			new HTTPRequest(activity,HTTPRequest.GET_TRAININGBYID,newtrainingpath).execute((Void) null);	

		}
	};  
	
	void updateEnded(){
		// The isHeld check keeps the lock from being released when it is not held; this method is
		// reached from both updateEnd and updateTime.
		if (wl.isHeld()) wl.release();
		
		SharedPreferences  data = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = data.edit();
		// The installed flag is set to yes each time this runs; progress is closed before
		// updateModelsandThemes is called.
		edit.putString("installed", "yes");
		edit.commit();
		Globals.stopProgress();
		updateModelsandThemes();
	}
	
}
