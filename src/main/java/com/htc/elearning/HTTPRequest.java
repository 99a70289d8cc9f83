/*
 * Runs one network operation per task object on a background thread, picked by the integer tag
 * given to a constructor, and reports back to the screen that started it. onPreExecute resolves a
 * ConnectivityManager from the attached activity and cancels the task when neither Wi-Fi nor
 * mobile data is connected or connecting. doInBackground dispatches the tag to a worker method,
 * and onPostExecute turns the shared error field into dialogs, notifications or a login callback.
 * Most worker methods call a REST server with HTTP Basic credentials taken from Globals, pick
 * production or test paths by Globals.testmode, and pass response text to processAsyncResult.
 * Login has to run before the other requests because it sets the test mode, the credentials and
 * the user id that they read from Globals.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task takes no parameters and yields a String: null on success, or the message of an
 * exception that escaped a worker method.
 */
public class HTTPRequest extends AsyncTask<Void, Void, String> {
	/**
	 * What these two strings mean depends on the tag. For LOGIN they are user name and password.
	 * For Query, LOADPNG and GET_SESSION_LOGIN, str1 is the full URL. For GET_RESOURCEBYID they
	 * are the URL and the target file name. For POST_IMEI they are the base URL and the IMEI. For
	 * GET_YOUTUBE_THUMBNAIL str1 is the video id, and for TRAINING_BUNDLE_SOLVED it is the request
	 * body.
	 */
	String str1,str2;
	String result;
	/**
	 * The activity constructors set at most one of these two. The Context constructor leaves both
	 * null, so that task skips the network check and never shows a dialog or calls back.
	 */
	CustomActivity activity = null;
	CustomListActivity listActivity = null;
	ConnectivityManager connMgr = null;
	/**
	 * Holds one of the result codes below. Worker methods set it on the background thread and
	 * onPostExecute reads it. Its default of 0 equals NO_ERROR, which shows nothing.
	 */
	int error;
	/**
	 * Selects the operation in doInBackground and is passed back to processAsyncResult, so the
	 * caller can tell which request finished.
	 */
	int tag;
	int loadstate;
	/**
	 * Used only to build the file name that LoadPng writes, e.g. 3 gives Symbol3.png.
	 */
	int symbolId;
	
	private TextView textCoins;
	
	static int cur_pos = 0;
    static int prev_pos = 0; 


	/**
	 * Operation tags. Only their distinctness matters to the switch in doInBackground, so
	 * GET_SALES can be 33 outside the running sequence. A tag with no case there runs nothing and
	 * the task returns null.
	 */
	static final int LOGIN = 1;
	static final int GET_TRAININGS = 2;
	static final int GET_CATEGORIES = 3;
	static final int GET_SYMBOLS = 5;
	static final int GET_SYMBOLBYID = 6;
	static final int LOADPNG = 7;
	static final int POST_TRAINING = 8;
	static final int DEL_TRAINING = 9;
	static final int GET_TRAININGBYID = 10;
	static final int UPDATE_TRAINING = 11;
	static final int GET_RESOURCEN = 12;
	static final int GET_RESOURCEBYID = 13;
	static final int GET_COINS = 14;
	static final int POST_RESULT = 15;
	static final int GET_SUCCESSDATE = 16;
	static final int GET_RESOURCENBYDATE = 17;
	static final int GET_SALES = 33;
	static final int CHECK_UPDATE = 18; 
	static final int GET_TRAINING_SOLVED = 19;
	static final int TRAINING_BUNDLE_SOLVED = 20;
	static final int NOOP = 21;
	static final int CHECK_SOLVED = 22;
	static final int GET_YOUTUBE_THUMBNAIL = 23;
	
    static final int GET_SESSION_LOGIN = 99;
    
    static final int GET_DATA = 25;
    
    /**
     * Result codes kept in error. LOGIN_SUCCESSFUL is non-zero, so success of a login goes through
     * the switch in onPostExecute like a failure does.
     */
    static final int NO_ERROR = 0;
	static final int LOGIN_SUCCESSFUL = 1;
	static final int USERNAME_WRONG_OR_PASSORD = 2;
	static final int TIMEOUT = 3;
	static final int NETWORK_ERROR = 4;
	static final int SERVER_ERROR = 5;
	static final int UPDATES_AVAILABLE = 6;
	static final int UPDATES_NOT_AVAILABLE = 7;
   
    /**
     * Each endpoint comes as a production and a TEST variant, chosen by Globals.testmode. Paths
     * ending in a slash get an id appended, and the success paths carry an {id} marker that
     * PostResult replaces.
     */
    final static String SALES = "http://www.trainportal.example/centraldb_incentive/cdb_incentives/getSalesPoints";
	final static String PEOPLE_PATH = "http://www.trainportal.example/centraldb/api/people/";
	final static String TRAINING_PATH = "http://www.trainportal.example/centraldb/api/trainings/";
	final static String TESTTRAINING_PATH = "http://test.trainportal.example/centraldb/api/trainings/";
	final static String TESTPEOPLE_PATH = "http://test.trainportal.example/centraldb/api/people/";
	final static String TESTTRAININGSYMBOLS_PATH = "http://test.trainportal.example/centraldb/api/training_symbols";
	final static String TRAININGSYMBOLS_PATH = "http://www.trainportal.example/centraldb/api/training_symbols";
	final static String TRAININGSLATEST_UPDATE_PATH = "http://www.trainportal.example/centraldb/api/trainings_updated";
	final static String TESTTRAININGBUNDLE_PATH = "http://test.trainportal.example/centraldb/api/bundle";
	final static String TRAININGBUNDLE_PATH = "http://www.trainportal.example/centraldb/api/bundle";
	final static String TESTTRAINGFILESDATE_PATH = "http://test.trainportal.example/centraldb/api/training_files?last-update=";
	final static String TRAINIGFILESDATE_PATH = "http://www.trainportal.example/centraldb/api/training_files?last-update=";
	final static String TESTTRAININGSLATEST_UPDATE_PATH = "http://test.trainportal.example/centraldb/api/trainings_updated";
	final static String TRAININGCATEGORIES_PATH = "http://www.trainportal.example/centraldb/api/training_categories";
	final static String TESTTRAININGCATEGORIES_PATH = "http://test.trainportal.example/centraldb/api/training_categories";
	final static String TRAININGFILESPATH = "http://www.trainportal.example/centraldb/api/training_files/";
	final static String TESTTRAININGFILES_PATH = "http://test.trainportal.example/centraldb/api/training_files/";
	final static String AUTH_PATH = "http://www.trainportal.example/centraldb/api/authenticate";
	final static String TESTAUTH_PATH = "http://test.trainportal.example/centraldb/api/authenticate";
	/**
	 * POST_IMEI is a tag, not a path. Its value 991 only needs to differ from the other tags.
	 */
	final static String IMEI = "http://www.trainportal.example/centraldb/api/imeis/";
	final static int POST_IMEI = 991;
    final static String LOGINSESSIONUSER_PATH = "http://www.trainportal.example/centraldb/api/people/SHOP_PERSON_ID/autologin";
    final static String LOGINSESSIONWORKER_PATH = "http://www.trainportal.example/centraldb/api/workers/SHOP_PERSON_ID/autologin";
    final static String TRAININGSUCCESS_PATH = "http://www.trainportal.example/centraldb/api/trainings/{id}/success";
    final static String TEST_TRAININGSUCCESS_PATH = "http://test.trainportal.example/centraldb/api/trainings/{id}/success";

