package com.htc.elearning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose moveable rows (CustomAdapter.ContentClass.moveable) can be dragged: released over
 * another row they are dropped there, dragged out past the list's left or right edge they are
 * removed. Touching a moveable row without moving it clicks it; all other rows behave as in a
 * plain ListView.
 */
public class DragNDropListView extends ListView {

	public CustomAdapter adapter;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	private boolean mDragging = false;
	private boolean mMoved;
	private int mStartPosition;
	private View mDragView;
	private float mDownX, mDownY;
	private int mTouchSlop;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int position = pointToPosition(x, y);
			if (adapter != null && position != INVALID_POSITION && adapter.getItem(position).moveable) {
				mDragging = true;
				mMoved = false;
				mStartPosition = position;
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDragView = getChildAt(position - getFirstVisiblePosition());
				mDragListener.onStartDrag(mDragView);
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)
					mMoved = true;
				mDragListener.onDrag(x, y, this);
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				View row = mDragView;
				mDragView = null;
				mDragListener.onStopDrag(row);

				if (ev.getAction() == MotionEvent.ACTION_UP) {
					int to = pointToPosition(x, y);
					if (!mMoved) {
						// a touch without moving is a click on the row
						performItemClick(row, mStartPosition, adapter.getItemId(mStartPosition));
					} else if (x < 0 || x > getWidth()) {
						mRemoveListener.onRemove(mStartPosition);
					} else if (to != INVALID_POSITION && to != mStartPosition) {
						mDropListener.onDrop(mStartPosition, to);
					}
				}
				invalidateViews();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
