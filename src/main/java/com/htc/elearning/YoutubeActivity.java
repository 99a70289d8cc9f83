/*
 * Plays the YouTube video of the current content's video element full screen and records whether
 * it was watched to the end. onCreate adds a player fragment and starts its initialization, and
 * onInitializationSuccess then looks up the element through Globals, attaches the listeners and
 * cues the video. Once playback starts, a Timer runs a checkpoint task every checkpoint_timespan
 * ms. When the video ends, the element is marked completely watched and the activity finishes, and
 * onDestroy cancels any timers still running.
 */
package com.htc.elearning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.Timer;

public class YoutubeActivity extends FragmentActivity implements YouTubePlayer.OnInitializedListener {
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
	/**
	 * Checkpoint spacing in milliseconds; it is both the timer period and the divisor that sizes
	 * the checkpoint array in onVideoStarted.
	 */
	public int checkpoint_timespan = 10000;

	
	private Timer timer;
	private MonitorCheckpointsTimerTask monitor_checkpoints;
	/**
	 * The element being played, set in onInitializationSuccess and read by onVideoEnded.
	 */
	private Element youtube_elem;
	
/* LIFECYCLE-methods */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// The listeners are built before initialize so they exist when onInitializationSuccess
		// attaches them.
		playbackEventListener = new YtPlaybackEventListener();
		ytPlayerStateChangeListener = new MyPlayerStateChangeListener();
		
		setContentView(R.layout.editor);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
		youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
		// Back never pops this entry, since onBackPressed finishes the activity without calling
		// super.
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
			Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Es ist ein Fehler aufgetreten. Möglicherweise ist ihre Youtube-ID nicht korrekt.", Toast.LENGTH_LONG);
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
			// youtube_elem is the same object held in the content's element list, so the flag is
			// visible there after the activity closes.
			youtube_elem.ytvideo.completely_watched = true;
			
			finishYtActivity();
		}

		@Override
		public void onVideoStarted() {
			// Watches the checkpoints of the video; the last one reports the result (sendResult).
			int duration = yt_player.getDurationMillis();
			timer = new Timer();
			// There is one slot per checkpoint: a 95000 ms video with the 10000 ms span gives
			// 95000 / 10000 + 1 = 10 slots, for offsets 0 through 90000.
			monitor_checkpoints = new MonitorCheckpointsTimerTask(timer, duration, checkpoint_timespan,
					new boolean[duration / checkpoint_timespan + 1], YoutubeActivity.this, 0);
			// The first run is immediate, then one every checkpoint_timespan ms.
			timer.schedule(monitor_checkpoints, 0, checkpoint_timespan);
		}
		
	}

	
/* METHODS */	
	public void sendResult() {
		Intent returnIntent = new Intent();
        // Sets result code 1 with an empty intent but does not finish, so finishing is a separate
        // step.
        setResult(1,returnIntent);    
	}
	
	public void finishYtActivity() {
		finish();
		
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult youTubeInitializationResult) {
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
    	// Kept so that onVideoStarted can read the duration.
    	yt_player = player;
		youtube_elem = new Element(Element.TYPE_YTVIDEO);
		player.setFullscreen(true); 
		
		// On a restore the player keeps its previous state, so only the cue is not set again;
		// the listeners and youtube_elem are needed all the same.
		int yt_index = Globals.getYoutubeVideoIndex();
		// An index of -1 means the current content has no video element, so a toast is shown and
		// the activity finishes.
		if (yt_index != -1) {
        	
			youtube_elem = Globals.T.getAktContent().elements.get(yt_index);
        	// An empty ytId ends the activity with a toast before any listener is attached.
        	if(youtube_elem.ytvideo.ytId.compareTo("") != 0) {  
        		player.setPlaybackEventListener(playbackEventListener);
        		player.setPlayerStateChangeListener(ytPlayerStateChangeListener);
        		if(!wasRestored)
        			player.cueVideo(youtube_elem.ytvideo.ytId);
        	} else {
        		Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Die ID eines Youtube Videos darf nicht leer sein.", Toast.LENGTH_LONG);
     			wrong_input_toast.show();
     			finish();
        	}
		} else {
			Toast wrong_input_toast = Toast.makeText(Globals.getCtx(), "Es ist kein Youtube Element vorhanden. Bitte füge es ein Youtube Video ein.", Toast.LENGTH_LONG);
     			wrong_input_toast.show();
     			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checkpoints of a video left before its end must not go on and mark it watched.
		if (timer != null) {
			// timer stays null if playback never started, so there is nothing to cancel.
			timer.cancel();
			if (monitor_checkpoints.last_timer != null)
				monitor_checkpoints.last_timer.cancel();
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
        // Back reports the same result code 1 as sendResult before finishing.
        setResult(1,returnIntent);  
		
		finish();
			
	}
	
}
