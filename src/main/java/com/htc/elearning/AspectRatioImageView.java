package com.htc.elearning;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A background picture of the editor. It takes the width it is given and the height that keeps
 * its picture's aspect ratio. picture and video hold the background's paths, is_yt_thumb whether
 * the picture is a video thumbnail.
 */
public class AspectRatioImageView extends ImageView {

	public String picture;
	public String video;
	public Boolean is_yt_thumb = Boolean.FALSE;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
