/*
 * Holds the app's shared state in static fields and helpers: login data, sync settings, the
 * in-memory lists of models, trainings, symbols and resources, and a lazily built
 * SharedPreferences. The lists are filled from JSON arrays, either handed in by callers or read by
 * loadData from cached files under the .HTC folder of getDir(), and the save methods write those
 * files back. Most helpers reach Android services through ctx, so ctx must be set before they run;
 * checkLogin sets it from the activity when it is still null. The class also drives a progress
 * dialog and two notifications, asks the server for updates over HTTP with Basic authentication,
 * and registers the sync account with a periodic sync.
 */
package com.htc.elearning;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

// liefert Einstellungen aus den Prefereces, sowie globale Variablen
public class Globals {	
	public static final int UPDATE_TIMER_MS = 1000;
	public static final int CLICKRECT_STANDARD_WIDTH = 150;
	public static final int CLICKRECT_STANDARD_HEIGHT = 150;
	// globale variablen
	public static volatile Context ctx = null;
	/**
	 * Together with password, sent as the Basic authentication header in checkUpdate; an empty or
	 * null username makes checkLogin return false and showUpdateNotification do nothing.
	 */
	public static String username;
	public static String password; // nicht den md5-hashed, sondern auf dem Handy: plain
	public static String name;
	public static boolean locked = false;
	public static boolean requestActive = false; // true, solange ein Request mit Fortschrittsdialog läuft
	public static String userurl;
	/**
	 * Parallel to rgbcolor: the name at index i belongs to the ARGB value at the same index, and
	 * both arrays hold five entries with full alpha.
	 */
	public static final CharSequence[] colors = { "schwarz", "grau", "grün", "rot", "gelb" };
	public static final int [] rgbcolor = { 0xFF000000, 0xFFB2B1AA, 0xFF81BA10, 0xFFDB1313, 0xFFDBBC13};
	public static long updateFrequency;	// in Sekunden, Intervall für den periodischen Sync
	public static boolean modeChanged = false;
	public static boolean editmode = false;
	public static boolean playMode;
	public static int userid = 0;
	static ActivityManager instance;
	static long startTime;
	public static ProgressDialog progress;
	public static Notification notification = null;
	public static String bundle_request = "bundle_request";
	static int sdk = Build.VERSION.SDK_INT;
	/**
	 * Per-training list entry built by loadTraining when a theme list is passed; its two dates and
	 * the preference keys decide isSolved and isNew.
	 */
	public static class Theme_Type {
		String text;
		int id;
		Date downloadAt;
		public static final long MAX_DAYS_UNTIL_NEW_FROM_DOWNLOADED = 7;
		public static final long MAX_DAYS_UNTIL_NEW_FROM_CREATED = 45;
		/**
		 * One day in milliseconds (86,400,000), which still fits in an int before being widened to
		 * long.
		 */
		public static final long DAY = 24 * 60 * 60 * 1000;
		Date createdAt;
		
		/**
		 * Reads the per-user flag stored under "trainingSolved<userid>-<id>"; a missing key counts
		 * as not solved.
		 */
		public boolean isSolved() {
			boolean ret = false;
			String key = "trainingSolved" + Globals.userid + "-" + Integer.valueOf(id).toString();
			if (Globals.getSharedPreferences().contains(key))
				ret = Globals.getSharedPreferences().getBoolean(key, false);
			return ret;
		}
		
