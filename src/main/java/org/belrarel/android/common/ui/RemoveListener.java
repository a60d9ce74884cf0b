/*
 * Receives the removal of the list item at a position.
 */
package org.belrarel.android.common.ui;

public interface RemoveListener {
	void onRemove(int which);
}