    /**
     * These views are used by htcPartner. onPreExecute sets them only when the list activity has a
     * view with id ppView.
     */
    Button htcportal;
    WebView webView;
    ListView listView;
	
	/**
	 * Does not keep the context. The task therefore has no ConnectivityManager, no dialogs and no
	 * callbacks, and only runs the request.
	 */
	public HTTPRequest(Context context, int tag, String str1) {
		this.activity = null;
		this.listActivity = null;
		this.tag = tag;
		this.str1 = str1;
		this.loadstate = -2;
		this.symbolId = 0;
	}

	/**
	 * loadstate and symbolId are taken from the caller here. The other constructors default them
	 * to -2 and 0.
	 */
	public HTTPRequest(CustomActivity context, int tag, String str1,int state, int symbolId) {
		this.activity = context;
		this.listActivity = null;
		this.tag = tag;
		this.str1 = str1;
		this.loadstate = state;
		this.symbolId = symbolId;
	}

	public HTTPRequest(CustomActivity context, int tag, String str1, String str2) {
		this.activity = context;
		this.listActivity = null;
		this.tag = tag;
		this.str1 = str1;
		this.str2 = str2;
		this.loadstate = -2;
		this.symbolId = 0;
	}
	
	/**
	 * The list-activity constructors mirror the activity ones. htcPartner, imei, PostTraining and
	 * loadYtThumbnail call listActivity directly, so those tags need one of these constructors.
	 */
	public HTTPRequest(CustomListActivity context, int tag, String str1, String str2) {
		this.activity = null;
		this.listActivity = context;
		this.tag = tag;
		this.str1 = str1;
		this.str2 = str2;
		this.loadstate = -2;
		this.symbolId = 0;
	}

	public HTTPRequest(CustomListActivity context, int tag, String str1,int state, int symbolId) {
		this.activity = null;
		this.listActivity = context;
		this.tag = tag;
		this.str1 = str1;
		this.loadstate = state;
		this.symbolId = symbolId;
	}

	public HTTPRequest(CustomListActivity context, int tag, String str1) {
		this.activity = null;
		this.listActivity = context;
		this.tag = tag;
		this.str1 = str1;
		this.loadstate = -2;
		this.symbolId = 0;
	}
	
	/**
	 * Same as the two-string list constructor, but also stores the given coins view.
	 */
	public HTTPRequest(CustomListActivity context, int tag, String str1, String str2, TextView coins) {
		this.activity = null;
		this.listActivity = context;
		this.tag = tag;
		this.str1 = str1;
		this.str2 = str2;
		this.textCoins = coins;
		this.loadstate = -2;
		this.symbolId = 0;
	}

	
	@Override
	protected void onPreExecute() {
		// Resolved once, from whichever screen is attached. With neither attached it stays null
		// and the connectivity check below is skipped.
		if (connMgr == null) {
			if (activity != null) {
				connMgr = (ConnectivityManager) activity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
			} else if (listActivity != null) {

				connMgr = (ConnectivityManager) listActivity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Prepares the portal WebView hidden, with JavaScript on and an in-view client, so
				// that htcPartner can later show it in place of the list.
				webView = (WebView) listActivity.findViewById(R.id.ppView);
				if (webView != null) {
					listView = listActivity.getListView();
					htcportal = (Button) listActivity
							.findViewById(R.id.buttonPortal);
					webView.setVisibility(View.GONE);
					// Enable Javascript
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					// Force links and redirects to open in the WebView instead of in a browser
					webView.setWebViewClient(new myWebClient());
				}
			}
		}
		// A missing network info counts as disconnected. The task is cancelled only when both
		// Wi-Fi and mobile are absent or down.
		if (connMgr != null) {
			NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((wifi == null || !wifi.isConnectedOrConnecting())
					&& (mobile == null || !mobile.isConnectedOrConnecting())) {
				// Cleared before cancelling, because doInBackground and onPostExecute will not run
				// once the task is cancelled here.
				Globals.requestActive = false;
				// Cancelling in onPreExecute makes AsyncTask call onCancelled on the UI thread
				// instead of onPostExecute.
				this.cancel(true);
			}
		}
	}
	
