/*
 * Shows a stored route as a track shape on layer 410, appending the DbObject's points to the
 * inherited point list. When the route is selected, it fills in the action-mode title and a
 * subtitle with its length. It registers four menu actions (hide, follow, show details, delete),
 * each built from the main activity's service clients and the attached DbObject, which must
 * therefore be a DbObject. For the DescribableShape detail view it supplies a title, a fixed URL
 * and no retriever.
 */
package ch.corridor5.opm.view.shapes;

import android.app.Activity;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.menu.DeleteDbObjectMenuAction;
import ch.corridor5.opm.menu.FollowRouteMenuAction;
import ch.corridor5.opm.menu.HideTrackMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.menu.ShowTrackDetailsMenuAction;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;

import com.actionbarsherlock.view.ActionMode;

import java.util.List;

public class ShapeRoute extends ShapeTrack implements DescribableShape {
	public ShapeRoute(DbObject pDbObjectSegment) throws DbObjectException {
		// just execute the constructor of the super class
		super(pDbObjectSegment);
		// The route geometry comes from the DbObject's stored points, added after the superclass
		// constructor has run.
		this.getPointList().addAll(pDbObjectSegment.getPoints());
		setLayer(410);
	}

	@Override
	public void prepareActionMode(ActionMode actionMode) {
		try {
			actionMode.setTitle(getDetailTitle(null));
			// The stored length is divided by 1000 before HelperFunctions.getDistance, so 12345.6
			// becomes 12.3456. The format then prints three decimals with grouping separators,
			// followed by the unit text.
			actionMode.setSubtitle(String.format("%s %,1.3f %s", OutdoorAtlasApp.getContext().getString(R.string.length_txt),
			        HelperFunctions.getDistance(DbObjectHelper.getLength((DbObject) this.getAttachedObject()) / 1000.0),
			        HelperFunctions.getDistanceUnit()));
		} catch (Exception e) {
			// Any failure, including a cast of a non-DbObject attached object, is only logged, so
			// the action mode keeps whatever was set before the failure.
			Log.d(this, "Error during prepareActionMode:", e);
		}
	}

	@Override
	public void registerMenuActions(List<MenuAction> menuActions) {
		// The actions are appended in this order, so the list receives hide, follow, details and
		// delete in that sequence.
		SwissOnAndroid mainActivity = OutdoorAtlasApp.getMainActivity();
		menuActions.add(new HideTrackMenuAction(mainActivity, mainActivity.getFollowCorridorServiceClient(), mainActivity
		        .getTrackLogServiceClient(), mainActivity.getGotoWaypointServiceClient(), (DbObject) this.getAttachedObject()));
		menuActions.add(new FollowRouteMenuAction(mainActivity, mainActivity.getFollowCorridorServiceClient(), mainActivity
		        .getTrackLogServiceClient(), (DbObject) this.getAttachedObject()));
		menuActions.add(new ShowTrackDetailsMenuAction(mainActivity, (DbObject) this.getAttachedObject()));
		menuActions.add(new DeleteDbObjectMenuAction(mainActivity, mainActivity.getFollowCorridorServiceClient(), mainActivity
		        .getTrackLogServiceClient(), mainActivity.getGotoWaypointServiceClient(), (DbObject) this.getAttachedObject()));
	}

	@Override
	public String getDetailTitle(Activity sender) {
		// A null or empty name falls back to the localized string for an unnamed route.
		if (this.getName() == null || this.getName().length() == 0) {
			return OutdoorAtlasApp.getContext().getString(R.string.namelessroute);
		} else {
			return this.getName();
		}
	}

	@Override
	public String getDetailURL(Activity sender) {
		// The same fixed file URL is returned for every route, whatever the sender.
		return "file://dummy/";
	}

	@Override
	public WebDataRetriever getDetailRetriever(Activity sender) {
		// Routes supply no web retriever, so callers receive null.
		return null;
	}
}
