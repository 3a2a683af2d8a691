/*
 * Shows one segment of a parent track. The superclass is built from the parent DbObject, then the
 * id, attached object and points are replaced or added from the segment object. It sits on layer
 * 400 and draws no info box.
 */
package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;

import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

public class ShapeSegment extends ShapeTrack {

	public ShapeSegment(DbObject pDbObjectParent, DbObject pDbObjectSegment) throws DbObjectException {

		// just execute the constructor of the super class
		super(pDbObjectParent);

		this.id = Long.toString(pDbObjectSegment.getId());
		this.setAttachedObject(pDbObjectSegment);

		this.getPointList().addAll(pDbObjectSegment.getAllAsPoints());
		setLayer(400);
	}

	@Override
	protected void drawInfobox(SimpleMapPanel mapPanel, Canvas screenCanvas) {
		// do nothing
	}
}
