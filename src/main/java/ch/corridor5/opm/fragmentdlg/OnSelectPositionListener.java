/*
 * Callback through which SetPositionDlg delivers the chosen position, which may be null.
 */
package ch.corridor5.opm.fragmentdlg;

import ch.corridor5.opm.model.MapPosition;

public interface OnSelectPositionListener{
	public void onSelectPosition(MapPosition position);
}
