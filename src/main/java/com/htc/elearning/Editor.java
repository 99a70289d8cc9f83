/*
 * Steps a learner through the frames of the training held in Globals.T and rebuilds the screen for
 * each frame from its elements: a background picture or video, symbols, text fields, click areas
 * and video links. updateScreen clears the per-frame view lists and the layout, adds new views,
 * sets the state of the navigation buttons and starts a one-second timer. The timer's handler uses
 * the ticks to reveal delayed symbols and texts and to turn on the next button once timeToWait has
 * passed. When Globals.T has no further frame, a congratulation dialog appears. For user type 0
 * its button asks the server whether a success is recorded, and the request replies arriving in
 * processAsyncResult lead to handlers that finish the activity; other user types store a flag in
 * shared preferences and close.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds both the views of the frame on screen and the state that gates navigation; every
 * navigation path funnels through updateScreen.
 */
public class Editor extends CustomActivity {
    public Button edit, lock, close;
    public TextView headline;
    public VideoView video, ytPlayer;
    public CustomRelativeLayout editorLayout;
    public Button previousFrame, nextFrame, play;
    public ImageView play_button;
    public ProgressBar progressBar;
    public TextView progressText;
    public Context context;
    public Fragment yteditorvideo;
    public int bmHeight, bmWidth;
    /**
     * The click listeners act only when these flags are true; the button drawables just mirror
     * them.
     */
    boolean nextActive = false, previousActive = false;
    /**
     * Seconds of focused display since the frame was shown, reset by startTimer and before each
     * navigation, and compared against element delays and timeToWait.
     */
    int time;
    Timer timer = null;
    /**
     * Playback position saved in onPause and restored in onResume.
     */
    private int curPos;
    /**
     * Per-frame view lists, emptied and refilled by updateScreen and read by the timer handler,
     * updateNextFrame and onActivityResult.
     */
    public ArrayList<TouchScaleTextView> clickrects = new ArrayList<TouchScaleTextView>();
    public ArrayList<TouchImageView> symbols = new ArrayList<TouchImageView>();
    public ArrayList<TouchTextView> textboxes = new ArrayList<TouchTextView>();
    public ArrayList<AspectRatioImageView> backgrounds = new ArrayList<AspectRatioImageView>();
    public ArrayList<TouchVideoView> ytvideos = new ArrayList<TouchVideoView>();
    public ArrayList<TouchWebView> websites = new ArrayList<TouchWebView>();
	/**
	 * Minimum number of focused seconds a frame stays up before the timer may enable the next
	 * button; onCreate lowers it to 1 in test mode.
	 */
	public int timeToWait = 5;
	/**
	 * Lets the anonymous handler below ask this activity for window focus.
	 */
	public final Editor self = this;
	/**
	 * View id given to the play button, so updateScreen can find it on the next frame and remove
	 * it.
	 */
	private static final int PLAY_BUTTON = 0;

