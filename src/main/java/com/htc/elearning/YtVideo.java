/*
 * Holds one YouTube video's id, name, URL, thumbnail and state flags, and maps the id to and from
 * a filename-safe form.
 */
package com.htc.elearning;

import android.graphics.Bitmap;

public class YtVideo {
	
	public String ytId;
	public String ytVideoName;
	public String ytUrl;
	public boolean idEdited;
	public boolean nameEdited;
	public boolean active;
	public Bitmap ytThumbnail;
	public boolean completely_watched;
	
	/**
	 * idEdited and nameEdited keep Java's default of false.
	 */
	public YtVideo() {
		this.ytId = "";
		this.ytVideoName = "Standard";
		this.ytUrl = "";
		this.active = false;
		this.ytThumbnail = null;
		completely_watched = false;
	}
	
	/**
	 * Copies only the id, name, thumbnail and watched flag; ytUrl, active and the edit flags keep
	 * their values.
	 */
	public void copy(YtVideo video) {
		this.ytId = video.ytId;
		this.ytVideoName = video.ytVideoName;
		this.ytThumbnail = video.ytThumbnail;
		this.completely_watched = video.completely_watched;
	}
	
	// replaces '/', '.' and '\' with SLASH, DOT and BACKSLASH
	public String encodeFilename(){
		// For example, "a/b.c" becomes "aSLASHbDOTc".
		return ytId.replace("/", "SLASH").replace(".", "DOT").replace("\\", "BACKSLASH");
	}
	// BACKSLASH first, since it contains SLASH
	public String decodeFilename(String filename){
		return filename.replace("BACKSLASH", "\\").replace("SLASH", "/").replace("DOT", ".");
	}
	
	public void setWatched(boolean watched) {
		this.completely_watched = watched;
	}

}
