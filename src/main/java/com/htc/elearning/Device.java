/*
 * Runs the main device screen that DeviceProcess supplies with its model list, plus a side menu
 * that slides in from the left. The menu is an overlay view moved by an mAnimation object that
 * shares its layout params. A drag handler on the overlay and the menu buttons all open or close
 * it through that object. While the menu is open, the direct children of the underlying layout are
 * disabled. The buttons log out, start an update, toggle the portal web view, load training data,
 * or start a barcode scan. The scan result comes back through onActivityResult, which uploads the
 * scanned code when it has the IMEI shape. At the end of setup, an update starts when the stored
 * user id differs from the current one.
 */
package com.htc.elearning;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.elearning.imei.IntentIntegrator;
import com.htc.elearning.imei.IntentResult;

@SuppressLint("NewApi")
public class Device extends DeviceProcess {

	
	/**
	 * Compared with Globals.username at the end of onCreate; when set and different, an update
	 * starts.
	 */
	private static String user;
	
	/**
	 * Drag threshold in pixels, recomputed on each finger release.
	 */
	int limite;
	float initialTouchX;
	long millis;
	/**
	 * Overlay x and raw finger x at drag start; each move positions the overlay relative to these.
	 */
	int initialX;
	int distance_x; 
	int old_X;
	