	@Override
	protected void onCancelled ()
	{
		// Any cancellation of this task ends here and shows the no-network message, whatever the
		// cause of the cancel.
		Globals.stopProgress();
		
		AlertDialog aD = null;
		Resources res = null; 
		
		// The activity wins over the list activity. With neither attached, res and aD stay null
		// and no dialog appears.
		if (activity == null && listActivity != null) {
			res = listActivity.getResources();
			aD =  new AlertDialog.Builder(listActivity).create();
		} else if (activity != null) {
			res = activity.getResources();
			aD =  new AlertDialog.Builder(activity).create();
		}
		
		if (res != null && aD != null) 
		{
		    aD.setTitle(res.getString(R.string.alert_title_attention));
		    aD.setMessage(res.getString(R.string.alert_no_network));
		    aD.setButton(res.getString(R.string.alert_ok), new DialogInterface.OnClickListener()
		    { public void onClick(DialogInterface dialog, int which) 
		    { 
		    	/* nothing to do */
		    }});
		    aD.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// Most worker methods catch their own exceptions and report through error. htcPartner and
		// imei declare exceptions, which land in the catch here and become the task's result.
		String ret = null;
		try {
			// Several query tags share Query, which differs only by the URL in str1 and the tag
			// handed back.
			switch (tag) {
			case LOGIN:
				Login();
				break;
			case GET_TRAININGS:
			case GET_CATEGORIES:
			case GET_SYMBOLBYID:
			case GET_SYMBOLS:
			case GET_RESOURCEN:
			case GET_SUCCESSDATE:
			case GET_RESOURCENBYDATE:
			case GET_COINS:
			case GET_SALES:
				Query();
				break;
			case LOADPNG:
				LoadPng();
				break;
			case POST_TRAINING:
				PostTraining(false);
				break;
			case UPDATE_TRAINING:
				PostTraining(true);
				break;
			case GET_RESOURCEBYID:
				LoadRes();
				break;
			case DEL_TRAINING:
				DeleteTraining();
				break;
			case POST_RESULT:
				PostResult();
				break;
				
			case GET_TRAININGBYID:
				Query();
				break;
			case GET_SESSION_LOGIN:
				htcPartner();
				break;
				
			case POST_IMEI:
				imei();
				break;
			case GET_YOUTUBE_THUMBNAIL:
				loadYtThumbnail(str1);
				break;
			case TRAINING_BUNDLE_SOLVED:
				bundleRequest(str1);
				break;
			}
		} catch (Exception e) {
			// Only the message is kept. error is not changed here, so onPostExecute shows nothing
			// for such an exception unless a worker method had already set a code.
			e.printStackTrace();
			ret = e.getMessage();
		}

		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		// The returned string is ignored. Only the error field decides what happens next.
		Resources res = null; 
		
		if (activity == null && listActivity != null) {
			res = listActivity.getResources();
			// Every completion on a screen whose simple class name is Device refreshes its
			// adapter, whatever the tag.
			if(listActivity.getClass().getSimpleName().equals("Device"))
			{((Device) listActivity).mAdapter.notifyDataSetChanged();}			
		} else if (activity != null) {res = activity.getResources();}
        // NO_ERROR does nothing here. Worker methods that succeed have already called
        // processAsyncResult themselves, from the background thread.
        if (error != NO_ERROR) {
			switch (error) {
			// Login is the one operation whose callback runs here, on the UI thread, and it passes
			// null as the result.
			case LOGIN_SUCCESSFUL:
				if (activity != null) {activity.processAsyncResult(tag, null);}
				else if (listActivity != null) {listActivity.processAsyncResult(tag, null);}
				break;
			// res comes from the same screen that receives the alert. Timeouts and server errors
			// below follow the same pattern.
			case USERNAME_WRONG_OR_PASSORD:
				Globals.stopProgress();
				Tools.AlertOK(res.getString(R.string.text_auth_failed), activity != null ? activity : listActivity);
				break;
			case TIMEOUT:
				Globals.stopProgress();
				Tools.AlertOK(res.getString(R.string.alert_netwotrk_timeout), activity != null ? activity : listActivity);
				break;
			// A network error only stops the progress indicator and shows no dialog.
			case NETWORK_ERROR:
				Globals.stopProgress();
				break;
			case SERVER_ERROR:
				Globals.stopProgress();
				Tools.AlertOK(res.getString(R.string.alert_network_failure), activity != null ? activity : listActivity);
				break;
			// These two codes are set by checkUpdate. They toggle the update notification instead
			// of showing an alert.
			case UPDATES_AVAILABLE:
				Globals.showUpdateNotification();
				break;
			case UPDATES_NOT_AVAILABLE:
				Globals.hideUpdateNotification();
				break;
			}
		}
	}
	
/**
 * Keeps all navigation inside the portal WebView: every requested URL is loaded into the same
 * view, and returning true stops the system from opening a browser.
 */
private class myWebClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
/**
 * Builds the Basic credential value as the Base64 of username:password. For example, user a and
 * password b give a:b, which encodes to YTpi.
 */
public static String getAuth(){
	String authString = Globals.username + ":" + Globals.password;
    // NO_WRAP keeps Base64 from adding a line break, which would otherwise end up inside the
    // Authorization header. getBytes uses the platform default charset.
    byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
    String authStringEnc = new String(authEncBytes);
    return authStringEnc;
}
	

/**
 * Deletes the current training Globals.T through HttpURLConnection, using the same path rule as
 * DeleteTraining.
 */
public void mDeleteTraining() throws IOException{
    String path = "";
    Training t = Globals.T;
    if (Globals.testmode == true) path = TESTTRAINING_PATH + t.id;
    else path = TRAINING_PATH + t.id;
    URL url = new URL(path);
    HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
    httpCon.setDoOutput(true);
    String auth = getAuth();
    httpCon.setRequestProperty("Authorization","Basic " + auth);
    httpCon.setRequestMethod("DELETE");

    // The caller is told with an empty result once connect returns. The response status is not
    // inspected.
    httpCon.connect();
    if (activity != null)
		activity.processAsyncResult(tag,"");
	    else
		if (listActivity != null)
		    listActivity.processAsyncResult(tag,"");
    httpCon.disconnect();
}
 

/**
 * Deletes Globals.T on the server, at the trainings path plus its id. Any HTTP status counts as
 * done; only an exception sets NETWORK_ERROR.
 */
public void DeleteTraining(){ 
	String path = "";
    Training t = Globals.T;
    if (Globals.testmode == true) path = TESTTRAINING_PATH + t.id;
    else path = TRAINING_PATH + t.id;
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpDelete request = new HttpDelete(path);
        String auth = getAuth();
    	request.addHeader("Authorization", "Basic " + auth);
    	try{
    		// The response is not examined. The callback below fires for any status the server
    		// returns.
    		httpclient.execute(request);
    		if (activity != null)
    		    activity.processAsyncResult(tag,"");
	    else
		if (listActivity != null)
		    listActivity.processAsyncResult(tag,"");
    		ClientConnectionManager m = httpclient.getConnectionManager();
    		m.shutdown();
    	
    } catch (Exception e) {e.printStackTrace(); error = NETWORK_ERROR;}
} 
 
 /**
  * Sends a PUT to the uploaded file's resource to give it a name: the picture name when bg.picture
  * is non-empty, otherwise the video name. The response body is read and discarded.
  */
 public void putData(int id ,Background bg) {        
     try {
     	 HttpClient httpclient = new DefaultHttpClient();
     	 HttpPut httpput ;
     	 if (Globals.testmode == true) httpput = new HttpPut(TESTTRAININGFILES_PATH+id);
     	 else 	httpput = new HttpPut(TRAININGFILESPATH+id);

    	 JSONObject json = new JSONObject();

    	 if(bg.picture.length()>0 ){
    		 json.put("name", bg.getPictureName());
    	 }else json.put("name",bg.getVideoName());

     	 StringEntity sentity = new StringEntity(json.toString(), HTTP.UTF_8 );
         httpput.setEntity(sentity);

         String auth = getAuth();
         httpput.addHeader("Authorization", "Basic " + auth);
         HttpResponse response= httpclient.execute(httpput);
         HttpEntity entity = response.getEntity();
         InputStream is = entity.getContent(); 
     
 		BufferedReader reader = new BufferedReader(new InputStreamReader(
 				is));
 		StringBuilder sb = new StringBuilder();
 		String line = null;
 		try {
 			while ((line = reader.readLine()) != null) {
 				sb.append(line + "\n");
 			}
 		} catch (IOException e) {
 			e.printStackTrace();
 			error = NETWORK_ERROR;
 		} finally {
 			try {
 				is.close();
 			} catch (IOException e) {
 				e.printStackTrace();
 				error = NETWORK_ERROR;
 			}
 		}
 		// Shutting down the connection manager releases this client's connections. Each call
 		// creates a new DefaultHttpClient.
 		ClientConnectionManager m = httpclient.getConnectionManager();
 		m.shutdown();
 		error = NO_ERROR;
     } catch (Exception e) {
 			e.printStackTrace();
 			error = NETWORK_ERROR;
     }
       
 } 

 /**
  * Returns the last slash-separated token. For example, x/files/42 gives 42. StringTokenizer skips
  * empty tokens, so x/7/ gives 7, and an empty string or a string of only slashes gives an empty
  * string.
  */
 public String getId(String string){
		String txt = "";
		StringTokenizer st = new StringTokenizer(string, "/");
		while (st.hasMoreTokens()) {
			txt = st.nextToken();
		}
		return txt;
	}
 /**
  * Copies a media file into the .HTC folder of external storage under the given name. Errors are
  * printed and swallowed.
  */
 public void copytoSD(String name, String path){
	String newname;
 	String env = Environment.getExternalStorageDirectory().toString();
 	// contains rather than endsWith, so any path holding .jpg anywhere, such as a.jpg.png, is not
 	// copied.
 	boolean isJpg = path.contains(".jpg");
 	if (isJpg!=true){
 	 	newname = env +"/.HTC/"+name;
 	 	InputStream in = null;
 	 	OutputStream out = null;
	 try{
         in = new java.io.FileInputStream(path);
         out = new java.io.FileOutputStream(newname);
        // 23 KiB, which is 23552 bytes, the same buffer size LoadPng and LoadRes use.
        int bufferSize = 23 * 1024;

         byte[] buf = new byte[bufferSize];

         int len;

         // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so > 0
         // ends the loop exactly at the end.
         while ((len = in.read(buf)) > 0) {
             out.write(buf, 0, len);
         }
         in.close();
         out.close();
         }
	 	catch (Exception e)
	 	{
	 		e.printStackTrace();
	 	}
	 	finally
	 	{
	 		try { if (in != null) in.close(); } catch (IOException e) {}
	 		try { if (out != null) out.close(); } catch (IOException e) {}
	 	}
 	}
 }
 
 
 /**
  * Uploads one background's picture or video and returns the file id the server assigns, or 0 when
  * anything throws. The order is: POST the data, parse the id from the response, name the file
  * with putData, then copy it locally.
  */
 public int sendData(Background bg) {
	int ret = 0;
	
	File file;
	try {

	    // Data
	    String type = null;
	    String path;
	    String name;
	    // A non-empty picture wins over the video. Only the picture path is resolved through
	    // EditHgd.getPath; the video path is used as given.
	    if (bg.picture.length() > 0) {
		file = new File(EditHgd.getPath(bg.picture));
		path = bg.picture;
		name = bg.getPictureName();
	    }
	    else {
		file = new File(bg.video);
		path = bg.video;
		name = bg.getVideoName();
	    }

	    // Client
	    HttpClient httpclient = new DefaultHttpClient();

	    HttpPost httppost;
	    if (Globals.testmode == true)
		httppost = new HttpPost(TESTTRAININGFILES_PATH);
	    else
		httppost = new HttpPost(TRAININGFILESPATH);

	    // Data
	    if (bg.picture.length() > 0)
	    {
	    	// The content type comes from the text after the last dot, with jpg mapped to jpeg, so
	    	// x.jpg is sent as image/jpeg. Videos leave type null and send no content type.
	    	type = bg.picture.substring(bg.picture.lastIndexOf(".") + 1);
	    	if (type.equals("jpg"))
	    		type = "jpeg";
	    }
	    	
	    // Upload: the file, or the bitmap of a picture picked without one (bitmap also caches the
	    // overview's small preview, which must not replace the file)
	    InputStreamEntity reqEntity;
	    if (bg.bitmap != null && !file.exists())
	    {
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	
	    	if (type.equals("png"))
	    		bg.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
	    	else
	    		bg.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

	        byte[] bytes = bos.toByteArray();
		// A length of -1 means unknown. Together with setChunked(true) the body goes out with
		// chunked transfer encoding.
		reqEntity = new InputStreamEntity(new ByteArrayInputStream(
		    bytes), -1);
	    }
	    else
		reqEntity = new InputStreamEntity(new FileInputStream(file), -1);
	    if (type != null)
    		reqEntity.setContentType("image/" + type);
	    reqEntity.setChunked(true); 
	    httppost.setEntity(reqEntity);

	    String auth = getAuth();
	    httppost.addHeader("Authorization", "Basic " + auth);
	    HttpResponse response = httpclient.execute(httppost);
	    HttpEntity entity = response.getEntity();
	    InputStream is = entity.getContent();

	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		    is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
		while ((line = reader.readLine()) != null) {
		    sb.append(line + "\n");
		}
	    } catch (IOException e) {
		e.printStackTrace();
		error = NETWORK_ERROR;
	    } finally {
		try {
		    is.close();
		} catch (IOException e) {
		    e.printStackTrace();
		    error = NETWORK_ERROR;
		}
	    }
	    
	    // The body is expected to end in the new file's URL in quotes. For a body of
	    // "/training_files/57" plus a newline, getId gives 57 followed by a quote and a newline,
	    // and stripping those leaves 57. A non-numeric tail throws, which returns 0 with
	    // NETWORK_ERROR.
	    ret = Integer.parseInt(getId(sb.toString()).replace("\n",
	    	"").replace("\"",""));
	    // putData sets error itself, so a failure there can be overwritten by the NO_ERROR
	    // assignment below.
	    putData(ret,bg);
	    copytoSD(name, path);
	    
	    ClientConnectionManager m = httpclient.getConnectionManager();
	    m.shutdown();
	    error = NO_ERROR;
	} catch (Exception e) {
	    e.printStackTrace();
	    error = NETWORK_ERROR;
	}
	
	return ret;
 }  

