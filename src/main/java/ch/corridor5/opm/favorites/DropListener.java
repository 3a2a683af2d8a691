package ch.corridor5.opm.favorites;

/**
 * This Listener can be used to provide a callback to the onDrop Method of the DragNDropListView.
 * 
 */
public interface DropListener {

	/**
	 * This callback will be called after a element has been dragged to a new position.
	 * 
	 * @param from The position it has been before dragging.
	 * @param to It's new position after dragging.
	 */
	void onDrop(int from, int to);

}
