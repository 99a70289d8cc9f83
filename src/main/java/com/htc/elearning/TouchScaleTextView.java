/*
 * A TextView placed over a ClickRect, whose rect is kept in units relative to the Globals.T area
 * and converted to screen coordinates by ClickRect helpers. A one-finger drag moves the rect by
 * raw screen deltas, clamped to the area, and a pinch grows or shrinks it about its centre.
 * setRect turns the rect into left and top margins plus a fixed width and height. click must be
 * set through setRect before dragging, scaling or hit tests, since all of them read it.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TouchScaleTextView extends TextView {

	Context context;
	/**
	 * Raw screen position of the previous event, so deltas are not affected by the view moving
	 * under the finger.
	 */
	PointF last; 
	float minScale = 0.2f;
	float maxScale = 2f;
	public ClickRect click;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int ROTATE = 3;
	int mode = NONE;
	float saveScale = 1f;
	ScaleGestureDetector mScaleDetector;

	public TouchScaleTextView(Context context) {
		super(context);
		super.setClickable(true);
		last = new PointF();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public TouchScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		last = new PointF();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	/**
	 * Deltas are screen coordinates, clamped so the rect stays within left/top and
	 * left+xSize/top+ySize, then converted into rect units. The right and bottom checks run
	 * last, so they win when the rect is larger than the area.
	 */
	public void setNewPos(View v, float deltax, float deltay){
		
		if ((click.getLeftCoord() + deltax) < Globals.T.left) {
			deltax = Globals.T.left-click.getLeftCoord();
		} 
		
		if ((click.getTopCoord() + deltay) < Globals.T.top) {
			deltay = Globals.T.top - click.getTopCoord();
		}
		
		float limx = Globals.T.left + Globals.T.xSize;
		
		if ((click.getRightCoord() + deltax) > limx) {
			deltax = limx - click.getRightCoord();
		}
		
		float limy = Globals.T.top + Globals.T.ySize;
		
		if ((click.getBottomCoord() + deltay) > limy) {
			deltay = limy - click.getBottomCoord();
		}
		
		// Each pair of edges gets the same converted delta, so the rect keeps its size.
		click.rect.left +=  click.getWidthFromCoord(deltax);
		click.rect.right += click.getWidthFromCoord(deltax);
		click.rect.top += click.getHeightFromCoord(deltay);
		click.rect.bottom +=  click.getHeightFromCoord(deltay);
		
		setRect(click);
	}
	
	/**
	 * The margins assume a RelativeLayout parent. Width and height are cast to whole pixels, so
	 * 120.7 becomes 120.
	 */
	public void setRect(ClickRect clickrect) {
		this.click = clickrect;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int)click.getLeftCoord(),(int)click.getTopCoord(), 0, 0);
		setWidth((int)click.getWidthCoord());
		setHeight((int)click.getHeightCoord());
		
		this.setLayoutParams(params);
	}

	/**
	 * Inclusive test in screen coordinates: a point on any edge counts.
	 */
	public boolean Inside(float x, float y){
		float l = click.getLeftCoord();
		float r = click.getRightCoord();
		float t = click.getTopCoord();
		float b = click.getBottomCoord();
		if(x>=l && x <=r && y >=t && y <=b){
			return true;
		}
		return false;
	}

	/**
	 * Only pointer index 0 with id 0 drives dragging. mode stays DRAG during a pinch, so finger 0
	 * can move the rect in the same event that the detector resizes it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		PointF[] curr = new PointF[2];
		curr[0] = null;
		curr[1] = null;
		
		int	pointerCount = event.getPointerCount();
        int firstPointerId = -1;
        if(pointerCount > 0){
        	firstPointerId = event.getPointerId(0);
        }
        
        if(firstPointerId != -1 && firstPointerId == 0 ){
            curr[0] = new PointF(event.getRawX(),event.getRawY());
        }

    	
		mScaleDetector.onTouchEvent(event);
		

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			if(curr[0] != null){
				last.set(curr[0].x, curr[0].y);
			}
			mode = DRAG;
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				
				float deltaX = 0f;
				float deltaY = 0f;
				if(curr[0] != null){
					
					deltaX = curr[0].x - last.x;
					deltaY = curr[0].y - last.y;
					
					last.set(curr[0].x, curr[0].y);
					setNewPos(v, deltaX,deltaY);
					
				}
			}
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;

		}

		return true;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) { 
			return true;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			 // Works on a copy, so click.rect is replaced only when the result passes the size
			 // check.
			 RectF newrect = new RectF(click.rect);
			
			float mScaleFactor = (float)Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
			// Growth is based on the smaller of the rect's width and height, and half is added to
			// each side. A step that would cross the area's edges is rejected with false.
			float w = Math.min(click.getWidthCoord(),click.getHeightCoord());
			float plus = w*mScaleFactor-w;

			
			if(click.getLeftCoord()-(plus/2f)<Globals.T.left || click.getRightCoord()+(plus/2f)>Globals.T.left+Globals.T.xSize || click.getTopCoord()-(plus/2f)<Globals.T.top||click.getBottomCoord()+(plus/2f)>Globals.T.top+Globals.T.ySize){
				// A false return tells the detector the step was not handled, so it keeps
				// accumulating the pinch.
				return false;
			}
		
			
			newrect.left-=click.getWidthFromCoord(plus/2f);
			newrect.top-=click.getHeightFromCoord(plus/2f);
			newrect.bottom+=click.getHeightFromCoord(plus/2f);
			newrect.right+=click.getWidthFromCoord(plus/2f);

			float newh = newrect.height();
			float neww = newrect.width();
			// A step that would leave either side at 0.08 rect units or less is dropped. Only
			// click.rect changes here; the view's size and margins follow at the next setRect
			// call.
			if(newh>0.08f && neww>0.08f){
				click.rect.set(newrect);
			}
			
			return true;
		}

	}
}
