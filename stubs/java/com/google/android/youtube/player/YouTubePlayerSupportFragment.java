// Stand-in for the YouTube Android Player API, which no registry serves. Written for this
// project so its code builds and runs; it is not the real library.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment holding a player. Its view is a TextView showing the cued video id; a tap plays the
 * video, which runs DURATION_MILLIS on the main looper in STEP_MILLIS steps and then ends.
 * The listener given to initialize() gets onInitializationSuccess once the fragment's view exists.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
	// Not final: a test may cue a video of another length.
	public static int DURATION_MILLIS = 3000;
	public static final int STEP_MILLIS = 250;

	private final Player player = new Player();
	private YouTubePlayer.OnInitializedListener listener;

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		this.listener = listener;
		// Already shown: report now, otherwise onActivityCreated does.
		if (getView() != null)
			listener.onInitializationSuccess(this, player, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.play();
			}
		});
		player.setView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (listener != null)
			listener.onInitializationSuccess(this, player, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		player.stop();
		player.setView(null);
	}

	private static class Player implements YouTubePlayer, Runnable {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private TextView view;
		private boolean fullscreen;
		private PlaybackEventListener playbackListener;
		private PlayerStateChangeListener stateListener;
		private String videoId;
		// read by MonitorCheckpointsTimerTask from its Timer thread
		private volatile int position;
		private volatile int duration;

		void setView(TextView v) {
			view = v;
			if (view != null)
				view.setText(videoId == null ? "Video: -" : "Video: " + videoId);
		}

		public void setFullscreen(boolean fullscreen) {
			this.fullscreen = fullscreen;
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playbackListener = listener;
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		public void cueVideo(String id) {
			stop();
			videoId = id;
			position = 0;
			duration = DURATION_MILLIS;
			if (view != null)
				view.setText("Video: " + id);
			if (stateListener != null) {
				stateListener.onLoading();
				stateListener.onLoaded(id);
			}
		}

		public int getCurrentTimeMillis() {
			return position;
		}

		public int getDurationMillis() {
			return duration;
		}

		// A tap starts the cued video from the beginning.
		void play() {
			if (videoId == null)
				return;
			stop();
			position = 0;
			if (stateListener != null)
				stateListener.onVideoStarted();
			if (playbackListener != null)
				playbackListener.onPlaying();
			handler.postDelayed(this, STEP_MILLIS);
		}

		void stop() {
			handler.removeCallbacks(this);
		}

		// One playback step on the main looper.
		public void run() {
			position = Math.min(position + STEP_MILLIS, duration);
			if (position < duration) {
				handler.postDelayed(this, STEP_MILLIS);
				return;
			}
			if (playbackListener != null)
				playbackListener.onStopped();
			if (stateListener != null)
				stateListener.onVideoEnded();
		}
	}
}
