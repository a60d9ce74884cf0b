/*
 * Receives a list item's move from one position to another.
 */
package org.belrarel.android.common.ui;

public interface DropListener {
	void onDrop(int from, int to);
}
