package ch.corridor5.opm.favorites;

/**
 * This Listener can be used to provide a callback to the onRemove Method of the DragNDropListView.
 * 
 */
public interface RemoveListener {

	/**
	 * This Callback will be called for the Item which has been removed from the list.
	 * 
	 * @param which Position of the item which should be removed.
	 */
	void onRemove(int which);
}
