/*
 * An ImageView whose picture can be dragged with one finger, rotated with two and pinch-scaled,
 * all by editing one working matrix that is installed as the image matrix. A reference matrix,
 * kept in units relative to the area in Globals.T, is mapped into screen units by setMatrix and
 * mapped back by updateMatrix after every touch event, so setMatrix must run before onTouch.
 * onTouch first hands each event to a ScaleGestureDetector, whose listener post-scales the working
 * matrix. It then translates or rotates according to mode, and finally syncs the reference matrix.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	
	// These matrices will be used to move and zoom image
	public Matrix matrix;
	/**
	 * Screen-space matrix that every gesture edits and that is shown as the image matrix.
	 */
	public Matrix work = new Matrix();

	/**
	 * DRAG after the first finger goes down, ROTATE once pointer id 1 joins, NONE when any finger
	 * lifts.
	 */
	int mode = NONE;

	// Remember some things for zooming
	PointF[] last;
	/**
	 * Down positions, used only to decide whether a lift counts as a click.
	 */
	PointF[] start;
	/**
	 * Bounds for the running scale saveScale; onScale reduces the step factor so the product stays
	 * inside them.
	 */
	float minScale = 0.2f;
	float maxScale = 3f;
	float m[];
	float redundantXSpace, redundantYSpace;
	float width, height;
	float origWidth, origHeight;
	float bmWidth, bmHeight;
	float right, bottom, dx, dy;
	float saveScale = 1f;
	public int delay;
	/**
	 * Makes sure width and height come from the first onMeasure only.
	 */
	boolean measured = false;
	
	/**
	 * CLICK is a pixel distance, not a mode: a lift less than 3 pixels from the down point on both
	 * axes calls performClick.
	 */
	static final int NONE = 0, DRAG = 1, ZOOM = 2, ROTATE = 3, CLICK = 3;

	ScaleGestureDetector mScaleDetector;
	Bitmap currentBitmap;

	Context context;

	public TouchImageView(Context context) {
		super(context);
		super.setClickable(true);
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		m = new float[9];
		last = new PointF[2];
		last[0] = new PointF();
		last[1] = new PointF();
		start = new PointF[2];
		start[0] = new PointF();
		start[1] = new PointF();
		
		setScaleType(ScaleType.MATRIX);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		m = new float[9];
		last = new PointF[2];
		last[0] = new PointF();
		last[1] = new PointF();
		start = new PointF[2];
		start[0] = new PointF();
		start[1] = new PointF();
		
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Stores m as the reference matrix and builds work from it. Translation is multiplied by xSize
	 * or ySize and offset by left or top, scale goes through calcScaledValueX/Y, and all four
	 * values then take the 1.15 and 1.16 factors. With left 0, xSize 1000 and MTRANS_X 0.2, x
	 * becomes 200 * 1.15 = 230. Skew entries are copied from m unchanged.
	 */
	public void setMatrix(Matrix m){
		this.matrix =  m;
		float [] matrixValues= new float [9];
		
		this.work.set(m);
		this.work.getValues(matrixValues);
		float leftOffSet = (matrixValues[Matrix.MTRANS_X]*Globals.T.xSize)+Globals.T.left;
		float topOffSet = (matrixValues[Matrix.MTRANS_Y]*Globals.T.ySize)+Globals.T.top;
		float xScale = calcScaledValueX(matrixValues[Matrix.MSCALE_X]);
		float yScale = calcScaledValueY(matrixValues[Matrix.MSCALE_Y]);
		
		matrixValues[Matrix.MTRANS_X] = leftOffSet*1.15f;
		matrixValues[Matrix.MTRANS_Y] = topOffSet*1.16f;
		matrixValues[Matrix.MSCALE_X] = xScale*1.15f;
		matrixValues[Matrix.MSCALE_Y] = yScale*1.16f;

		this.work.setValues(matrixValues);
		invalidate();
		this.setImageMatrix(this.work);
	}
	
	/**
	 * The argument is only installed as the image matrix; the values synced come from work.
	 * setMatrix must have run first, because this.matrix is dereferenced. The result is written
	 * into the object that was passed to setMatrix, so whoever holds that matrix sees the change.
	 */
	public void updateMatrix(Matrix m){ // Sync the view with the system
		
		this.setImageMatrix(m);
		
		float [] matrixValues= new float [9];
		
		this.matrix.set(this.work);
		this.matrix.getValues(matrixValues);
		float xOffSet = matrixValues[Matrix.MTRANS_X]/1.15f;
		float yOffSet = matrixValues[Matrix.MTRANS_Y]/1.16f;
		float xScale = matrixValues[Matrix.MSCALE_X]/1.15f;
		float yScale = matrixValues[Matrix.MSCALE_Y]/1.16f;
		// Inverse of the mapping in setMatrix, extra factors included: 506 (440 times 1.15) with
		// left 40 and xSize 800 gives 0.5. xSize and ySize must be non-zero.
		float leftOffSet = (xOffSet-Globals.T.left)/Globals.T.xSize;
		float topOffSet = (yOffSet-Globals.T.top)/Globals.T.ySize;
		
		matrixValues[Matrix.MTRANS_X] = leftOffSet;
		matrixValues[Matrix.MTRANS_Y] = topOffSet;
		matrixValues[Matrix.MSCALE_X] = calcRefScaleX(xScale);
		matrixValues[Matrix.MSCALE_Y] = calcRefScaleY(yScale);
		
		this.matrix.setValues(matrixValues);
	}
	
	/**
	 * Screen scale from a reference scale, value / refViewWidth * xSize: 1.0 with refViewWidth 400
	 * and xSize 800 gives 2.0.
	 */
	private float calcScaledValueX(float refValue){
		
		float	scaledValue = (refValue/ Globals.T.refViewWidth)*Globals.T.xSize;
		
		return scaledValue;
	}
	
	/**
	 * Vertical counterpart of calcScaledValueX, using refViewHeight and ySize.
	 */
	private float calcScaledValueY(float refValue){
		
		float	scaledValue = (refValue/ Globals.T.refViewHeight)*Globals.T.ySize;
		
		return scaledValue;
	}
	
	/**
	 * Inverse of calcScaledValueX: 2.0 with xSize 800 and refViewWidth 400 returns 1.0. xSize must
	 * be non-zero.
	 */
	private float calcRefScaleX(float scaledValue){

		float refValue = (scaledValue/Globals.T.xSize )* Globals.T.refViewWidth;
		
		return refValue;
	}
	
	private float calcRefScaleY(float scaledValue){

		float refValue = (scaledValue/Globals.T.ySize )* Globals.T.refViewHeight;
		
		return refValue;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// bm must be non-null, since its size is read; onTouch uses that size as the rotation
		// pivot.
		super.setImageBitmap(bm);
		currentBitmap = bm;
		bmWidth = bm.getWidth();
		bmHeight = bm.getHeight();
	}
	
	public void setMaxZoom(float x) {
		maxScale = x;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Later measures with a different size leave width and height unchanged, and onScale uses
		// them for its centre pivot.
		if(!measured){
			measured = true;
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
			saveScale = 1f;
		}
	}

	
	/**
	 * Maps the drawable bounds through work, which gives the axis-aligned box around the possibly
	 * rotated image. Points in the box corners outside a rotated image therefore still count as
	 * inside.
	 */
	public boolean Inside(float x, float y){
		Rect r = this.getDrawable().getBounds();
		RectF rf = new RectF(r);
		work.mapRect(rf);
		if(x>=rf.left && x <=rf.right && y >=rf.top && y <=rf.bottom){
			return true;
		}
		return false;
	}
	
	/**
	 * v is not read. Only pointer index 0 with id 0 and index 1 with id 1 are sampled; any other
	 * pairing leaves curr entries null, and the steps that need them are skipped.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		PointF[] curr = new PointF[2];
		curr[0] = null;
		curr[1] = null;
		
		// The detector sees each event first, so one event can both scale work and then translate
		// or rotate it.
		mScaleDetector.onTouchEvent(event);
		
		int	pointerCount = event.getPointerCount();
        int firstPointerId = -1;
        int secondPointerId = -1;
        if(pointerCount > 0){
        	firstPointerId = event.getPointerId(0);
        }
        if(pointerCount > 1){
        	secondPointerId = event.getPointerId(1);
        }
        
        if(firstPointerId != -1 && firstPointerId == 0 ){
            curr[0] = new PointF(event.getX(0),event.getY(0));
        }
        if(secondPointerId != -1 && secondPointerId == 1 ){
        	curr[1] = new PointF(event.getX(1),event.getY(1));
        }


		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			if(curr[0] != null){
				last[0].set(curr[0].x, curr[0].y);
				start[0].set(last[0]);
			}
			mode = DRAG;
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN:
			
			// Index of the finger that just went down; rotation starts only when that finger has
			// id 1.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT ;
			int pointerId = event.getPointerId(pointerIndex);
			if (pointerId == 1) {

				last[1].set(event.getX(1), event.getY(1));
				start[1].set(last[1]);

				mode = ROTATE;

			} 
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {

				float deltaX = 0f;
				float deltaY = 0f;
				
				if(curr[0] != null){
					
					deltaX = curr[0].x - last[0].x;
					deltaY = curr[0].y - last[0].y;

					last[0].set(curr[0].x, curr[0].y);
					// Post-translation is in screen pixels, so the image moves with the finger
					// whatever its rotation and scale.
					work.postTranslate(deltaX, deltaY);
				}
				if(curr[1] != null){
				}
			}
			if (mode == ROTATE) {
				
				if(curr[0] != null && curr[1] != null){
				
					float currentRot= 0f;
					PointF vector_original;
					PointF vector_final;
					
					// The vector runs from the finger higher on screen to the lower one, judged by
					// the last positions, and curr is paired in the same order.
					if (last[1].y > last[0].y) {
						vector_original = new PointF((last[1].x - last[0].x),
								(last[1].y - last[0].y));
						vector_final = new PointF(curr[1].x - curr[0].x, curr[1].y
								- curr[0].y);
					} else {
						vector_original = new PointF((last[0].x - last[1].x),
								(last[0].y - last[1].y));
						vector_final = new PointF(curr[0].x - curr[1].x, curr[0].y
								- curr[1].y);
					}

					// Signed angle between the new and old finger vectors, converted to degrees by
					// Tools.rad2deg.
					currentRot = Tools.ccpAngleSigned(vector_final,vector_original);
					currentRot = Tools.rad2deg(currentRot);
					
					// Pre-rotation works in bitmap coordinates, so the pivot stays at the bitmap
					// centre whatever the current translation and scale.
					work.preRotate(-currentRot, bmWidth / 2f, bmHeight / 2f); // rotate around
																					// the
																					// center
																					// of
																					// image

					
					
					last[0].set(curr[0].x, curr[0].y);
					last[1].set(curr[1].x, curr[1].y);
					
				}
			}
			invalidate();
			break;
			
		case MotionEvent.ACTION_UP:
			mode = NONE;
			if(curr[0] != null){
		        int xDiff = (int) Math.abs(curr[0].x - start[0].x);
		        int yDiff = (int) Math.abs(curr[0].y - start[0].y);
		        if (xDiff < CLICK && yDiff < CLICK){
		            performClick();
		        }
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any second finger ends the gesture; moves do nothing until a new ACTION_DOWN
			// sets DRAG again.
			mode = NONE;
			
			break;

		}

		// Runs for every event, including ones that changed nothing, which keeps the reference
		// matrix in step with work.
		this.updateMatrix(work);
		
		return true;
	}
	
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) { 
			return true;
		}
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Each step is kept between 0.95 and 1.05. If saveScale would cross a bound it is
			// pinned, and the factor becomes bound / old scale: 2.9 times 1.05 gives 3.045, which
			// is pinned to 3 with factor 3 / 2.9.
			float mScaleFactor = (float)Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
			float origScale = saveScale;
			saveScale *= mScaleFactor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}
			
			right = width * saveScale - width - (2 * redundantXSpace * saveScale);
			bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
			// Scales about the view centre while the scaled original size fits the view, and
			// otherwise about the pinch focus.
			if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
				work.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
			} else {
				work.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			}
			
			return true;
		}
	}
}
