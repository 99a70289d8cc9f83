package com.htc.elearning;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Slides a view horizontally by stepping its AbsoluteLayout x on a timer until it reaches 0 or
 * -width.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class mAnimation{
	
	static int LEFT_R = 0;
	// Static and set by setWidth, so every instance uses the last width set. Until then it is 0,
	// the same as LEFT_R.
	static int RIGHT_L;

	private View layout;
	private AbsoluteLayout.LayoutParams params;
	private int width;
	private int direction;
	private int sign = 1;
	  private Timer timer;
	  private TimerTask timerTask;
	  private Handler handler = new Handler();
	  private boolean open;

	//adjust this if you want a faster or slower animation
	private int delay = 6;
	
	private int duration = 500;
	
	public mAnimation(AbsoluteLayout.LayoutParams params, View view){
		this.open = true;
		this.layout = view;
		
		this.params = params;
	}
	
	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		RIGHT_L = -width;
	}
	
	public void startTimer(int direct) {
		
		direction = direct;	
		// Heading for LEFT_R (0) moves right; any other target moves left.
		if(direction == LEFT_R){
			sign =1;
		}else{
			sign = -1;
		}
		timer = new Timer();
		initializeTimerTask();

		//first run after 1 millisecond, then every millisecond
	    timer.schedule(timerTask,1,1);
	}
	
	public void stoptimertask() {
	    // stop the timer, if it's not already null
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
	}
	
	public void initializeTimerTask() {

	    timerTask = new TimerTask() {
	        public void run() {

	            //use a handler to move the layout one step on the UI thread
	            handler.post(new Runnable() {
	                public void run() {
	                		
	                    	// Each tick moves by delay pixels. With delay 6 and width 300, a full
	                    	// slide takes 50 ticks.
	                    	params.x = params.x + sign*delay;
	                    	// The position is clamped to the target so x never overshoots. open
	                    	// becomes false at 0 and true at -width.
	                    	if (direction == LEFT_R && params.x >= direction) {
	                			params.x = direction;
	                    		layout.setLayoutParams(params);	
	                			stoptimertask();
	                			open = false;
	                		}
	                		if (direction == RIGHT_L && params.x <= direction) {
	                			params.x = direction;
	                			layout.setLayoutParams(params);
	                			stoptimertask();
	                			open = true;
	                			layout.setBackgroundColor(layout.getResources().getColor(android.R.color.transparent));
	                		}
	       					// Applied on every tick, including after a clamp.
	       					layout.setLayoutParams(params);
						
	                }
	            });
	        }
	    };
	}
	@SuppressWarnings("unused")
	private void Animation_LtoR(View view){
		ObjectAnimator mAnimator  = ObjectAnimator.ofFloat(view, "translationX", 0, width);
		mAnimator.setDuration(duration);
		mAnimator.start();
		
	}

}
