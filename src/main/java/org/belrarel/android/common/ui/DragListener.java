/*
 * Callbacks for a list drag: its start, each move, and its stop.
 */
package org.belrarel.android.common.ui;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onStartDrag(View itemView);
	void onDrag(int x, int y, ListView listView);
	void onStopDrag(View itemView);
}