 /**
  * Marks a training as solved on the server with a short checksum, then records it in shared
  * preferences and notifies the caller.
  */
 public void PostResult() {
	 try
	 {
		 String trainingsId;
		 // An empty or null str1 falls back to the current training Globals.T. An id of "0" sends
		 // nothing and produces no callback.
		 if ((str1 == null) || (str1.equals("")))
	        {
			 trainingsId = Integer.valueOf(Globals.T.id).toString();
		 } else {
			 trainingsId = str1;
		 }
			 
		 if (!trainingsId.equals("0"))
		 {
			 String path = "";
		     if (Globals.testmode == true)
		     {
		    	 path = TEST_TRAININGSUCCESS_PATH;
		    	 path = path.replace("{id}", trainingsId);
		     }
		     else 
		     {
		    	 path = TRAININGSUCCESS_PATH;
		    	 path = path.replace("{id}", trainingsId);
		     }
		    	 		 	 
			 HttpClient httpclient = new DefaultHttpClient();
			 HttpPut httpput = new HttpPut(path);
		        
	    	 JSONObject json = new JSONObject();
	    	 // The checksum input is the training id, a fixed text and the user id, joined in that
	    	 // order. Only the last 7 hex digits of its MD5 are sent.
	    	 String check = trainingsId + "CHECKSUM_SALT_PLACEHOLDER" + Globals.userid;
	    	 
	    	 MessageDigest md5 = MessageDigest.getInstance("MD5");
	    	 md5.reset();
	    	 md5.update(check.getBytes());
	    	 byte[] message = md5.digest();
	    		    		    		    		    	 
	    	 // Signum 1 reads the digest as non-negative. toString(16) drops leading zeros, so a
	    	 // digest starting with byte 0x0f gives 31 digits and the loop below adds one 0 to
	    	 // reach 32.
	    	 BigInteger bigInt = new BigInteger(1,message);
	    	 String hashtext = bigInt.toString(16);
	    	 // Zero pad
	    	 while(hashtext.length() < 32 ){
	    		 hashtext = "0" + hashtext;
	    	 }
	    	 
	    	 //last digits:
	    	 String r = "";
	    	 // Collects characters from the end until 7 are gathered, which equals
	    	 // hashtext.substring(25). For a digest ending 0123456789abcdef, r is 9abcdef.
	    	 for(int ii = hashtext.length(); ii > 0; ii--)
	    	 {
	    		 r = hashtext.charAt(ii - 1) + r;
	    		 if (r.length() == 7)
	    			 break;
	    	 }
	    	 json.put("checksum",r);

	     	StringEntity sentity = new StringEntity(json.toString(), HTTP.UTF_8 );
	         httpput.setEntity(sentity);

	         String auth = getAuth();
	         httpput.addHeader("Authorization", "Basic " + auth);
	         HttpResponse response= httpclient.execute(httpput);
	         HttpEntity entity = response.getEntity();
	         InputStream is = entity.getContent(); 
	     
	 		BufferedReader reader = new BufferedReader(new InputStreamReader(
	 				is));
	 		StringBuilder sb = new StringBuilder();
	 		String line = null;
	 		try {
	 			while ((line = reader.readLine()) != null) {
	 				sb.append(line + "\n");
	 			}
	 			
	 			String resString = sb.toString();
                // The key joins user and training, e.g. user 12 and training 345 give
                // trainingSolved12-345. It is written whenever the body could be read, whatever
                // the HTTP status; commit writes synchronously.
                SharedPreferences prefs = Globals.getSharedPreferences();
                String key = "trainingSolved" + Globals.userid + "-" + trainingsId;
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean(key, true);
                prefEditor.commit();
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 			error = NETWORK_ERROR;
	 		} finally {
	 			try {
	 				reader.close();
	 				is.close();
	 			} catch (IOException e) {
	 				e.printStackTrace();
	 				error = NETWORK_ERROR;
	 			}
	 		}
	 		
	 		// Reached even when reading the body failed. The caller gets an empty result either
	 		// way.
	 		if (activity != null)
	 		    activity.processAsyncResult(tag, "");
	 	    else
	 		if (listActivity != null)
	 		    listActivity.processAsyncResult(tag, "");
	     		ClientConnectionManager m = httpclient.getConnectionManager();
	     		m.shutdown();
	     		error = NO_ERROR;
		 }  
	     
	 
	 } 
	 catch (Exception e)
		{
		 	e.printStackTrace();
		 	error = NETWORK_ERROR;
		} 
 } 
 
