/*
 * Holds a frame background: a picture path, a video path, a video URL, an id, a YouTube-thumbnail
 * flag and a bitmap cache kept only in memory. getTitel and getBitmap both branch on isStandard,
 * which holds when picture and video are both empty. getBitmap decodes the picture through
 * EditHgd.getPath, scales it and caches the result, which copy leaves untouched.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.StringTokenizer;

public class Background {

	public String picture = ""; // pathname, resolved via EditHgd.getPath
	public String video = "";	// relative pathname
	public String video_url = "";
	public int id = 0;
	public boolean is_yt_thumb = false;

	// not stored in database
	public Bitmap bitmap;

	public void copy(Background bg) {
		picture = bg.picture;
		video = bg.video;
		id = bg.id;
		is_yt_thumb = bg.is_yt_thumb;
		video_url = bg.video_url;
	}

	public String getTitel() {
		String txt = "";
		if (isStandard()) // standard frame
			txt = "Standard";
		else {
			if (picture.length() > 0)
				txt = getPictureName();
			else
				txt = getVideoName();
		}
		return txt;
	}

	public boolean isVideo() {
		return video.length() > 0;
	}

	/**
	 * Keeps the last "/"-separated segment and prefixes the training id, e.g. "pics/a/b.png" with
	 * id 7 gives "7-b.png".
	 */
	public String getPictureName() {
		String txt = "";
		StringTokenizer st = new StringTokenizer(picture, "/");
		while (st.hasMoreTokens())
			txt = st.nextToken();
		txt = Globals.T.id + "-" + txt;

		return txt;
	}

	public String getVideoName() {
		String txt = "";
		StringTokenizer st = new StringTokenizer(video, "/");
		while (st.hasMoreTokens())
			txt = st.nextToken();
		return txt;
	}

	public Boolean isStandard() {
		return picture.length() == 0 && video.length() == 0;
	}

	public Bitmap getBitmap(Context c, int sizex, int sizey) {
		Bitmap b = null;
		if (bitmap != null)
			b = Bitmap.createScaledBitmap(bitmap, sizex, sizey, false);
		else {
			if (!isStandard()) {
				if (picture.length() > 0) {
					String path = EditHgd.getPath(picture);
					try {
						Bitmap tmp = BitmapFactory.decodeFile(path, null);
						b = Bitmap.createScaledBitmap(tmp, sizex, sizey, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Later calls rescale this cached bitmap, and a failed decode leaves it null, so the
			// file is read again next time.
			bitmap = b;
		}
		return b;
	}
}