	/**
	 * Set from the GET_SUCCESSDATE reply and read by checkSuccess.
	 */
	private boolean training_success; // server
	// The player of a video background shown on a card that is not writable.
	private MediaPlayer backgroundPlayer;


	
	/**
	 * Sent from the next button once Globals.T has no further frame. The handler is created with
	 * the activity, so the dialog is built on the UI thread.
	 */
	Handler trainingSuccess = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 // Shows the congratulation dialog. For user type 0 its button checks for a success on
			 // record (tag 16) before the result is posted (tag 15); others post it here.
			 if (Globals.usertype != 0)
				 new HTTPRequest(Globals.ctx,HTTPRequest.POST_RESULT,"").execute((Void) null);
			 Alert(context);

			 
		 }
	};

	
	
	    /**
	     * Runs after the GET_SUCCESSDATE reply. With no success on record it posts the result,
	     * whose reply reaches updateResult; with a success already recorded it stops the progress
	     * shown by Server_GetSuccessDate and closes without posting, so updateResult never adds
	     * coins.
	     */
	    Handler checkSuccess = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	if(!training_success)
	        		{
	        		Server_PostResult();
	        		
	        		}
	        	else
	        	{

	        	 
	        	 Globals.stopProgress();
	        	 finish();
	        	}
	         }
	    };
	    
	    /**
	     * Runs for a POST_RESULT reply: it adds the training's coins to the running total, ends
	     * the progress display and closes the editor.
	     */
	    Handler updateResult = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	Globals.coins += Globals.T.coins;
	        	Globals.stopProgress();
	        	finish();
	         }
	    };
	
	    /**
	     * Timer für die verzögerte Anzeige von Symbolen und Texten
	     */
	    Handler timeHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	// Ticks that arrive while another window holds focus, such as the video activity
	        	// started for a frame, are ignored, so time advances only while the frame is in
	        	// front.
	        	if (self.hasWindowFocus()) {
	    	    	
	    			
	            	// With a symbol whose delay is 3, the third focused tick brings time to 3 and
	            	// checkDelaySymbol shows it.
	            	time++;
	     	    						
	                // Stays true only if every text field and symbol is visible and the background
	                // video is not playing.
	                boolean check_delay = true;
	             		    					 
	    			// Textbox delay check
	                for (TouchTextView t : textboxes) {
	                	// The check also sets visibility, which is how delayed items appear; the
	                	// loop keeps going after a false result so that every item is updated.
	                	if (!checkDelayTextField(t))
	                		check_delay = false;
	                }
	         		
	             // symbol delay check
	    			 for (TouchImageView s : symbols) {
	    				
	    			 if (!checkDelaySymbol(s))
                  		check_delay = false;
	     					    
	                 }
	    			 
	    			 // A background video that is still playing holds the next button back until
	    			 // it stops.
	    			 if (video != null) {
	    				 if (video.isPlaying())
	    					 check_delay = false;
	    			 }
	    			 
	    // special case for the last frame
	    			 if(!check_delay && Globals.T.lastFrame()) 
	    					check_delay = true;
	            		
	   			   	 // Runs after the last-frame exception, so an unwatched video on element 0
	   			   	 // blocks the button even on the last frame.
	   			   	 if (Globals.T.getAktContent().elements.get(0).ytvideo != null && !Globals.T.getAktContent().elements.get(0).ytvideo.completely_watched)
	            		check_delay = false;
	            	
	    			    
	    			   		
	            	// Only ever turns the button on. A frame with click areas is never enabled
	            	// here. Example: with timeToWait 5 and nothing delayed, the fifth focused tick
	            	// turns it on.
	            	if(!nextActive && (time >= timeToWait) && check_delay)
						if (clickrects.isEmpty()) {				
							nextActive = true;
            	      		nextFrame.setBackgroundResource(R.drawable.btn_right_on);
						}
						
					
	        	}
	        
	        }
	    };
	    
	    /**
	     * Trainingserfolg beim Server abrufen
	     */
	    void Server_GetSuccessDate() {
	    	// The progress stays up until checkSuccess or updateResult stops it.
	    	Globals.startProgress(this,getString(R.string.dialog_update_success));
	    	String path;
	    	
	    	// Test mode selects the test server; in both cases the path ends in the training id
	    	// and a success segment.
	    	if (Globals.testmode)
	    		path = "http://test.elearning.example/centraldb/api/trainings/"+Globals.T.id +"/success";
	    	else path = "http://www.elearning.example/centraldb/api/trainings/"+Globals.T.id+"/success";
	    	// The reply comes back through processAsyncResult with tag GET_SUCCESSDATE.
	    	new HTTPRequest(this,HTTPRequest.GET_SUCCESSDATE,path,"").execute((Void) null);
	    }
	    
	    /**
	     * Punkte beim Server updaten
	     */
	    void Server_PostResult() {
	    	// The reply comes back with tag POST_RESULT and is handled by updateResult.
	    	new HTTPRequest(this,HTTPRequest.POST_RESULT,"","").execute((Void) null);
	    	}

	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
         
	    // skip the editor setup when created through EditorForWebsites
	    
	    StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
	        // Set when any frame of the current call stack belongs to EditorForWebsites; in that
	        // case only super.onCreate runs here and none of the views below are set up.
	        boolean called_by_website_editor = false;
	        
	        for (StackTraceElement element : stacktrace) {
	            if ("com.htc.elearning.EditorForWebsites".equals(element.getClassName()))
	               called_by_website_editor = true;
	        }
	    
	       
	          
	    	
	        super.onCreate(savedInstanceState);
	        