 /**
  * Walks every element of every frame of Globals.T. Each non-standard background that
  * Globals.resAvailable does not know yet is uploaded with sendData, and Globals.addRes then
  * records it with its new id.
  */
 public void copyRessources(){
	 	Training t = Globals.T;
		for (int i = 0; i < t.frames.size(); i++){ 
			Content selectedItem = t.frames.get(i);					
			for(Element e:selectedItem.elements){
				if (e.type==Element.TYPE_BACKGROUND){
					Background bg = e.background;
					// The video and picture branches do the same thing. sendData decides on its
					// own which of the two media to send.
					if ( !bg.isStandard()){
					if(bg.video.length()>0){
					if(!Globals.resAvailable(bg))
					{
						// sendData makes blocking network calls, so this method must run off the
						// UI thread, as it does from PostTraining inside doInBackground.
						bg.id = sendData(bg);
						Globals.addRes(bg);
					}
					}
					else {
						if (!Globals.resAvailable(bg))
						{
							bg.id = sendData(bg);
							Globals.addRes(bg);
						}
					}
				}
				}
					
			}
		}
	 
 }
 
 /**
  * POSTs the JSON with Basic auth and a JSON content type and returns only the HTTP status code.
  * The body is never read.
  */
 public int postRequest(String path, JSONObject json) throws ClientProtocolException, IOException{
 	
 	HttpClient httpclient = new DefaultHttpClient();
 	StringEntity sentity = new StringEntity(json.toString(), HTTP.UTF_8 );
 	HttpPost postrequest = new HttpPost(path);
       postrequest.setEntity(sentity);

  	 String auth = getAuth();
     postrequest.addHeader("Authorization", "Basic " + auth);
     postrequest.addHeader("Content-type", "application/json");
     HttpResponse response= httpclient.execute(postrequest);
     int rc = response.getStatusLine().getStatusCode();
     ClientConnectionManager m = httpclient.getConnectionManager();
     m.shutdown();
     return rc;

 }
 
