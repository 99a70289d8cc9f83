// Stand-in for the YouTube Android Player API, which no registry serves. Written for this
// project so its code builds and runs; it is not the real library.
package com.google.android.youtube.player;

/**
 * The player handed to OnInitializedListener.onInitializationSuccess. Times are in milliseconds.
 */
public interface YouTubePlayer {

	public interface Provider {
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	public interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	public interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	// The stand-in never reports an error; the type exists for PlayerStateChangeListener.onError.
	public enum ErrorReason {
		UNKNOWN
	}

	void setFullscreen(boolean fullscreen);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	// Loads the video without starting it; the user starts it by tapping the player.
	void cueVideo(String videoId);

	int getCurrentTimeMillis();

	int getDurationMillis();
}