if (!called_by_website_editor) {	       
	        // Kept for the Alert call in trainingSuccess.
	        context = this;    
	     // shorter time to wait in test mode
	        if(Globals.testmode)timeToWait = 1;
	        	        
	        Window win = getWindow();
	        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // Window features must be requested before setContentView below, because Android
	        // rejects the request once content has been added.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        requestWindowFeature(Window.FEATURE_PROGRESS);
	       
	            
	        setContentView(R.layout.editor);
	     	        
	        setTitle(R.string.text_device_title);        
	        
	        
	        createEditButton();      
	        createLockButton();
	        super.createHeadline();
	        super.createEditorText();
	        super.updatePencil();
	        super.updateLock();
	        
	        /**
	         * Button für den nächsten Frame
	         */
	        nextFrame = (Button) findViewById(R.id.buttonRight);
	        // When Globals.T.nextFrame reports a further frame, time is reset and the screen
	        // rebuilt; otherwise the end has been reached and the success dialog is triggered.
	        nextFrame.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (nextActive) {
	                    if (Globals.T.nextFrame()) {
	                    	time = 0;
	                        updateScreen();                 
	                    } else {
	                    	trainingSuccess.sendMessage(trainingSuccess.obtainMessage());
	                    }
	                }
	            }
	        });
	        
	        /**
	         * Button für den vorherigen Frame
	         */
	        previousFrame = (Button) findViewById(R.id.buttonLeft);
	        // At the first frame previousActive is false, so this listener does nothing there.
	        previousFrame.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (previousActive) {
	                    if (Globals.T.previousFrame()) {
	                        time = 0;
	                        updateScreen();
	                    }
	                }
	            }
	        });
	        
	        progressBar = (ProgressBar)findViewById(R.id.progressBar);
	        // The maximum is the last frame number; updateScreen sets the progress and a text such
	        // as "3/10" for each frame.
	        progressBar.setMax(Globals.T.getLastFrameNumber());
	        
	        progressText = (TextView)findViewById(R.id.progressText);
	        // Kept in a field so updateScreen can reuse it for video backgrounds and onPause and
	        // onResume can keep its position.
	        video = (VideoView)findViewById(R.id.editorvideo);
	        
	        
	        
	        
	        editorLayout = (CustomRelativeLayout) findViewById(R.id.editorLayout);
	        // Gives the layout a reference back to this editor.
	        editorLayout.setEditor(this);
	        
	        // Draws the frame that Globals.T currently points at.
	        updateScreen();
} // end of called_by_website_editor
	    }      

	    
	    /**
	     * Applies one visibility value to every click area marker of the frame.
	     */
	    private void setClickVisibility(int visi) {
	        for (TouchScaleTextView c : clickrects) {
	        	
	            c.setVisibility(visi);
	        }
	    }

	    /**
	     * Click area markers are visible only to an unlocked admin; learners and a locked admin
	     * get them invisible but still laid out.
	     */
	    private void updateClicker() {
	        if (!Globals.isAdmin())
	            setClickVisibility(TextView.INVISIBLE);
	        else if (Globals.locked)
	            setClickVisibility(TextView.INVISIBLE);
	        else
	            setClickVisibility(TextView.VISIBLE);
	    }

	    /**
	     * Derives the next button state from the frame content. On the last frame: if there are
	     * any video views, the watched flag of the last one decides; else click areas turn it off;
	     * else on. On other frames: if element 0 has a video, its watched flag decides; else click
	     * areas turn it off; else on.
	     */
	    private void updateNextFrame() {
	   
	    	// Number of click areas in the current frame's content.
	    	int clickcount = Globals.T.getAktContent().getElementCount(Element.TYPE_CLICKAREA);
	    	
	    	if (Globals.T.lastFrame()) {
	    		   
	    			// updateScreen adds views in reverse element order, so the last entry belongs
	    			// to the video element with the lowest index.
	    			if(ytvideos.size() != 0) {
	    				TouchVideoView yt_video = ytvideos.get(ytvideos.size() - 1);
	    			
		    			if (yt_video.completely_watched){
		    				nextActive = true;
		 	    		    nextFrame.setBackgroundResource(R.drawable.btn_right_on);
		 	    		    
		    			} else {
	    				nextActive = false;
	    				nextFrame.setBackgroundResource(R.drawable.btn_right_off);}
	    			} else if (clickcount > 0) {
	    				nextActive = false;
	    				nextFrame.setBackgroundResource(R.drawable.btn_right_off);
	    			} else {
	    				nextActive = true;
	 	    		    nextFrame.setBackgroundResource(R.drawable.btn_right_on);	    				    				
	    			}
	    		} else {
	    			// frames are not lastframe
	    			if (Globals.T.getAktContent().elements.get(0).ytvideo != null) {
	    				YtVideo yt_video = Globals.T.getAktContent().elements.get(0).ytvideo;
	    					
					if (yt_video.completely_watched){
	    				nextActive = true;
 	    		    nextFrame.setBackgroundResource(R.drawable.btn_right_on);
	    			} else {
	    				nextActive = false;
	    				nextFrame.setBackgroundResource(R.drawable.btn_right_off);
	    			}
					
	    			} else if (clickcount > 0) {
	    				nextActive = false;
	    				nextFrame.setBackgroundResource(R.drawable.btn_right_off);
	    			} else {
	    				nextActive = true;
	 	    		    nextFrame.setBackgroundResource(R.drawable.btn_right_on);
	    			}
	    				
	    		}
	       
	    }

	    /**
	     * Previous is off only on the first frame.
	     */
	    private void updatePreviousFrame() {
	        if (Globals.T.firstFrame()) {
	            previousActive = false;
	            previousFrame.setBackgroundResource(R.drawable.btn_left_off);
	        } else {
	            previousActive = true;
	            previousFrame.setBackgroundResource(R.drawable.btn_left_on);
	        }
	    }
	    
	    /**
	     * platziert Hintergrundbild, Symbole, Mausklicks, Texte und Youtube-Videos
	     */
	    void updateScreen() {
	    	// Reset for every background element, so only the background processed last, which is
	    	// the one with the lowest index, decides whether video.start runs at the end.
	    	boolean videoLoaded = false;
	        Element ele;
	        Bitmap b;
	        
	        
	        // Starts at element 0 and is overwritten by the loop below.
	        ele = Globals.T.getAktContent().elements.get(0);
	        
	        updateLock();
	        updatePencil();
	        progressBar.setProgress(Globals.T.getCurrentFrameNumber());
	        String t = String.valueOf(Globals.T.getCurrentFrameNumber())+"/"+String.valueOf(Globals.T.getLastFrameNumber()); 
	        progressText.setText(t);
	        
	        // Stays at -1 unless a background supplies a size.
	        bmWidth = -1;
	        bmHeight = -1;
	  
	   	    // Emptied so the timer handler and updateNextFrame see only this frame's views.
	   	    backgrounds.clear();
	   	    
	        symbols.clear();
	        
	        textboxes.clear();
	        clickrects.clear();
	        ytvideos.clear();
	        // Any player left from the previous frame is released before this frame may create a
	        // new one.
	        if (backgroundPlayer != null) {
	        	backgroundPlayer.release();
	        	backgroundPlayer = null;
	        }
	        
	        // The play button sits in the outer layout rather than editorLayout, so removeAllViews
	        // below would not remove it.
	        if (findViewById(PLAY_BUTTON)!= null) {
	        	RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.Layout);
	        	relLayout.removeView(play_button);
	        }
	        
	        editorLayout.removeAllViews();
	        
            Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
        	File sdCard = externalLocations.get("sdCard");

            File dir = new File(sdCard, "/.HTC/");

            // Walks from the highest index down, so lower-index elements are added later and drawn
            // on top within the RelativeLayout.
            for (int i = Globals.T.getAktContent().elements.size()-1; i >= 0; i--) {
	           ele = Globals.T.getAktContent().elements.get(i);
	           if (ele.type == Element.TYPE_BACKGROUND) {
	        	   
	                videoLoaded=false;
	                if (ele.background.isVideo()) {
	                	videoLoaded = true;
	                	            		
	                	// The view may be null, for example in the case where onCreate skipped its
	                	// setup.
	                	if (video == null)
	                			video = (VideoView) findViewById(R.id.editorvideo);
		                	
		                Globals.getDir(); 
		                
		                String path = ele.background.video;
                     
	                	File videoFile = new File(path);
	                	try {
	                	// A missing path is retried as a file of the same name in the .HTC folder
	                	// at the root of external storage; for example "/old/place/clip.mp4"
	                	// becomes "<external>/.HTC/clip.mp4".
	                	if(!videoFile.exists()) //check if video paths exists
		                	{
		                	
		                	// fall back to the file of the same name in the .HTC folder on external storage
		                	
		                	    StringBuilder stringBuilder = new StringBuilder();
		                	    
		                	    String original = Environment.getExternalStorageDirectory().getAbsolutePath();
		                	    stringBuilder.append(original );
		                	    stringBuilder.append(File.separator);
		                	    stringBuilder.append(".HTC");
		                	    stringBuilder.append(File.separator);
		                	    stringBuilder.append(videoFile.getName());
		                	    String destination = stringBuilder.toString();
		                	    
		                	    Uri uri = Uri.parse(destination);
		                	
		                	    
		                	    
		                	    video.setVideoURI(uri);
		                	    
			                } else 
			                {
			                		// An existing file plays through the VideoView when the card
			                		// is writable; otherwise a separate MediaPlayer is fed a file
			                		// descriptor and draws on the VideoView's surface.
			                		if (Globals.sdCardWritable()) {
		                				Uri uri = Uri.parse(path);
		                				
		                				video.setVideoURI(uri);
		                			}
		                			else {
		                				SurfaceHolder holder = video.getHolder();
		                				// Before Honeycomb, a surface used for media playback had
		                				// to be of the push-buffers type.
		                				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		                					holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		                				
		                				// The player is stored in backgroundPlayer so the next
		                				// updateScreen or onDestroy releases it.
		                				MediaPlayer player = backgroundPlayer = new MediaPlayer();
		                				
		                				try {
		                					player.setDisplay(holder);
		                					FileInputStream stream = new FileInputStream(path);
		                					player.setDataSource(stream.getFD());
		                					// Closing the stream here relies on the player holding
		                					// its own reference to the descriptor once
		                					// setDataSource returns.
		                					stream.close();
		                					// Preparation runs asynchronously, and playback starts
		                					// only in the onPrepared callback.
		                					player.prepareAsync();
		                					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
												@Override
												public void onPrepared(
														MediaPlayer player) {
													player.start();
												}
		                					});
		                				} catch (Exception e) {	
		                					e.printStackTrace();
		                				}
		                				
		                			}
			               
			                }
	                	// The size is read from the view as it stands, which is 0 before its first
	                	// layout; calculateWorkspace receives whatever values are found here.
	                	bmWidth = video.getWidth();
	                	bmHeight = video.getHeight();
	                	} catch (Exception e) {
		                	e.printStackTrace();
		                }
	                	/* END OF VIDEO PATH */
		                
	                	
	                	Globals.T.calculateWorkspace(bmWidth, bmHeight, false);
	                	
	                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						
						
						// The margins come from the workspace that Globals.T.calculateWorkspace
						// has just derived from the background size.
						params.setMargins((int)Globals.T.left, (int)Globals.T.top, (int)Globals.T.right, (int)Globals.T.bottom);
												
						video.setLayoutParams(params);
	                	
						editorLayout.addView(video);
		                
	                } else {
	                	/* not a video but a picture */
		                if (ele.background.isStandard()) {
		                    // Standard backgrounds use the bundled drawable instead of a file.
		                    b = BitmapFactory.decodeResource(getResources(), R.drawable.test, null);
		                    
		                } else {

		                	Log.d("mt",""+ele.background.picture);                    	
		                	// A custom picture is read from its file when that file exists;
		                	// otherwise the bitmap held in the element is used.
		                	String path = EditHgd.getPath(ele.background.picture);
		                	
		                	
		                	if (new File(path).exists())				                	
		                		b = BitmapFactory.decodeFile(path, null);
		                    else
		                    	b = ele.background.bitmap;
		                }
		                

		                AspectRatioImageView background = new AspectRatioImageView(this);
		               
		                // Copies the element's source fields onto the view.
		                background.picture = ele.background.picture;
		                background.video = ele.background.video;
		                background.is_yt_thumb = new Boolean(ele.background.is_yt_thumb);
		                
		                background.setImageBitmap(b);
		               
		                // only if the background is effectively available
		                if (background.getDrawable().getIntrinsicHeight() > 10 || background.getDrawable().getIntrinsicWidth() > 10) {
		                background.invalidate();
		                background.setVisibility(View.VISIBLE);
		               
		                bmWidth = b.getWidth();
		                bmHeight = b.getHeight();
		              
		                backgrounds.add(background);
		                
		                // The bitmap size sets the workspace that positions the view through its
		                // margins.
		                Globals.T.calculateWorkspace(bmWidth, bmHeight, false);
		                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    					
		    				
		    					params.setMargins((int)Globals.T.left, (int)Globals.T.top, (int)Globals.T.right, (int)Globals.T.bottom);
		    					
		    					background.setLayoutParams(params);
		    					 background.setAdjustViewBounds(false);
		    				     // CENTER_CROP fills the margin box and crops whatever overflows.
		    				     background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    				
		    				
		    				
							editorLayout.addView(background);
		                
		    				// A thumbnail background is rescaled and cropped to the screen and
		    				// gets a play button that opens the video activity.
		    				if (ele.background.is_yt_thumb) 
		    					{scaleBackground(background,b); 
		    					createPlayButton();
		    					}
		    				
		                }
	                }
	            }
	            if (ele.type == Element.TYPE_SYMBOL) {
	            	
	            	
	                // Symbols are read from the .HTC folder under Globals.getDir and placed by the
	                // matrix stored in the element.
	                TouchImageView symbol = new TouchImageView(this);
	                
	                File env = Globals.getDir(); 
	                

	                String path = env + "/.HTC/" + ele.symbol.path;
	              
	               
	               
	                try {
	                	 b = BitmapFactory.decodeFile(path, null);
			             // The MATRIX scale type lets an image matrix position and scale the
			             // bitmap instead of the view fitting it.
			             symbol.setScaleType(ImageView.ScaleType.MATRIX);
			  	       symbol.setImageBitmap(b);
			  	     
			  	       symbol.delay = ele.symbol.delay;
			  	       // Sets the first visibility: a delay above the current time hides the
			  	       // symbol until a later tick shows it.
			  	       checkDelaySymbol(symbol);
			  	     
				  	   symbol.setMatrix(ele.symbol.matrix);
	                
			  	      
		                symbols.add(symbol);
		                
		                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    					symbol.setLayoutParams(params);
	                	       
	                	    	editorLayout.addView(symbol);
			  	} catch (Exception e) {
	               	// Any failure, such as an unreadable file, leaves the symbol out of both the
	               	// list and the layout.
	               	e.printStackTrace();
	               }	
	                	
	            }
	            if (ele.type == Element.TYPE_TEXTFIELD) {
	           
	                TouchTextView textbox = new TouchTextView(this);
	                boolean black = false;
	                
	               
	                // Styles 1 and 4 use the first entry of Globals.rgbcolor as text colour and
	                // the others use white; an unknown style gets the same drawable as style 3.
	                switch(ele.textfield.style) {
	                case 0:
	                    textbox.setBackgroundResource(R.drawable.schwarz);
	                    break;
	                case 1:
	                    textbox.setBackgroundResource(R.drawable.grau);
	                    black=true;
	                    break;
	                case 2:
	                    textbox.setBackgroundResource(R.drawable.gruen);
	                    break;
	                case 3:
	                    textbox.setBackgroundResource(R.drawable.rot);
	                    break;
	                case 4:
	                    textbox.setBackgroundResource(R.drawable.gelb);
	                    black=true;
	                    break;
	                default:
	                    textbox.setBackgroundResource(R.drawable.rot);
	                }
	               
	                textbox.delay = ele.textfield.delay;
	                
	                if(black) textbox.setTextColor(Globals.rgbcolor[0]);
	                else textbox.setTextColor(Color.WHITE);
	               
	               // Same delay rule as for symbols: with time at 0, only a delay of 0 shows at
	               // once.
	               checkDelayTextField(textbox);
	               
	                textboxes.add(textbox);
	                textbox.setTextField(ele.textfield);
	                editorLayout.addView(textbox);
	            }
	            if (ele.type == Element.TYPE_CLICKAREA) {
	               
	                // Markers are added visible here; updateClicker hides them later for anyone
	                // but an unlocked admin.
	                TouchScaleTextView clickrect = new TouchScaleTextView(this);
	                clickrect.setBackgroundResource(R.drawable.marker);
	                clickrects.add(clickrect);
	                clickrect.setRect(ele.clickrect);
	                editorLayout.addView(clickrect);
	               
	            }
	            if (ele.type == Element.TYPE_YTVIDEO) {
		        	   
		        	   
		           // Video elements on a website frame get no view. Otherwise each one opens the
		           // video activity at once with request code 0, and onActivityResult handles the
		           // outcome.
		           if (Globals.T.getAktContent().elements.get(0).type  != Element.TYPE_WEBSITE) {
		               TouchVideoView ytvideo = new TouchVideoView(this);
		               ytvideo.setYtId(ele.ytvideo.ytId);
		               ytvideo.setYtUrl(ele.ytvideo.ytUrl);
		               ytvideo.setWatched(ele.ytvideo.completely_watched);
		               ytvideos.add(ytvideo);
		               
		              
		                
		               Intent intent = new Intent();
				       intent.setComponent(new ComponentName(this.getPackageName(), "com.htc.elearning.YoutubeActivity"));
		       			// Replaces the intent that getIntent returns for this activity.
		       			setIntent(intent);
		       		
		                startActivityForResult(intent,0);
	 
		           }
	              
	               
	            }
	        }
	
	        ele = Globals.T.getAktContent().elements.get(0);
	      
	        // The content-based state is set first; the viewed-frame check after startTimer can
	        // still override it.
	        updateNextFrame();
	        updatePreviousFrame();
	        updateClicker();
	       
	       
	        startTimer();
	       
	        // Frames at or beyond the last viewed one start with next off, so the timer must
	        // enable it. With last viewed 4, frame 2 without click areas or a video on element 0
	        // is on at once, while frame 4 waits.
	        if (Globals.T.getCurrentFrameNumber() >= Globals.T.getLastViewedFrameNumber()) {
                nextActive = false;
                nextFrame.setBackgroundResource(R.drawable.btn_right_off);
            } else {
	            if ((clickrects.isEmpty()) && ( Globals.T.getAktContent().elements.get(0).ytvideo == null)) {
	               
	            	nextActive = true;
	                nextFrame.setBackgroundResource(R.drawable.btn_right_on);
	            }
	        }
	        
	        
	    
	        // Starts only after the video view has been added to the layout, and only if the last
	        // background handled was a video.
	        if (videoLoaded)
        		video.start();
	    
	    }

	  
	    
	    /**
	     * Resets the count and cancels any earlier timer, so one timer ticks per frame: first
	     * after one second, then every second.
	     */
	    private void startTimer() {
	    	time = 0;
	        stopTimer();
	        timer = new Timer();
	        // schedule tick every second
	        timer.schedule(new TimeTick(), 1000, 1000);
	    }

	    /**
	     * Nulling the field lets startTimer and onDestroy call this repeatedly.
	     */
	    private void stopTimer() {
	        if (timer != null) {
	            timer.cancel();
	            timer.purge();
	            timer = null;
	        }
	    }

	    /**
	     * Runs on the timer's own thread and only posts a message, so all view changes happen in
	     * timeHandler on the UI thread.
	     */
	    class TimeTick extends TimerTask {
	    	 
	        @Override
	        public void run() {
	        	 
	        	timeHandler.sendMessage(timeHandler.obtainMessage());
	        }
	    }
	
	/**
	 * Shows the field once its delay is at or below time and otherwise removes it from layout with
	 * GONE; it returns whether the field is visible. With delay 2 it stays gone at time 0 and 1
	 * and appears at 2.
	 */
	private boolean checkDelayTextField(TouchTextView tex) {
		boolean result = false;
		
	if (tex.delay <= time) {
			tex.setVisibility(View.VISIBLE);
			result = true;
			} else {
			  	tex.setVisibility(View.GONE);
	  				}
	    			   	 	
		return result;
	}

	private boolean checkDelaySymbol(TouchImageView sym) {
		boolean result = false;
		
	  	if (sym.delay <= time) {
		  		sym.setVisibility(View.VISIBLE);
		  		result = true;
		  		
		} else sym.setVisibility(View.GONE);				   	
	  		
		return result;
	}

	/**
	 * Back closes the editor at once without posting any result; other keys go to the default
	 * handling.
	 */
	@Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
	    	boolean result = true;
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
   		 		finish();
   	    	}
	    	else 
	    		result = super.onKeyUp(keyCode, event);
		    return result;
	    	
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	// Stopping the timer keeps ticks from arriving after the activity is gone.
	    	stopTimer();
	    	if (backgroundPlayer != null)
	    		backgroundPlayer.release();
	   
	    	// Delete image from memory
            if(backgrounds.size() > 0) {
 	        // Drops the bitmap and touch listener of the first background before an explicit
 	        // garbage collection request.
 	        AspectRatioImageView  background = backgrounds.get(0);
 	   		  background.setOnTouchListener(null);
 	   		background.setImageBitmap(null);
 	   	    } 
            System.gc();
	    	
	    	super.onDestroy();
	    }
	    
	  
	    /**
	     * Receives request replies by tag. For GET_SUCCESSDATE, a reply shorter than 4 characters,
	     * such as "" or "[]", counts as no recorded success, and any longer reply counts as
	     * success.
	     */
	    @Override
	     void processAsyncResult(int tag, String json) {
				
				switch (tag) {
				case HTTPRequest.POST_RESULT: 
					try {					
						
						updateResult.sendMessage(updateResult.obtainMessage());
						
						
						
					} catch (Exception e) {
						e.printStackTrace();	
					}					
					break;
				case HTTPRequest.GET_SUCCESSDATE: 
					try {					
						
						if (json.length()<4)
						training_success = false;
						else training_success=true;
						checkSuccess.sendMessage(checkSuccess.obtainMessage());
						
						
					}catch (Exception e) {
						e.printStackTrace();	
						
					}
					break;
				}
					
				}
	    
	    /**
	    * Anzeigen des Erfolgsalarms
	    * @param context
	    */
	    public void Alert(Context context) {
	    	
	    	// Builds the congratulation dialog from a custom layout without a title.
	    	final Dialog dialog = new Dialog(context);
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.custom_dialog);
	 
	        TextView text = (TextView) dialog.findViewById(R.id.text);
	        text.setText(getString(R.string.alert_congratulation_training_finished));
	        
	        TextView titel = (TextView) dialog.findViewById(R.id.titel);
	        titel.setText(getString(R.string.alert_congratulation));
	     	
	        
	        TextView dialogButton = (TextView) dialog.findViewById(R.id.okbutton);
	      
	        dialogButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	// User type 0 goes through the server and closes later through the handlers.
	            	// Other types store a flag under a key such as "trainingSolved7-12" for user 7
	            	// and training 12, commit it synchronously and close.
	            	if (Globals.usertype == 0)
	            		Server_GetSuccessDate();
	            	else { // Trainingserfolg für spezielle Nutzer in SharedPreferences speichern
	            		String key = "trainingSolved"+Globals.userid+"-"+Integer.valueOf(Globals.T.id).toString();
	            		
	            		SharedPreferences.Editor editor = Globals.getSharedPreferences().edit();
						    			editor.putBoolean(key, true);
						    			editor.commit();
						    			
	            		finish();
	            		
	            	}
	            	dialog.dismiss();
	            	
	            	
	            }
	        });
	 		
	        dialog.show();
	    	
	    }
	    
	    /**
	    * Anzeigen des Erfolgsalarms
	    * @param context
	    */
	    public void AlertOld(Context context) {
	         // Same flow as Alert, but built on a standard AlertDialog, whose button closes the
	         // dialog by itself.
	         AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	         alertDialog.setTitle(getString(R.string.alert_congratulation));
	         alertDialog.setMessage(getString(R.string.alert_congratulation_training_finished));
	         alertDialog.setButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            if (Globals.usertype == 0)
	            	Server_GetSuccessDate();
	            else { // Trainingserfolg für spezielle Nutzer in SharedPreferences speichern
            		String key = "trainingSolved"+Globals.userid+"-"+Integer.valueOf(Globals.T.id).toString();
            		
            		SharedPreferences.Editor editor = Globals.getSharedPreferences().edit();
					    			editor.putBoolean(key, true);
					    			editor.commit();
					    			
            		finish();
            		
            	}
	            	
	            }
	         });
	         alertDialog.show();
	    	}
	  
	    
	    /**
	     * Advances like the next button but without checking nextActive. At the end it posts the
	     * result for non-zero user types before showing the dialog, just as trainingSuccess does.
	     */
	    public void onClickerClicked() {
	        if (Globals.T.nextFrame()) {
	            time = 0;
	            updateScreen();
	        } else {
	        	if (Globals.usertype != 0)
	        		new HTTPRequest(Globals.ctx,HTTPRequest.POST_RESULT,"").execute((Void) null);
	            Alert(this);
	        }
	    }

	    @Override
	    public void onPause() {
	    	super.onPause();
	    	
	    	// Saves the position so onResume can continue from it.
	    	if(video != null && video.canPause()){
	    		curPos = video.getCurrentPosition();
	    		video.pause();
	    	}
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	
	    	// Seeks to the saved position and restarts playback.
	    	if(video != null && video.canPause()){
	    		video.seekTo(curPos);
	    		video.start();
	    	}
	    }
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Result code 1 from the video activity copies the watched flag of element 0 onto the
	        // last video view, then rechecks the next button. A frame without video views (the
	        // thumbnail's play button opened the player) has nothing to copy.
	        if ((requestCode == 0) && (resultCode == 1) && !ytvideos.isEmpty()) {
	        	
	        	// The last view belongs to the lowest-index video element, the same one
	        	// updateNextFrame checks on the last frame.
	        	TouchVideoView t_yt_video = ytvideos.get(ytvideos.size() - 1);
				t_yt_video.setWatched(Globals.T.getAktContent().elements.get(0).ytvideo.completely_watched);
		    
				updateNextFrame();
	        }
	    }
	    
	    /**
	     * Converts dp to pixels by density with rounding: 75 dp at density 1.5 gives 112.5 + 0.5,
	     * so 113 pixels.
	     */
	    public int getPixelsForDevice (int dp) {
	    	final float scale = Globals.getCtx().getResources().getDisplayMetrics().density;
	    	return (int) ((dp) * scale + 0.5f);
	    }
	    
	    
	    /** scale the Videothumbnail as background image into the screen */
	    public void scaleBackground(AspectRatioImageView background,Bitmap b) {
	    
	    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	            	// Zero margins replace the workspace margins that updateScreen set, so the
	            	// thumbnail starts at the top edge.
	            	layoutParams.setMargins(0, 0, 0, 0); 
	            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	            	background.setLayoutParams(layoutParams);
	    	
	    	if(b.getHeight()>0 && b.getWidth()>0) {
	    		
	    		int scaled_height = Globals.screenSizeY -  getPixelsForDevice(40);
	    		int scaled_width  = (int)((float)b.getWidth()/(float)b.getHeight() * scaled_height);
            	
	            Bitmap scaled =  Bitmap.createScaledBitmap(b,scaled_width,scaled_height, false);
	            Bitmap cropped;
	            
	            // A bitmap narrower than the screen is used as scaled, without cropping.
	            if ((scaled_width - Globals.screenSizeX) < 0)
	            	cropped = scaled;
	            else
	            	cropped = Bitmap.createBitmap(scaled,Math.round((scaled_width - Globals.screenSizeX)/2.0f),0,Globals.screenSizeX ,scaled_height);
	               
	            BitmapDrawable  bmd = new BitmapDrawable(cropped);
	            background.setImageDrawable(bmd);
	    	}
	    }
	    
	    /**
	     * Adds a 75 dp play button centred in the outer layout, drawn from the play drawable
	     * rotated by 90 degrees. It carries id PLAY_BUTTON so updateScreen can remove it on the
	     * next frame.
	     */
	    public void createPlayButton() {
	    	RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.Layout);
	    	 
	    	Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.btn_play);
	    	
	    	if( bitmapOrg !=null) {
	    		
	    	Matrix matrix = new Matrix();
	    	    	matrix.postRotate(90);
	    	    	
	    	    	Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
	    	   
	    	if(rotatedBitmap != null) { 	    		
	    	
	    	 play_button = new ImageView(this);
	    	 play_button.setId(PLAY_BUTTON);
			 
			 BitmapDrawable  bmd = new BitmapDrawable(rotatedBitmap);
			
			// set 75 dp for each device 
	    	int pixels=getPixelsForDevice(75);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					pixels,pixels);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			 play_button.setLayoutParams(layoutParams);
			 
			 play_button.setImageDrawable(bmd);
			 
			 relLayout.addView(play_button);
			 
			 play_button.setOnClickListener(new View.OnClickListener() {
				
	    	 @Override
				public void onClick(View v) {
		
	    		 Intent intent = new Intent();
			       intent.setComponent(new ComponentName(getPackageName(), "com.htc.elearning.YoutubeActivity"));
	       			
	                // Uses request code 0, so onActivityResult handles this result like the one
	                // started from updateScreen.
	                startActivityForResult(intent,0);
	                
	                
				}
				}
	    		
			   );
			 
	    	}
	    	}
			 
	    }
	  
	   
	    
	}
