/*
 * Callback receiving source and target positions when a dragged item is dropped.
 */
package com.htc.elearning;

public interface DropListener {
	void onDrop(int from, int to);
}
