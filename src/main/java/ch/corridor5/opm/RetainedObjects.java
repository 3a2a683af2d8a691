/*
 * Keeps a few view states in a string-keyed map under fixed keys: the selected shape's id, the GPS
 * lock flag and the action bar flag.
 */
package ch.corridor5.opm;

import ch.corridor5.opm.view.shapes.ShapeBase;

import java.io.Serializable;
import java.util.HashMap;

public class RetainedObjects implements Serializable {
	private static final long serialVersionUID = 1723613965415558083L;

	private static final String SELECTEDSHAPEID = "selectedShapeId";
	private static final String ISGPSLOCKED_ID = "isGPSLocked";
	private static final String ACTIONBARVISIBLE = "actionBarVisible";

	private HashMap<String, Object> retainedObjects = null;

	public RetainedObjects() {
		retainedObjects = new HashMap<String, Object>();
	}

	public void setSelectedShape(ShapeBase shape) {
		// A null shape leaves any earlier id in place.
		if (shape != null)
			retainedObjects.put(SELECTEDSHAPEID, shape.getId());
	}

	public String getSelectedShapeId() {
		return (String) retainedObjects.get(SELECTEDSHAPEID);
	}

	public void setIsGPSLocked(boolean state) {
		retainedObjects.put(ISGPSLOCKED_ID, state);
	}

	/**
	 * Unboxing throws NullPointerException if the flag was never set or clear() has run since; the
	 * same holds for isActionBarVisible().
	 */
	public boolean isGPSLocked() {
		return (Boolean) retainedObjects.get(ISGPSLOCKED_ID);
	}

	public void setIsActionBarVisible(boolean state) {
		retainedObjects.put(ACTIONBARVISIBLE, state);
	}

	public boolean isActionBarVisible() {
		return (Boolean) retainedObjects.get(ACTIONBARVISIBLE);
	}


	public void clear() {
		retainedObjects.clear();
	}

}
