package ch.corridor5.opm.favorites;

import android.view.View;
import android.widget.ListView;

/**
 * Provides the interface for a callback on the drag and drop functionality.
 * 
 */
public interface DragListener {

	/**
	 * Will be called when an item dragging will start.
	 * 
	 * @param v The view object of the item about to be dragged.
	 */
	void onStartDrag(View v);

	/**
	 * Will be called when an item dragging ends.
	 * 
	 * @param v The view object of the item which stopped dragging.
	 */
	void onStopDrag(View v);

	/**
	 * Will be called when an item is dragged over the list.
	 * 
	 * @param x X-Kooridinate of the dragged position.
	 * @param y Y-Kooridinate of the dragged position.
	 * @param listView ListView the item is dragged over.
	 */
	void onDrag(int x, int y, ListView listView);

}