	/**
	 * Screen width minus 40, used both as the menu's travel distance and for its closed offset.
	 */
	protected int width;
	IntentIntegrator integrator;
	/**
	 * Calls super.onCreate before setting the layout, so the views looked up in onCreate(Bundle)
	 * exist.
	 */
	public void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		
		
		
	}
	
	/**
	 * Changes only the direct children, not deeper descendants.
	 */
	public static void SetEnableChild(LinearLayout under, boolean enabled){

		for (int i = 0; i < under.getChildCount(); i++) {
		    View child = under.getChildAt(i);
		    child.setEnabled(enabled);
		}
		
	}
	
	
	
	
	@SuppressLint("ResourceAsColor")
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState,R.layout.device);
		activity=this;  
		
		
		checkLogin();
		
		PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE);  
		// Creates the wake lock without acquiring it.
		wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"1");
     	
		Globals.editmode=false;
		
		/* Getting current models and themes visible devices */
		updateModelsandThemes();
		
		
		/* Setting list view to display the installed models */
		ListView listView=getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// Passes the clicked entry's id, and remembers its list position in selected.
				click(values.get(position).id);
				selected = position;
			}

		});
		
		 Display display = getWindowManager().getDefaultDisplay(); 
		 this.width = display.getWidth();
		
		 width=width-40;
		
	
		TextView userid=(TextView) findViewById(R.id.userid);
		userid.setText(Globals.username);
			


	
	final Typeface tf = Typeface.createFromAsset(getAssets(), "chalk.ttf");


	final TextView todoText=(TextView) findViewById(R.id.todoText);
	final TextView todoTrainning=(TextView) findViewById(R.id.todoTraining);
	todoText.setTypeface(tf);
	todoTrainning.setTypeface(tf);
	
	
	
	final View layout=findViewById(R.id.overbackground);
	layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	final AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) layout.getLayoutParams();
    // Moving the overlay left by its full width hides it, which is the menu's closed position. The
    // cast requires the overlay's parent to be an AbsoluteLayout.
    params.x=-width;
	layout.setLayoutParams(params);
	final LinearLayout under=(LinearLayout)findViewById(R.id.underlayout);
	
	// The animation holds the same params object, so its moves and the drag handler's reads of
	// params.x see one position.
	final mAnimation animation = new mAnimation (params,layout);
	animation.setWidth(width);
	
	
	ImageView burger=(ImageView) findViewById(R.id.burger);
	burger.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	animation.startTimer(mAnimation.LEFT_R);
	    	SetEnableChild(under,false);
	    	layout.setBackgroundColor(getResources().getColor(R.color.transparentBgr));
	    }
	});
	
	Button logoutButton=(Button)findViewById(R.id.buttonLogout);
	logoutButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Ignored while a request is running. Otherwise it blanks the stored username and
	    	// coins before returning to the login screen.
	    	if(!Globals.requestActive)
			{
	    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	    		SharedPreferences.Editor editor = preferences.edit();
	    		editor.putString("username","");
	    		editor.putInt("coins",0);
	    		editor.commit();
	    	
	    		Globals.username=null;
	    		Globals.coins=0;
	    		SetEnableChild(under,true);
	    		Intent loginIntent = new Intent(activity, Login.class);
	    		startActivity(loginIntent);
	    		
	    	}	
	    }
	});
	
	
	
	Button updateButton=(Button)findViewById(R.id.buttonDownload);
	updateButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	SetEnableChild(under,true);
	    	animation.startTimer(mAnimation.RIGHT_L);
	    	if(!Globals.requestActive)
	    		startUpdate();	    
	    	
	    }
	});
	
	
	new HTTPRequest(this,HTTPRequest.GET_SALES,"http://www.vendor-portal.example/centraldb_incentive/cdb_incentives/getSalesPoints","").execute((Void) null);
	
	
	TextView sales=(TextView) findViewById(R.id.Sales);
	// Reads Globals.sales_points as it stands when this line runs.
	sales.setText(Globals.sales_points+" Acme Sales Points");
	
		
	final WebView webView=(WebView) findViewById(R.id.ppView);
	webView.setVisibility(View.GONE);
	final Button htcportal=(Button)findViewById(R.id.buttonPortal);
	htcportal.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	SetEnableChild(under,true);
	    	animation.startTimer(mAnimation.RIGHT_L);
	    	// Toggles the portal. A hidden web view triggers a session-login request; a visible
	    	// one is hidden and the list shown again.
	    	if(webView.getVisibility()==View.GONE)
	    	{    
	    		String path="";
	    		if(Globals.isWorker)
	    		{
	    			path="http://www.vendor-portal.example/centraldb/api/workers/SHOP_PERSON_ID/autologin";
	    		}
	    		else
	    		{
	    			path="http://www.vendor-portal.example/centraldb/api/people/SHOP_PERSON_ID/autologin";
	    		}
	    		
	    		// Inserts the user id into the path, so userid 42 gives a path ending in
	    		// /42/autologin.
	    		path = path.replace("SHOP_PERSON_ID",""+Globals.userid);
	    		 
				new HTTPRequest(Device.this,HTTPRequest.GET_SESSION_LOGIN,path,"").execute((Void) null);
	    	}
		    	else
		    	{
		    		webView.setVisibility(View.GONE);
		    		listView.setVisibility(View.VISIBLE);
		    		htcportal.setText("Acme Partner Portal");
		    	}
	    	
	    	
		 
	    	
	    }
	});
	
	

	
	final Button training=(Button)findViewById(R.id.buttonTraining);
	training.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	SetEnableChild(under,true);
	    	animation.startTimer(mAnimation.RIGHT_L);
	    	
	    	boolean is_connected = Globals.checkConnectivity();
	    	if(is_connected)
	    	{
	    		if(!Globals.requestActive)
		    	{
		    		// Training needs at least one installed model; otherwise the user is asked to
		    		// run an update first.
		    		if(Globals.models.size()>0){
		    			Globals.editmode=false;
		    		    Globals.playMode=false;
		    			// Puts the app into locked, non-edit, non-play mode before the training
		    			// requests start.
		    			Globals.locked=true;    		
		    			Globals.modeChanged=true;	    	
		    			if(!Globals.requestActive)
		    				{
		    					Globals.progress = ProgressDialog.show(Device.this, "Loading", "Loading training data");
		    					try
		    						{
		    							new HTTPRequest(Device.this,HTTPRequest.POST_TRAINING,"test.json").execute((Void) null);  
		    							new HTTPRequest(Device.this,HTTPRequest.GET_TRAININGS,"http://www.vendor-portal.example/centraldb/api/trainings/","").execute((Void) null);
		    						}
		    					catch(Exception e){e.getStackTrace();}	        
		    				}
		    		}
		    		else{
		    		Tools.AlertOK("Bitte Update starten.", v.getContext());
		    		}
		    		
		    	}
	    	}
	    	else
	    	{
	    		
	    		Toast noConnectionToast = Toast.makeText(Globals.getCtx(), "Um ein Training anlegen zu können, müssen sie mit dem Internet verbunden sein.", Toast.LENGTH_LONG);
	    		noConnectionToast.show();
	    	}
	    	
	    	
	    }
	});
	
	// A user type of 0 never sees the training button.
	if(Globals.usertype==0)
		training.setVisibility(View.GONE);
	
	integrator = new IntentIntegrator(this);
	Button scanner=(Button)findViewById(R.id.scanner);
	scanner.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	    	SetEnableChild(under,true);
	    	animation.startTimer(mAnimation.RIGHT_L);
	    	integrator.initiateScan();
	    }
	});
	
	TextView textname=(TextView) findViewById(R.id.name);
	textname.setText(Globals.name);
	
	// Lets the user drag the menu. A press stops any running animation and records the start. A
	// move follows the finger but is applied only while x stays at or left of 0. A release
	// animates the menu fully open or closed.
	View.OnTouchListener ontouch=new View.OnTouchListener() {
		
		
	    public boolean onTouch(View v, MotionEvent event) {  	
	    	
	    	
	    	
	    	int action = event.getAction();
	        int actionCode = action & MotionEvent.ACTION_MASK;
	         
	        switch (actionCode) {

	       
	           case MotionEvent.ACTION_DOWN:      
	        	   layout.setBackgroundColor(getResources().getColor(R.color.transparentBgr));
	         	   animation.stoptimertask();
	        	   initialX = params.x; 
	        	   initialTouchX = event.getRawX();
	        	   	     
	        	   SetEnableChild(under,false);
	        		  	    
	           break;   
	           
   		   case MotionEvent.ACTION_MOVE:
   				
   				AbsoluteLayout.LayoutParams params1 = (AbsoluteLayout.LayoutParams) layout.getLayoutParams();
   				params1.x = initialX + (int) (event.getRawX() - initialTouchX);
   					
   				if( params1.x <= 0 ) {
   					layout.setLayoutParams(params1);
   				} 
   				
   			   	break;
           
           case MotionEvent.ACTION_UP: 
        
        	   // With width 600, an open menu gets limit 500 and a closed one 100. A menu dragged
        	   // closed from open reopens unless more than 500 px of it is hidden. A menu opened
        	   // from closed (x = -600) opens only if under 100 px stays hidden, meaning a drag of
        	   // more than 500 px.
        	   if(animation.isOpen())
        		   limite= width*5/6;
        	   else
        		   limite= width/6;
        	   
        	   
          	if(-params.x < limite) 
        	   	{	   	
        		animation.startTimer(mAnimation.LEFT_R);
        	  	layout.setBackgroundColor(getResources().getColor(R.color.transparentBgr));
        	  	
        	   	}
        	else{
        		animation.startTimer(mAnimation.RIGHT_L);
        		SetEnableChild(under,true);
        		}
        	  	
        	break;
 
           

        }  	

	    	 return true;  	
	    }
	};
	    layout.setOnTouchListener(ontouch);
	
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity); 
	    	
	    // Defaults to 0, so the first launch for user 7 compares 0 with 7 and starts an update,
	    // then stores 7.
	    int old = preferences.getInt("current_id",0);
	    
	    if(old!=Globals.userid)
	    	startUpdate();
	    
	    SharedPreferences.Editor editor = preferences.edit();
	      editor.putInt("current_id",Globals.userid);
	      editor.commit();
	      
	    	if(user!=null)
	    	   	if(!user.equals(Globals.username))
	    	   		startUpdate();
	     
	}
	
	private boolean isImei(String imei)
	 {
		 // Checks only the prefix "35" and a length of 15, not that every character is a digit.
		 return imei.startsWith("35") && imei.length() == 15;
	 }
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
 
		// Scans that are cancelled or empty give null contents and are ignored.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		
		
		if (scanningResult != null && scanningResult.getContents() != null) {
			String scanContent = scanningResult.getContents();
			scanningResult.getFormatName();
			
			if(isImei(scanContent))
			{
				Globals.startProgress(this, "Lade IMEI hoch..");
				new HTTPRequest(this,HTTPRequest.POST_IMEI,"http://www.vendor-portal.example/centraldb/api/imeis/",scanContent).execute((Void) null);
			}
			
			else
			{
				// An invalid code restarts the scanner with an error prompt, so scanning repeats
				// until a valid code is read or the scan is cancelled.
				integrator.setPrompt("IMEI ungültig!");
				integrator.initiateScan();
			}
			
		}
	}
		
		
		public class WebModel
		{
			public boolean visible;
	
}
		/**
		 * Loads each clicked link into the same WebView and returns true, so navigation stays
		 * inside the app.
		 */
		private class myWebClient extends WebViewClient
		{
		   @Override
		   public void onPageStarted(WebView view, String url, Bitmap favicon)
		   {
		             super.onPageStarted(view, url, favicon);
		   } 
		 
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view,String url)
		   {
		       view.loadUrl(url);
		            return true;   
		   }
		}      
		  
	
}
