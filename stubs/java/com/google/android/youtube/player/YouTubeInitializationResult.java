// Stand-in for the YouTube Android Player API, which no registry serves. Written for this
// project so its code builds and runs; it is not the real library.
package com.google.android.youtube.player;

/**
 * Why initialization failed. The stand-in always initializes, so it never reports one; the type
 * exists for OnInitializedListener.onInitializationFailure.
 */
public enum YouTubeInitializationResult {
	UNKNOWN_ERROR
}
