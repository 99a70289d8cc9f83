/*
 * TimerTask, run repeatedly on the given Timer, that samples the YouTube player's position and
 * marks the interval slot containing it in the caller's boolean array. When less than one interval
 * remains, a one-shot LastCheckpointTask on a second timer marks the final slot, records whether
 * every slot was seen, calls sendResult and cancels both timers.
 */
package com.htc.elearning;

import java.util.Timer;
import java.util.TimerTask;

public class MonitorCheckpointsTimerTask extends TimerTask{
	int total_playtime;
	int interval;
	int current_playtime;
	int checkpoints_index;
	Timer last_timer;
	boolean[] spans;
	YoutubeActivity ytActivity;
	Timer timer;
	
	public MonitorCheckpointsTimerTask(Timer t, int total_milliseconds, int checkpoint_interval, boolean[] result, YoutubeActivity ytbActivity, int t_radius) {
		total_playtime = total_milliseconds;
		interval = checkpoint_interval;
		spans = result;
		ytActivity = ytbActivity;
		timer = t;
	}
	
	@Override
	public void run(){
		if(ytActivity.yt_player != null){
			current_playtime = ytActivity.yt_player.getCurrentTimeMillis(); //in milliseconds
			// Integer division already floors: with an interval of 10000 ms, position 25300 gives
			// slot 2.
			checkpoints_index = (int)Math.floor(current_playtime / interval);
			spans[checkpoints_index] = true;
			// With a total of 60000 and an interval of 10000, position 52000 gives 62000 > 60000,
			// so the final checkpoint is scheduled.
			if(current_playtime+interval > total_playtime) {
				checkLastSpan();
			}
		}
	}
	
	public void checkLastSpan(){
		if(ytActivity.yt_player != null){
			current_playtime = ytActivity.yt_player.getCurrentTimeMillis();//in milliseconds
			// The null check ensures only one final task is ever scheduled, even though run keeps
			// firing.
			if(last_timer == null){
				int to_go = Math.max(0, total_playtime - current_playtime - 1000); //in milliseconds
				// schedule the last checkpoint one second before the video ends, or at once when
				// less than a second is left
				last_timer = new Timer();
				last_timer.schedule(new LastCheckpointTask(), to_go);
			}
		}
	}
	
	public void reportVideoWatched(){
		boolean watched = true;
		// The video counts as watched only if every slot was marked.
		for(int i=0; i<spans.length; i++){
			if(!spans[i])
				watched = false;
		}
		Globals.T.getAktContent().elements.get(Globals.getYoutubeVideoIndex()).ytvideo.setWatched(watched);
		ytActivity.sendResult();
	}
	class LastCheckpointTask extends TimerTask {
		  @Override
		  public void run() {
			  	spans[spans.length-1] = true;
			  	last_timer.cancel();
			  	reportVideoWatched();
				timer.cancel();
			    timer.purge();
		  }
		}
}