 /**
  * Blocking GET with Basic auth that returns the body with a newline after every line. For an
  * error status, getInputStream throws an IOException, which propagates to the caller.
  */
 public static String sendRequest(String ref) throws Exception
	{

		
		URL obj = new URL(ref);
		HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();

		urlConnection.setRequestProperty("Authorization", "Basic " + getAuth());
		
		
		 
			// optional default is GET
		urlConnection.setRequestMethod("GET");
		
		
	 
		BufferedReader in;
		String inputLine;
		StringBuffer response = new StringBuffer();
 
		in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
		while ((inputLine = in.readLine()) != null)	{response.append(inputLine + "\n");};
		in.close();
	 
		return (response.toString());
	}

 
	public void htcPartner() throws Exception
 {

		// The trailing newline added by sendRequest stays in the token. Only the quotes are
		// removed.
		String str = sendRequest(str1).replace("\"", "");
		// The portal page receives the token as a query parameter, so the WebView is logged in
		// without asking for credentials.
		String res = "https://www.trainportal.example/de/app_timeline.html?htcautologin=" + str;
	 
		// View changes must run on the UI thread. This needs webView, listView and htcportal,
		// which onPreExecute sets only when the list activity has the portal view.
		listActivity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(res);
				webView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				htcportal.setText("Trainings");
			}

		});
	}
	
	/**
	 * Registers an IMEI. It POSTs {"imei": str2} to str1, and on HTTP 200 reads str1/str2 back to
	 * get a numeric status for the alert.
	 */
	public void imei() throws Exception
	{

		 JSONObject imei = new JSONObject();
	     imei.put("imei",str2);

	     int rc;
	     rc = postRequest(str1, imei);
	   	  
		 // Any status other than 200, such as 201, takes the rejection branch.
		 if (rc == HttpURLConnection.HTTP_OK)
		 {
			String res = sendRequest(str1 + "/" + str2);
			JSONObject json = new JSONObject(res);
			// Status 100 and 200 each map to their own message. Any other value is shown together
			// with the IMEI.
			int status = json.getInt("status");
		
			listActivity.runOnUiThread(new Runnable() {
				public void run() {
					Globals.stopProgress();
					switch (status)
					{
						case 100: Tools.AlertResponseIMEI("IMEI akzeptiert und wird überprüft", listActivity); break;
						case 200: Tools.AlertResponseIMEI("Erfolgreich hochgeladen", listActivity); break;
						default: Tools.AlertResponseIMEI("Ungültige IMEI erkannt: " + status + " " + str2, listActivity); break;
					}
				}
			});
		 }
		 else {
		 	Tools.AlertResponseIMEI("Ungültige IMEI erkannt: " + str2, listActivity);
		 }
	}
	
 /**
  * Creates a new training on the server (POST) or updates the current one (PUT). Resources are
  * uploaded first; after a create, the server's id is turned into the next local training id and
  * the overview screen opens.
  */
 public void PostTraining(boolean isUpdate) {

	    String content = "";
		String resString = "";
		// Uploads run before the training is sent, so the training content can refer to the
		// resource ids the server has just assigned.
		copyRessources();
		try {
			if (isUpdate) {
				File dir = Globals.getDir();
				// A child path with a leading slash still resolves inside dir, giving
				// dir/.HTC/test.json.
				File jsonFile = new File(dir, "/.HTC/test.json");
				// get json file to post to restserver

				try {
					FileInputStream stream = new FileInputStream(jsonFile);
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY,
							0, fc.size());

					// The file is memory-mapped and decoded with the platform default charset. On
					// a create, content stays an empty string.
					content = Charset.defaultCharset().decode(bb).toString();
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
					error = NETWORK_ERROR;
				}
			}

			// create json file from scratch
			if (isUpdate != true) {

				// 0 stays 0; any other value moves forward by one, e.g. 41 becomes 42 before the
				// training is created.
				if (Globals.nextTrainingID != 0)
					Globals.nextTrainingID++;

				// The model comes from the Device screen's current position, so a create requires
				// listActivity to be a Device.
				Model mod = Globals.models.get(((Device) listActivity).currentModelPos);
				int id = mod.id;
				Globals.T.create(Globals.nextTrainingID, id);
				Globals.T.saveAsJson();
			}

			Training t = Globals.T;
			JSONObject json = new JSONObject();
			json.put("name", t.name);
			json.put("content", content);
			json.put("training_category_id", t.mid);


			HttpClient httpclient = new DefaultHttpClient();
			StringEntity sentity = new StringEntity(json.toString(),
					HTTP.UTF_8);
			HttpResponse response;

			// An update uses PUT on the trainings path plus the id. A create uses POST on the
			// collection path.
			if (isUpdate) {
				String path;
				if (Globals.testmode == true)
					path = TESTTRAINING_PATH + Globals.T.id;
				else
					path = TRAINING_PATH + Globals.T.id;

				HttpPut putrequest = new HttpPut(path);
				putrequest.setEntity(sentity);

				String auth = getAuth();
				putrequest.addHeader("Authorization", "Basic " + auth);

				response = httpclient.execute(putrequest);
			} else {
				String path;
				if (Globals.testmode == true)
					path = TESTTRAINING_PATH;
				else
					path = TRAINING_PATH;

				HttpPost postrequest = new HttpPost(path);

				postrequest.setEntity(sentity);

				String auth = getAuth();
				postrequest.addHeader("Authorization", "Basic " + auth);

				response = httpclient.execute(postrequest);
			}

			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = NETWORK_ERROR;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					error = NETWORK_ERROR;
				}
			}

			resString = sb.toString();
			if (!isUpdate) {		
				
				// The new id is taken from the last slash-separated piece of the body. For a body
				// ending "/trainings/42" plus a newline, that piece is 42 followed by a quote and
				// a newline, and dropping the last two characters leaves 42.
				String[] tmp = resString.split("/");
				String id = tmp[tmp.length-1];
								
				Globals.calculateNextTrainingsID(Integer.parseInt(id.substring(0, id.length() - 2)));
				
				// The current training takes whatever id calculateNextTrainingsID leaves in
				// Globals.nextTrainingID.
				Globals.T.id = Globals.nextTrainingID;
				
 				// Runs the upload pass again now that the training has its id. Resources already
 				// known to Globals.resAvailable are skipped.
 				copyRessources();
 				// A create ends by closing the progress dialog and opening Overview on the UI
 				// thread; it does not call processAsyncResult.
 				listActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Globals.progress.dismiss();
						Intent intent = new Intent(listActivity.getBaseContext(), Overview.class);
						listActivity.startActivityForResult(intent, 0);
					} });	    					
				
			} else {
				// The update result is a 1 followed by the training URL and " \n". For id 7 in
				// production, that is 1, then the trainings path, then 7.
				if (Globals.testmode == true)
					resString = "1" + TESTTRAINING_PATH + Globals.T.id + " \n";
				else
					resString = "1" + TRAINING_PATH + Globals.T.id + " \n";
				if (activity != null)
					activity.processAsyncResult(tag, resString);
				else if (listActivity != null)
					listActivity.processAsyncResult(tag, resString);
			}

			ClientConnectionManager m = httpclient.getConnectionManager();
			m.shutdown();
			error = NO_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			error = NETWORK_ERROR;
		}
	}
 
 /**
  * Downloads the image at str1 into .HTC/Symbol<symbolId>.png under Globals.getDir. The caller is
  * told the file name whether or not the download worked.
  */
 public void LoadPng() {
	FileOutputStream fos = null;
	InputStream is = null;
	String name = "Symbol"+symbolId+".png";
	try {
		URL url = new URL(str1);
		String directory = Globals.getDir().toString();
		is = (InputStream) url.getContent();
		BufferedInputStream bis = new BufferedInputStream(is,23552);
		File file = new File(directory,"/.HTC/"+name);
		fos = new FileOutputStream(file);
		byte[] baf = new byte[23552];
		int actual = 0;            
		// The first pass writes 0 bytes because actual starts at 0. After that, each pass writes
		// the chunk read on the previous pass, until read returns -1.
		while (actual != -1) {		                 
			fos.write(baf, 0, actual);			                  		
			actual = bis.read(baf, 0, baf.length); 
		}  
		error = NO_ERROR;
	} catch (FileNotFoundException e) {
		e.printStackTrace();
		// A missing resource or a file that cannot be created counts as NO_ERROR, so callers
		// should check that the file exists.
		error = NO_ERROR;
	} catch (Exception e) {
		e.printStackTrace();
		error = NETWORK_ERROR;
	} finally {
		
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception exc) {
			}
		} 
		if (is != null) {
			try {
				is.close();
			} catch (Exception exc) {
			}
		}
		// Runs in finally, so the callback happens after success and after every caught failure
		// alike.
		if (activity != null)
		    activity.processAsyncResult(tag,name);
		else
		if (listActivity != null)
		    listActivity.processAsyncResult(tag,name);
	}
}
 
 
/**
 * Downloads str1 into .HTC/<str2> under Globals.getDir, with a 30-second connect timeout and no
 * read timeout. It then calls back with an empty result whatever the outcome, leaving the outcome
 * in error.
 */
