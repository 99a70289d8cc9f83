/*
 * A full-width TextView bound to a TextField whose vertical position, kept in relative units, sets
 * the view's top margin. A one-finger drag moves it vertically only, and onDraw reports the
 * rendered height back to the field. setTextField must supply a field before touch events or hit
 * tests.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TouchTextView extends TextView {

	Context context;
	PointF last; 
	TextField textField;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int ROTATE = 3;
	int mode = NONE;
	public int delay;

	public TouchTextView(Context context) {
		super(context);
		super.setClickable(true);
		last = new PointF();
	}

	public TouchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		last = new PointF();
	}
	
	/**
	 * Enforces only the lower limit: top + ySize minus the view height, so top 0, ySize 1000 and
	 * height 80 give 920. The layout params come from v but are set on this view.
	 */
	public void setPosFromCoord(View v, float newy) {
		
		float limy = Globals.T.top + Globals.T.ySize - v.getHeight();
		
		if (newy > limy) {
			newy = limy;
		}
		
		textField.setYfromCoord(newy);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
				
		params.setMargins(0, (int)textField.getYCoord(), 0, 0);
		
		this.setLayoutParams(params);
		
	}
	
	/**
	 * Clamps the delta against both the top and the bottom limit, then adds it to textField.y in
	 * relative units; layout params are left as they are.
	 */
	public void setNewPos(View v, float deltay){
		
		float y = textField.getYCoord();
		
		if ((y + deltay) < Globals.T.top) {
			deltay = Globals.T.top - y; 
		} 
		
		float limy = Globals.T.top + Globals.T.ySize - v.getHeight(); 

		if ((y + deltay) > limy) {
			deltay = limy - y;
		}
		
		textField.y += textField.getHeightFromCoord(deltay);
		
	}
	
	public void setTextField(TextField tf) {
		
		this.textField = tf;
		
		// A null field is still stored, but text and layout stay unchanged.
		if(textField != null){
			
			this.setText(textField.text);				
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.setMargins(0, (int)textField.getYCoord(), 0, 0);
			this.setLayoutParams(params);
			
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		TextField tf = this.textField;
		if(tf != null){
			// Runs on every draw before the text is drawn, so the field always holds the latest
			// rendered height.
			tf.setReferenceHeight(this.getHeight());
		}
		super.onDraw(canvas);
	}

	/**
	 * y is compared with the field's screen y up to that plus the view height; textField must be
	 * non-null.
	 */
	public boolean Inside(float x, float y){
		if (x >= 0 && x <=this.getWidth() && y >= textField.getYCoord() && y <= textField.getYCoord()+this.getHeight() ){
			return true;
		}
		return false;
	}
	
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
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			if(curr[0] != null){
				last.set(curr[0].x, curr[0].y);
			}
			mode = DRAG;
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				
				float deltaY = 0f;
				if(curr[0] != null){
					
					// Horizontal motion is ignored. Raw coordinates keep the delta from being
					// skewed by the view moving with the finger.
					deltaY = curr[0].y - last.y;
					
					last.set(curr[0].x, curr[0].y);
					
					float newy = textField.getYCoord() + deltaY;
					setPosFromCoord(v, newy);
					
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
	
}