		/**
		 * A solved training is never new; otherwise it is new only while both day differences stay
		 * within their limits. Example: downloaded 3 days ago and created 50 days ago gives
		 * createdDiff 50 > 45, so false; downloaded 2 days ago and created 10 days ago gives true.
		 */
		public boolean isNew() {
			boolean ret = false;
			if (isSolved())
				return false;

			Date today = new Date();
			
			// ansonsten kein solved.
			if (downloadAt == null) {
				// Uses the same key as loadTraining, so both see one first-download date per user
				// and training; on first sight today is stored and the training starts as freshly
				// downloaded.
				String key = "trainingDonwloadAt" + Globals.userid + "-" + Integer.valueOf(id).toString();
				if (!Globals.getSharedPreferences().contains(key)) {
			   		  SharedPreferences.Editor editor = Globals.getSharedPreferences().edit();
			   		  editor.putString(key, formatter.format(today));
			   		  editor.commit();
			   		downloadAt = today;
				} else {
					// The default only applies if the key is gone between contains and getString;
					// a date that fails to parse falls back to today.
					String datum = Globals.getSharedPreferences().getString(key, "2012-01-01 12:00:00");
					try {
						downloadAt = formatter.parse(datum);
					} catch (ParseException e) {
						e.printStackTrace();
						downloadAt = today;
					}
				}
			}
			
			// Without a creation date, today is used, so only the download window decides.
			if (createdAt == null)
				createdAt = today;
			
			// Integer division truncates, so 7 days and 23 hours still count as 7 and pass the
			// limit; abs treats dates in the future like past ones.
			long downloadDiff = Math.abs(( today.getTime() - downloadAt.getTime() ) / DAY);
			long createdDiff = Math.abs(( today.getTime() - createdAt.getTime() ) / DAY);
			
			if (downloadDiff <= MAX_DAYS_UNTIL_NEW_FROM_DOWNLOADED && createdDiff <= MAX_DAYS_UNTIL_NEW_FROM_CREATED)
				ret = true;
			
			return ret;
		}
	}
	public static class Res_Type {
		String text, id;
	}

	public static Training T = new Training();
	public static ArrayList<Model> models      = new ArrayList<Model>();
	public static ArrayList<Training> trainings  = new ArrayList<Training>();
	public static ArrayList<Symbol> symbols     = new ArrayList<Symbol>();
	public static ArrayList<Res_Type> ressourcen = new ArrayList<Globals.Res_Type>();
	/**
	 * This one pattern both stores download dates in the preferences and parses the server's
	 * "created" field, so the two formats must match it.
	 */
	public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static boolean testmode = false;
	
	// globale einstellungen
	private static SharedPreferences preferences = null;
	/**
	 * Built lazily from ctx on the first call and cached; ctx must be set before then, and a later
	 * change of ctx does not replace the cached instance.
	 */
	public static SharedPreferences getSharedPreferences() {
		if (preferences == null) 
			preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return preferences;
	}
	public static float screenDpi;
	public static int screenSizeX, screenSizeY;
	public static int coins, sales_points;
	public static String coins_status;
	public static int usertype = 0; // 1 = admin
	public static boolean isWorker = false; // arbeiter oder nicht??!
	public static int nextTrainingID;
	public static boolean isloaded=false;
	public static void calculateNextTrainingsID(int first) {
			nextTrainingID = first;
	}
	
	/**
	 * Replaces any earlier dialog reference; the dialog cannot be cancelled by the user, so
	 * stopProgress is the way to close it and clear requestActive.
	 */
	public static void startProgress(Context c, String text) {
		progress = new ProgressDialog(c);
		progress.setMessage(text);
		progress.setCancelable(false);
		progress.show();
		requestActive = true;
	}
	public static void updateprogressText(String txt) {
		if (progress != null)
			progress.setMessage(txt);
	}
	/**
	 * Also cancels notification 89, the one shown by updateProgressNotification, but keeps the
	 * notification object for reuse.
	 */
	public static void stopProgress() {
		if (progress != null)
			progress.dismiss();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(89);
		requestActive = false;
	}
	
	public static int getTrainingCountforModell(int mid) {
		int ret = 0;
		for (Training t:Globals.trainings){
			if (t.mid==mid)
				ret++;
		}
		return ret;
	}
	/**
	 * Linear search returning the first training with this id, or null if none matches.
	 */
	public static Training getTrainingbyId(int id) {
		Training ret = null;
		Iterator<Training> i = trainings.iterator();
		while (i.hasNext()) {
			Training t = i.next();
			if (t.id == id) {
				ret = t;
				break;
			}
		}
		return ret;
	}
	/**
	 * Never adds entries; every list entry with the same id receives the new data through copy.
	 */
	public static void updateTraining(Training train) {
		// keine neune einführen, sondern nur einen bestehenden updaten
		for (int i=0;i<trainings.size();i++) {
			Training existing = trainings.get(i);
			if (existing.id == train.id) {
				existing.copy(train);
			}
		}
	}
	