public void LoadRes() {
String directory = Globals.getDir().toString();
FileOutputStream fos = null;
InputStream is = null;

try {
	URL url = new URL(str1);
 
	URLConnection uc = url.openConnection();
	uc.setConnectTimeout(30000);
	is = uc.getInputStream();
	BufferedInputStream bis = new BufferedInputStream(is,23552);
	// Like LoadPng's file name, the leading slash is resolved inside the directory.
	File file = new File(directory,"/.HTC/"+str2);
	fos = new FileOutputStream(file);
	byte[] baf = new byte[23552];
	int actual = 0;            
	while (actual != -1) {		                 
		fos.write(baf, 0, actual);			                  		
		actual = bis.read(baf, 0, baf.length); 
	}  
	fos.close();
	error = NO_ERROR;
} catch (Exception e) {
	e.printStackTrace();
	error = NETWORK_ERROR;
} finally {
	if (fos != null) {
		try {
			fos.close();
		} catch (Exception exc) {
		}
	}
	if (is != null) {
		try {
			is.close();
		} catch (Exception exc) {
		}
	}
}
// Outside the try, so a failed download still reaches the caller, with error set to NETWORK_ERROR.
if (activity != null)
    activity.processAsyncResult(tag, "");
else
if (listActivity != null)
    listActivity.processAsyncResult(tag, "");
}

/**
 * GET on the URL in str1 with Basic auth. The body, with a newline after every line, goes to the
 * caller's processAsyncResult with the tag.
 */
public void Query() {
	InputStream is = null;
	HttpClient httpClient = new DefaultHttpClient();		
	
	HttpResponse httpResponse = null;
	// Only spaces are encoded, e.g. a b becomes a%20b. str1 itself is changed, so the SALES
	// comparison below sees the encoded form, which matches because SALES has no spaces.
	str1 = str1.replace(" ", "%20");

	HttpGet request = new HttpGet(str1);
	String auth = getAuth();
	request.addHeader("Authorization", "Basic " + auth);
	
	try {
		// A failed execute sets SERVER_ERROR. Because the response stays null, the finally block
		// returns before reading anything.
		httpResponse = httpClient.execute(request);
	} catch (Exception e) {
		e.printStackTrace();
		error = SERVER_ERROR;
	} finally {
		// Without a response, the server error set above is all there is to hand on.
		if (httpResponse == null)
			return;
		HttpEntity entity = httpResponse.getEntity();
		try {
			is = entity.getContent();

		} catch (Exception e) 
		{
			e.printStackTrace();
			error = SERVER_ERROR;
		} finally
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			// The result is only delivered when reading and closing succeeded
			boolean complete = false;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				complete = true;
			} catch (IOException e) {
				e.printStackTrace();
				error = NETWORK_ERROR;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					error = NETWORK_ERROR;
					complete = false;
				}
			}

			if (complete)
			{
				String resString = sb.toString();
				
				// The sales points request hands no result to the activity
				if (!(str1.equals(SALES)))
				{
					if (activity != null)
					{
						activity.processAsyncResult(tag, resString);
					}
					else if (listActivity != null)
					{
						listActivity.processAsyncResult(tag, resString);
					}
				}
				// The connection manager is shut down and error cleared only when the body was
				// fully read and closed.
				ClientConnectionManager m = httpClient.getConnectionManager();
				m.shutdown();
				error = NO_ERROR;
			}
		}
	}
}

 /**
  * Loads the signed-in user's profile JSON from ref, sets Globals.name and the sales points, and
  * shows both on the list screen. Lines are joined without separators before parsing.
  */
 public void GetDataFrom(String ref) throws Exception
	{

		
		URL obj = new URL(ref);
		HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();

		urlConnection.setRequestProperty("Authorization", "Basic " + getAuth());
		
		
		 
			// optional default is GET
		urlConnection.setRequestMethod("GET");
		
		
	 
		BufferedReader in;
		String inputLine;
		StringBuffer response = new StringBuffer();
 
		in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
		while ((inputLine = in.readLine()) != null)	{response.append(inputLine);};
		in.close();
	 
	JSONObject o = new JSONObject(response.toString());

	// A non-null name field marks a worker. Otherwise firstname and lastname are joined with a
	// space, and without either field the name becomes USER.
	if (! o.isNull("name")) 
	{
	    Globals.name = (String) o.get("name");
	    Globals.isWorker = true;
	}
	else if (! o.isNull("firstname"))
		{Globals.name = (String) o.get("firstname") + " "+ (String) o.get("lastname");
		 Globals.sales_points = Integer.parseInt((String) o.get("sales_points"));}
	else Globals.name = "USER";

	// Overrides the value parsed above. getInt accepts a number or a numeric string, and a missing
	// field throws JSONException, which Login's inner catch reports as wrong credentials.
	Globals.sales_points = o.getInt("sales_points");

	// Needs views with ids name and Sales in the list screen. The update is posted to the UI
	// thread because this runs in the background.
	if (listActivity != null)
		listActivity.runOnUiThread(new Runnable() {
			public void run() {
				TextView textname = (TextView) listActivity
						.findViewById(R.id.name);
				textname.setText(Globals.name);

				TextView sales = (TextView) listActivity.findViewById(R.id.Sales);
				sales.setText(Globals.sales_points + " HTC Sales Points");
			}
		});
	
	}

 /**
  * Signs in with str1 and str2. A username prefixed TEST: switches every later request to the test
  * server, e.g. TEST:user1 signs in as user1 in test mode.
  */
 public void Login() {
	String username = str1;
	String password = str2;
	Globals.coins_status="";
	
     
	try 
	{ 
		if (username.startsWith("TEST:")) 
		{
		    Globals.testmode = true;
		    username = username.replaceFirst("TEST:","");
		}
		else
		    	Globals.testmode = false;
		
		String serverurl;
		
		if (Globals.testmode == true) serverurl = TESTAUTH_PATH;
		else serverurl = AUTH_PATH;
    
		// Stored before the request because getAuth reads the credentials from Globals.
		Globals.username = username;
		Globals.password = password;
	
		URL url = new URL(serverurl);
     
		URLConnection urlConnection = url.openConnection();
		
		// Without an explicit method this is a GET. Its body is the quoted URL of the user's own
		// resource.
		urlConnection.setRequestProperty("Authorization", "Basic " + getAuth());

		try 
		{		 
		    InputStream is = urlConnection.getInputStream();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder str = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {str.append(line + "\n");}
		    		    		    		    		    
		    is.close();      
		    String ret = str.toString();
		    Globals.userurl=ret;
		    // Globals.userurl keeps the raw body. The local copy loses its quotes and newlines and
		    // gets its spaces encoded, so it can be opened as a URL.
		    ret = ret.replaceAll("\"", "");
		    ret = ret.replaceAll("\n", "");
                    ret = ret.replaceAll(" ","%20");

                    GetDataFrom(ret);

		    String delimiter = "/";

		    String[] arr = ret.split(delimiter);
		    // The user id is the last path segment, e.g. a URL ending people/17 gives 17. A
		    // non-numeric tail throws and is reported as wrong credentials.
		    Globals.userid = Integer.parseInt(arr[arr.length -1]);		    
		    Globals.username = username;
		    Globals.password = password;

		    // indexOf > 0 needs the marker after the start. A URL with neither marker leaves
		    // usertype unchanged: 1 for workers, 0 for people.
		    if (ret.indexOf("workers/") > 0)
                    {
	    		Globals.usertype = 1;
                    }
		    if (ret.indexOf("people/") > 0)
		    {
		    	Globals.usertype = 0;
		    }
		    
		    // Any exception while reading, parsing or loading the profile ends in
		    // USERNAME_WRONG_OR_PASSORD. Failures while building the URL or opening the connection
		    // reach the outer catch as TIMEOUT.
		    error = LOGIN_SUCCESSFUL;

		} catch (Exception ex) 
		{
		    ex.printStackTrace();
		    error = USERNAME_WRONG_OR_PASSORD;
		}      
	} catch (Exception e) 
          {
	    e.printStackTrace();
	    error = TIMEOUT;
	}
 }
 
 /**
  * Asks Globals.checkUpdate against the test or production path and keeps the returned code in
  * error, which onPostExecute turns into showing or hiding the update notification.
  */
 public boolean checkUpdate(String lastUpdate)
 {
	 String path;
     if (Globals.testmode == true) 
    	 path = TESTTRAININGSLATEST_UPDATE_PATH;
     else 
    	 path = TRAININGSLATEST_UPDATE_PATH;
     error = Globals.checkUpdate(lastUpdate, path);
     return error == UPDATES_AVAILABLE;
 }
 
