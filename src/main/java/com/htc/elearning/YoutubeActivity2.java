/*
 * Plays full screen the video named by the background video_url of the current content's element,
 * without tracking progress. onCreate adds a player fragment and starts its initialization with
 * this activity as callback, and onInitializationSuccess looks up the element through Globals,
 * attaches the listeners and cues the video. Of the listener methods, only onError acts, by
 * showing a toast, so nothing records whether the video was watched and no result is set.
 */
package com.htc.elearning;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YoutubeActivity2 extends FragmentActivity implements YouTubePlayer.OnInitializedListener {
	private YouTubePlayerSupportFragment youTubePlayerFragment;
	public YouTubePlayer yt_player;
	private YtPlaybackEventListener playbackEventListener;
	public final class YtPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

		boolean[] is_video_watched;
		
		@Override
		public void onBuffering(boolean isBuffering) {
			
		}

		@Override
		public void onPaused() {
		}

		@Override
		public void onPlaying() {
		}

		@Override
		public void onSeekTo(int newPositionMillis) {
			
		}

		@Override
		public void onStopped() {
		}
		
		
		
	}
	private MyPlayerStateChangeListener ytPlayerStateChangeListener;
	public static int element;
	public int checkpoint_timespan = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// These are built before initialize so they exist when onInitializationSuccess attaches
		// them.
		playbackEventListener = new YtPlaybackEventListener();
		ytPlayerStateChangeListener = new MyPlayerStateChangeListener();
		
		setContentView(R.layout.editor);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
		youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
		// Back never pops this entry, since onBackPressed finishes without calling super.
		ft.addToBackStack(null);
		ft.add(R.id.ytspace, youTubePlayerFragment);
		ft.commit();

	}
	
	private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

		public boolean[] is_video_watched;
		
		@Override
		public void onAdStarted() {
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason) {
			Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Es ist ein Fehler aufgetreten. M\ufffd\ufffdglicherweise ist ihre Youtube-ID nicht korrekt.", Toast.LENGTH_LONG);
			wrong_input_toast.show();
		}

		@Override
		public void onLoaded(String videoId) {
			
		}

		@Override
		public void onLoading() {
			
		}

		@Override
		public void onVideoEnded() {
		}

		@Override
		public void onVideoStarted() {
		}
		
	}
	
/* METHODS */	
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult youTubeInitializationResult) {
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		player.setFullscreen(true); 
		
		// On a restore nothing here runs: no listeners are attached and nothing is cued.
		if(!wasRestored) {
			int yt_index = Globals.getYoutubeVideoIndex();
			// An index of -1 means no video element exists, so a toast is shown and the activity
			// finishes.
			if (yt_index != -1) {
	        	
				Element youtube_elem = Globals.T.getAktContent().elements.get(yt_index);
	        	// The background video_url is passed to cueVideo as the video id, and an empty one
	        	// ends the activity with a toast.
	        	if(!youtube_elem.background.video_url.equals("")) {  
	        		player.setPlaybackEventListener(playbackEventListener);
	        		player.setPlayerStateChangeListener(ytPlayerStateChangeListener);
	        		player.cueVideo(youtube_elem.background.video_url);
	        	} else {
	        		Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Die ID eines Youtube Videos darf nicht leer sein.", Toast.LENGTH_LONG);
	     			wrong_input_toast.show();
	     			finish();
	        	}
			} else {
				Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Es ist kein Youtube Element vorhanden. Bitte f\u00fcge es ein Youtube Video ein.", Toast.LENGTH_LONG);
     			wrong_input_toast.show();
     			finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unlike YoutubeActivity, this sets no result before finishing.
		finish();
			
	}
	
}