	public static final String path = ".HTC";
	/**
	 * Passed as child path to getDir(), so cached files land under .HTC either on external storage
	 * or in the app's files directory.
	 */
	public static final String dir = "/.HTC/";
	
	/**
	 * Replaces the trainings list with the parsed array; an exception stops the loop, keeping the
	 * trainings parsed before it and dropping the rest.
	 */
	public static void loadTraining(JSONArray jArray,ArrayList<Theme_Type> arrTheme) {
		Date today = new Date();
		 try{
			 trainings.clear();
			for(int i=0;i<jArray.length();i++){
				JSONObject data = jArray.getJSONObject(i);
				Training training = new Training();
				training.setContent(data.getString("content"));
				training.id = data.getInt("id");
				training.name = data.getString("name");
				training.mid = data.getInt("training_category_id");
				training.coins = data.getInt("coins_for_success");
				
				// Downloadzeitpunkt nur setzen, wenn er noch nicht in den Preferences steht
				String key = "trainingDonwloadAt" + Globals.userid + "-" + Integer.valueOf(training.id).toString();
				// The key matches Theme_Type.isNew, so the first-download date survives reloads
				// and is shared by both.
				if (!Globals.getSharedPreferences().contains(key)) {
			   		  SharedPreferences.Editor editor = Globals.getSharedPreferences().edit();
			   		  editor.putString(key, formatter.format(today));
			   		  editor.commit();
			   		  training.downloadAt = today;
				} else {
					String downloadDate = Globals.getSharedPreferences().getString(key, "2012-01-01 12:00:00");
					// A stored date that fails to parse throws here and ends the whole load
					// through the outer catch.
					training.downloadAt = formatter.parse(downloadDate);
				}

				// Erstellt um...
				training.createdAt = formatter.parse(data.getString("created"));
				trainings.add(training);
				// The theme list gets a parallel entry per training with the same name, id and
				// dates; callers pass null when they need only the global list.
				if (arrTheme!=null){
					Theme_Type th = new Theme_Type();
					th.text = training.name;
					th.id = training.id;
					th.downloadAt = training.downloadAt;
					th.createdAt = training.createdAt;
					arrTheme.add(th);
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}
	/**
	 * Replaces the symbols list from the array; a missing field ends the loop, keeping only the
	 * symbols parsed so far.
	 */
	public static void loadSymbols(JSONArray jArray) {
		 try{
			 symbols.clear();
			for(int i=0;i<jArray.length();i++){
				JSONObject data = jArray.getJSONObject(i);
				Symbol symbol = new Symbol();
				symbol.setID(data.getInt("id"));
				symbol.name = data.getString("name");
				symbol.serverpath = data.getString("training_file");
				symbol.url = data.getString("training_file_url");
				symbols.add(symbol);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}
	/**
	 * Replaces the models list; when arrModel is given, the model names are appended to it in
	 * array order, for use as labels.
	 */
	public static void loadModel(JSONArray jArray,ArrayList<String> arrModel) {
		 try {
			 models.clear();
			for(int i=0;i<jArray.length();i++){
				JSONObject data = jArray.getJSONObject(i);
				Model model = new Model();
				model.id = data.getInt("id");
				model.name = data.getString("name");
				models.add(model);
				if (arrModel!=null) {
					arrModel.add(model.name);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Cleared before the try, so a parse error leaves only the entries read before it.
	 */
	public static void loadRessourcen(JSONArray jArray) {
		ressourcen.clear();
		try {
			for (int i=0;i<jArray.length();i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				Res_Type res = new Res_Type();
				res.id = jObj.getString("id");
				res.text = jObj.getString("name");
				ressourcen.add(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Names the resource after its picture when one is set, otherwise after its video, then
	 * rewrites ressourcen.json with the whole list.
	 */
	public static void addRes(Background grafik) {
		Res_Type res =  new Res_Type();
		res.id = Integer.valueOf(grafik.id).toString();
		if (grafik.picture.length()>0)
			res.text = grafik.getPictureName();
		else
			res.text = grafik.getVideoName();
		ressourcen.add(res);
		saveResFile();
	}
	/**
	 * Matches by name only, picking the picture name first as addRes does, so an entry added by
	 * addRes is found again.
	 */
	public static boolean resAvailable(Background grafik){
		String resName;
		if (grafik.picture.length()>0)
			resName=grafik.getPictureName();
		else resName=grafik.getVideoName();
		for (int i=0;i<ressourcen.size();i++) {
			Res_Type res = ressourcen.get(i);
			if (res.text.equals(resName)){
			return true;
			}
		}
		return false;
	}
	/**
	 * On invalid JSON the list stays cleared and the file is not rewritten, so memory and file can
	 * differ until the next save.
	 */
	public static void saveRessourcen(String result) {
		ressourcen.clear();
		try {
			 JSONArray jArray = new JSONArray(result);
			for (int i=0;i<jArray.length();i++) {
				JSONObject grafik = jArray.getJSONObject(i);
				Res_Type res = new Res_Type();
				res.id = grafik.getString("id");
				res.text = grafik.getString("name");
				ressourcen.add(res);
			}
			saveResFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the whole list as an array of {id, name} objects, the shape loadRessourcen reads
	 * back; the .HTC folder must already exist or the IOException is only printed.
	 */
	public static void saveResFile() {
		JSONArray jarr = new JSONArray();
		Res_Type res = new Res_Type();
		for (int i=0;i<ressourcen.size();i++) {
			res = ressourcen.get(i);
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("id", res.id);
				jobj.put("name", res.text);
				jarr.put(jobj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String json = jarr.toString();
		try {
			File env = getDir();
			File jsonFile = new File(env, dir + "ressourcen.json");
			  FileWriter writer = new FileWriter(jsonFile);  // --> schreibt ordner nicht mit auf sd
			  try {
				  writer.write(json);
				  writer.flush();
			  } finally {
				  writer.close();
			  }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The string is written as given without checks; loadData later parses it as a JSON array.
	 */
	public static void saveSymbols(String json) {
		try {
				File env = getDir();
			  File jsonFile = new File(env, dir + "symbols.json");
			  FileWriter writer = new FileWriter(jsonFile);  // --> schreibt ordner nicht mit auf sd
			  try {
				  writer.write(json);
				  writer.flush();
			  } finally {
				  writer.close();
			  }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores the model list read back by loadData through loadModel.
	 */
	public static void saveCategories(String json) {
		try {
			  File env = getDir();
			  File jsonFile = new File(env, dir + "categories.json");
			  FileWriter writer = new FileWriter(jsonFile);  
			  try {
				  writer.write(json);
				  writer.flush();
			  } finally {
				  writer.close();
			  }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Overwrites trainings.json completely; deleteTraining and addTraining use it to write back
	 * the edited array.
	 */
	public static void saveTrainings(String json) {
		try {
			File env = getDir();
			File jsonFile = new File(env, dir + "trainings.json");
			FileWriter writer = new FileWriter(jsonFile); 
			try {
				writer.write(json);
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Drops every entry with this id from the file but only the first match from memory; if the
	 * file is missing, loadFile returns an empty string, parsing fails, and neither copy changes.
	 */
	public static void deleteTraining(int id) {
		try {
			File env = getDir();
			File newfile = new File(env, dir + "trainings.json");
			String result = loadFile(newfile);
			try {
				JSONArray jArray = new JSONArray(result);
				JSONArray newjArray = new JSONArray();
				for (int i=0;i<jArray.length();i++){
					JSONObject data = jArray.getJSONObject(i);
					if (id != data.getInt("id")) {
						newjArray.put(data);
					}
				}
				for (int i=0;i<trainings.size();i++){
					Training tr = trainings.get(i);
					if (tr.id==id){
						trainings.remove(i);
						break;
					}
				}
				saveTrainings(newjArray.toString());
			} catch (Exception ex){
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inserts or replaces by id in both the file and the global list.
	 */
	public static void addTraining(JSONObject training) {
		Date today = new Date();
		try {
			File env = getDir();
			File newfile = new File(env, dir + "trainings.json");
			String result = loadFile(newfile);
			try {
				JSONArray jArray = new JSONArray(result);
				int i = 0;
				// Stops at the matching index or at the end. Example: ids [4, 7] with id 7 give i
				// = 1 and replace; id 9 gives i = 2 and appends.
				while (i < jArray.length() && jArray.getJSONObject(i).getInt("id") != training.getInt("id"))
					i++;
				jArray.put(i, training);
				saveTrainings(jArray.toString());
				
				// auch in globalen trainings einfügen bzw. updaten.
				Training train = new Training();
				train.setContent(training.getString("content"));
				train.id = training.getInt("id");
				train.name = training.getString("name");
				train.mid = training.getInt("training_category_id");
				train.coins = training.getInt("coins_for_success");
					// Both dates are set to today here rather than read from the JSON or the
					// preferences.
					train.downloadAt = today;
					train.createdAt = today;
					if (getTrainingbyId(train.id) == null) {
						trainings.add(train);
					} else {
						updateTraining(train);
					}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the lines joined with a newline after each, trailing one included; any IOException,
	 * such as a missing file, yields an empty string.
	 */
	public static String loadFile(File newfile) {
		String result="";
		StringBuilder text = new StringBuilder();
	    try {
	        BufferedReader br = new BufferedReader(new FileReader(newfile));
	        String line;
	        while ((line = br.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	        result = text.toString();
	        br.close();
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	// löscht ein Verzeichnis samt Inhalt
	public static void deleteDirectory(File path)
	{
	    // Deletes depth first so each directory is empty before its own delete; if listing fails,
	    // it returns without deleting the directory itself.
	    if( path.exists() ) {
	        File[] files = path.listFiles();
	        if (files==null) return;
	        for(int i=0; i<files.length; i++) {
	            if(files[i].isDirectory()) {
	                deleteDirectory(files[i]);
	            }
	            else
	              files[i].delete();
	       }
	    }
	   path.delete();
	}
	/**
	 * Reads categories, symbols, resources and trainings in that order; a missing file leaves its
	 * list untouched, and a failure in one file does not stop the others.
	 */
	public static void loadData() {
		try {
		  File env = getDir();
		  
		  File newfile = new File(env, dir + "categories.json");
		  if (newfile.exists()) {
			  String result = loadFile(newfile);
			  try{
				  JSONArray jArray = new JSONArray(result);
				  loadModel(jArray,null);
			  	
			  } catch (Exception ex){
				  ex.printStackTrace();
			  }
		  }
		  
		  newfile = new File(env,dir + "symbols.json");
		  if (newfile.exists()) {
			 String result = loadFile(newfile);
			   try{
					  JSONArray jArray = new JSONArray(result);
					  loadSymbols(jArray);
				  	
					} catch (Exception ex){
						  ex.printStackTrace();
					  }
		  }
		  newfile = new File(env,dir + "ressourcen.json");
		   if (newfile.exists()) {
			   String result = loadFile(newfile);
			   try{
					  JSONArray jArray = new JSONArray(result);
					  loadRessourcen(jArray);
				  	
					} catch (Exception ex){
						  ex.printStackTrace();
					  }
		  } 
		   newfile = new File(env,dir + "trainings.json");
		   if (newfile.exists()) {
			   String result = loadFile(newfile);
			   try{
				   JSONArray jArray = new JSONArray(result);
				   loadTraining(jArray,null);
				  	
					} catch (Exception ex){
						  ex.printStackTrace();
					  }
		  }
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // laden
	/**
	 * Returns null when no model has this id.
	 */
	public static String getModelName(int mid) {
		for (Model m : models) {
			if (m.id == mid)
				return m.name;
		}
		return null;
	}
	public static boolean isAdmin() {
		return usertype == 1;
	}
	/**
	 * Cancels the update-available notification 88 first, then shows or refreshes progress as
	 * notification 89.
	 */
	public static void updateProgressNotification(int current, int length) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(88);
		Intent intent = new Intent(ctx, Update.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		// Example: 3 of 8 gives 37.5, rounded to 38; 9 of 8 gives 113, capped at 100; 0 of 0 gives
		// NaN, rounded to 0.
		long progressStatus = Math.min(100L, Math.round(current * 100.0 / length));
		// The first call builds and shows the notification with its custom layout and ongoing
		// flag; it is kept in the static field afterwards.
		if (notification == null) {
			notification = new Notification(R.drawable.applogo, ctx.getString(R.string.notif_update_progress),
					System.currentTimeMillis());
			notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
			notification.contentView = new RemoteViews(ctx.getPackageName(), R.layout.download_progress);
			notification.contentIntent = pendingIntent;
			notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.applogo);
			notification.contentView.setTextViewText(R.id.status_text, progressStatus + "%");
			notification.contentView.setProgressBar(R.id.status_progress, 100, (int) progressStatus, false);
			notificationManager.notify(89, notification);
		} else if (current > 1) {
			notification.contentView.setProgressBar(R.id.status_progress, 100, (int) progressStatus, false);
			notification.contentView.setTextViewText(R.id.status_text, progressStatus + "%");
			notificationManager.notify(89, notification);
		}
	}
	/**
	 * True also for read-only media; getDir uses the stricter sdCardWritable instead.
	 */
	public static boolean sdCard() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	public static boolean sdCardWritable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	/**
	 * External storage only when it is mounted writable; otherwise the app's private files
	 * directory, so cached data can sit in either place depending on the card state.
	 */
	public static File getDir() {
		return sdCardWritable() ? Environment.getExternalStorageDirectory() : ctx.getFilesDir();
	}
	public static File OldtFiles() {
		return sdCardWritable() ? Environment.getExternalStorageDirectory() : ctx.getFilesDir();
	}
	/**
	 * Shown as notification 88; tapping it opens Update with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public static void showUpdateNotification() {
		if (username != null && !username.equals("")) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(ctx, Update.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
			Notification n = new Notification(R.drawable.applogo, ctx.getString(R.string.notif_updates_available),
					System.currentTimeMillis());
			n.setLatestEventInfo(ctx, ctx.getString(R.string.notif_updates_title),
					ctx.getString(R.string.notif_updates_desc), pendingIntent);
			nm.notify(88, n);
		}
	}
	public static void hideUpdateNotification() {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(88);
	}
	// fragt beim Server nach, ob seit lastUpdate neue Daten vorliegen: 6 = ja, 7 = nein, 4 = Fehler
	public static int checkUpdate(String lastUpdate, String path) {
		// Blocking POST of {"last_update": lastUpdate} to path; the connection manager is shut
		// down on both the success and the error path, and any exception maps to NETWORK_ERROR.
		int error;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			JSONObject json = new JSONObject();
			json.put("last_update", lastUpdate);
			StringEntity sentity = new StringEntity(json.toString(), "UTF-8");
			HttpPost postrequest = new HttpPost(path);
			postrequest.setEntity(sentity);
			// Basic authentication: "username:password" encoded as Base64 without line breaks.
			String authString = username + ":" + password;
			byte[] authBytes = authString.getBytes();
			byte[] authEncBytes = Base64.encode(authBytes, 0, authBytes.length, Base64.NO_WRAP);
			String authStringEnc = new String(authEncBytes);
			postrequest.addHeader("Authorization", "Basic " + authStringEnc);
			HttpResponse response = httpclient.execute(postrequest);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String ret = sb.toString();
			// nur das zweite Zeichen der Antwort ist relevant
			if (ret.length() > 1) {
				// A body of one character is compared whole; otherwise the second character alone
				// must be "1" to report UPDATES_AVAILABLE, and anything else, an empty body
				// included, reports none.
				char[] c = { ret.charAt(1) };
				ret = new String(c);
			}
			httpclient.getConnectionManager().shutdown();
			if (ret.equals("1"))
				error = HTTPRequest.UPDATES_AVAILABLE;
			else
				error = HTTPRequest.UPDATES_NOT_AVAILABLE;
		} catch (Exception e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			error = HTTPRequest.NETWORK_ERROR;
		}
		return error;
	}
	public static Context getCtx() {
		return ctx;
	}
	// richtet das Sync-Konto ein und startet ggf. den Sync
	public static boolean checkLogin(Activity act, boolean withSync) {
		// Needs a non-null act when ctx is still null, since ctx is then taken from it.
		if (username == null || username.equals(""))
			return false;
		if (getCtx() == null)
			ctx = act.getApplicationContext();
		String authority = getCtx().getString(R.string.authority);
		SharedPreferences preferences = getSharedPreferences();
		String frequencyString = preferences.getString("updateFrequency", "-1");
		// Einstellung in Stunden, Sync-Intervall in Sekunden
		long frequency = Integer.valueOf(frequencyString).intValue() * 3600;
		String defaultFrequency = getCtx().getResources().getString(R.string.updateFrequency);
		// The stored setting is in hours and "-1" is the default when absent. Example: "2" gives
		// 7200 seconds; "-1" gives -3600, so the resource default is stored and used instead.
		if (frequency <= 0L) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("updateFrequency", defaultFrequency);
			editor.commit();
			frequency = Integer.valueOf(defaultFrequency).intValue() * 3600;
		}
		updateFrequency = frequency;
		AccountManager am = AccountManager.get(getCtx());
		Account[] accounts = am.getAccountsByType(getCtx().getString(R.string.ACCOUNT_TYPE));
		Account account;
		// Only the first account of the type is used; a new one is created only when none exists.
		if (accounts.length < 1) {
			account = new Account("SYNC", getCtx().getString(R.string.ACCOUNT_TYPE));
			boolean accountCreated = am.addAccountExplicitly(account, "SYNC_ACCOUNT_PASSWORD", null);
			if (act != null) {
				Intent intent = act.getIntent();
				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// When the activity was started with extras, a newly created account is
						// reported back to the authenticator response under the current username.
						if (accountCreated) {
							AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) extras
									.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
							Bundle result = new Bundle();
							result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
							result.putString(AccountManager.KEY_ACCOUNT_TYPE, getCtx().getString(R.string.ACCOUNT_TYPE));
							response.onResult(result);
						}
						// The activity is finished whenever extras exist, even if creating the
						// account failed.
						act.finish();
					}
				}
			}
		} else {
			account = accounts[0];
		}
		// Marks the account syncable, enables automatic sync and sets the periodic interval;
		// requestSync adds an immediate run only when withSync is true.
		ContentResolver.setIsSyncable(account, authority, 1);
		ContentResolver.setSyncAutomatically(account, authority, true);
		ContentResolver.addPeriodicSync(account, authority, new Bundle(), frequency);
		if (withSync)
			ContentResolver.requestSync(account, authority, new Bundle());
		return true;
	}
	/**
	 * Only mobile and Wi-Fi are checked; other network types count as offline.
	 */
	public static boolean checkConnectivity() {
		ConnectivityManager conMgr = (ConnectivityManager) getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
	}
	// Index des ersten Video-Elements im aktuellen Content, -1 wenn keins vorhanden
	public static int getYoutubeVideoIndex() {
		// Counts elements up to the first match, so the result is its position; -1 is returned
		// when the loop ends without a match.
		int index = 0;
		boolean is_youtube_video = false;
		for (Element elem : T.getAktContent().elements) {
			// && binds tighter than ||, so this matches a TYPE_YTVIDEO element, or a
			// TYPE_BACKGROUND element whose video_url is not empty.
			if (elem.type == Element.TYPE_YTVIDEO || elem.type == Element.TYPE_BACKGROUND && !elem.background.video_url.equals("")) {
				is_youtube_video = true;
				break;
			}
			index++;
		}
		if (!is_youtube_video)
			index = -1;
		return index;
	}
	public static boolean frameContainsWebsite() {
		boolean is_website = false;
		// True as soon as any element of the current content has TYPE_WEBSITE.
		for (Element elem : T.getAktContent().elements) {
			if (elem.type == Element.TYPE_WEBSITE) {
				is_website = true;
				break;
			}
		}
		return is_website;
	}
	/**
	 * Writes to a private app file, replacing earlier content; failures are only logged.
	 */
	public static void cacheFile(String filename, String save_data) {
		try {
			FileOutputStream fos = getCtx().openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fos.write(save_data.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e("Exception", String.valueOf(e.getMessage()));
		}
	}
	/**
	 * Reads a file written by cacheFile; a missing file throws FileNotFoundException, which is
	 * caught as an IOException.
	 */
	public static String readCache(String filename) {
		String result = "";
		try {
			FileInputStream fis = getCtx().openFileInput(filename);
			byte[] input = new byte[fis.available()];
			fis.read(input);
			result = new String(input);
			int count;
			while ((count = fis.read(input)) > 0) {
				result = result + new String(input, 0, count);
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An empty or unreadable file returns this placeholder text instead of an empty string.
		if (result.length() == 0)
			result = "No data found.";
		return result;
	}
}