/**
 * POSTs the ids string unchanged as the body to the bundle endpoint and passes the whole response
 * body to the caller. Any failure sets TIMEOUT.
 */
public void bundleRequest(String ids)
{
	try 
	{
		String serverurl;
	    if (Globals.testmode == true)
	    	serverurl = TESTTRAININGBUNDLE_PATH;
	    else 
	    	serverurl = TRAININGBUNDLE_PATH;
    	    
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost postrequest = new HttpPost(serverurl);
	    StringEntity sentity = new StringEntity(ids, HTTP.UTF_8);
	    postrequest.setEntity(sentity);
	    String auth = getAuth();
	 
	    postrequest.addHeader("Authorization", "Basic " + auth);
	    
	    HttpResponse response = httpclient.execute(postrequest);

	    HttpEntity entity = response.getEntity();
    
	    // Reads the whole entity into a string, which also releases the connection.
	    String entityString = EntityUtils.toString(entity);
	    
	    if (activity != null)
	    	activity.processAsyncResult(tag,entityString);
	    else
	    	if (listActivity != null)
	    		listActivity.processAsyncResult(tag,entityString);
	    
	    
	} 
	catch (Exception e)
	{
		e.printStackTrace();
	    error = TIMEOUT;
	}
	
}

/**
 * Collects /trainings/<id>/success entries without duplicates, e.g. id 5 gives
 * /trainings/5/success. When position equals length, the array is also written to the
 * Globals.bundle_request cache file. A position greater than length does nothing.
 */
public void cacheRequest(int position, int length, int training_id, JSONArray training_ids)
{
		String save_data = "";
     
     if (position < length)
     {
    	 if (noDuplicate(training_id, training_ids) == true)
    	 training_ids.put("/trainings/" + training_id + "/success");
     }
     
     if (position == length)
     {
    	 if (noDuplicate(training_id, training_ids) == true)
    		 training_ids.put("/trainings/" + training_id + "/success");
    	 // cache training IDs as file
    	 save_data = training_ids.toString();
    	 if (save_data != null)
    		 Globals.cacheFile(Globals.bundle_request, save_data);
     }
}

/**
 * Linear scan that returns false if the exact entry is already present. Unreadable entries are
 * logged and skipped. Filling n entries one by one therefore costs O(n²) string comparisons.
 */
public boolean noDuplicate(int training_id, JSONArray training_ids)
{
	 boolean result = true;
	 for (int i=0; i < training_ids.length(); i++)
	 {
		 try {
			String entry = training_ids.getString(i);
			if (entry.equals("/trainings/" + training_id + "/success"))
				result = false;
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		}
	 }
	 return(result);
}

/**
 * Downloads the thumbnail image that YouTube publishes for the video id, rotates it by 90 degrees
 * and saves it as <id>.jpg in Globals.path on external storage. Then it calls back to the list
 * screen.
 */
public void loadYtThumbnail(String ytId)
{
	URL newurl = null;
	// A 1×1 bitmap stands in when opening the connection throws, so the rotate and save steps
	// still have an image.
	Bitmap ytThumbnail = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
  
	try {
	newurl = new URL("http://img.youtube.com/vi/" + ytId + "/0.jpg");
	} catch (MalformedURLException e) {
		e.printStackTrace();
		Log.e("MalformedURLException","Exception in loadYtThumbnail new URL");
	}
    
	if (newurl != null)
	{
		try {
		ytThumbnail = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());   
		} catch (IOException e){
		    e.printStackTrace();
		    Log.e("IOException","Fehler beim Einlesen der Url");
		}

		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Globals.path ,  ytId + ".jpg");
		
		if (file != null)
		{
			try {
				FileOutputStream fOut = new FileOutputStream(file);
				// Save thumbnail as rotationally correct bitmap
				Matrix matrix = new Matrix();
		      	// With filtering on, createBitmap swaps the dimensions for a 90-degree turn, e.g.
		      	// 480×360 becomes 360×480.
		      	matrix.postRotate(90);
		      	Bitmap rotatedBitmap=Bitmap.createBitmap(ytThumbnail, 0, 0, ytThumbnail.getWidth(), ytThumbnail.getHeight(), matrix, true);
		      	
		      	// Quality 100 is the highest JPEG setting. The file is flushed and closed before
		      	// the callback.
		      	rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		      	fOut.flush();
				fOut.close();
			}
			catch (Exception e) {e.printStackTrace();}	

		} 
		else {Log.e("NullPointerException","Die Datei konnte auf der SD Karte nicht erzeugt werden.");}
	} else {Log.e("setThumbnail","falsche Url");}
	
	// Called on every path, including a bad URL, so this tag needs a list-activity constructor.
	listActivity.processAsyncResult(tag, "");
	
} 

}
