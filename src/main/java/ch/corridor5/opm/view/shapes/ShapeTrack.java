package ch.corridor5.opm.view.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectHelper;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * Base class for open path shapes such as tracks.
 */
public abstract class ShapeTrack extends ShapePolygon {

	/**
	 * Stroke paint for the translucent corridor band drawn over the track while it is followed;
	 * style is set once in the constructor, color and width on each draw.
	 */
	private Paint followCorridorPaint = new Paint();
	private boolean isFollowing = false;

	/** Cached arrow used as dash pattern while the path is being followed */
	private Path arrowPath = null;
	private boolean arrowPathForward;

	/**
	 * Create a path shape from the given tracklog object
	 *
	 * @param tracklog
	 *            Tracklog to be used as data holder
	 * @throws DbObjectException
	 */
	public ShapeTrack(DbObject tracklog) throws DbObjectException {
		super(tracklog);

		setIsClosed(false);

		followCorridorPaint.setStyle(Paint.Style.STROKE);

		// Initial follow state comes from the follow service, so the main activity and its service
		// client must exist when a track shape is built.
		setFollowing(OutdoorAtlasApp.getMainActivity()
				.getFollowCorridorServiceClient()
				.isFollowingThisPath(tracklog.getId()));
	}

	/**
	 * Check if this shape is in the given touch point region. Remembers the
	 * position on the line closest to the touch position.
	 */
	@Override
	public boolean isOverShape(SimpleMapPanel map, MapPosition pt) {
		MapPosition closestPoint = DbObjectHelper.getNearestPositionOnTrack(
				getPointList(), pt);

		// calculate meters per pixel on the map
		// * take the x-distance
		// * divide by the scale
		double distance = MapPosition.distance(closestPoint, pt);
		// Tap tolerance is 25 screen pixels converted to meters, e.g. 2 m per pixel at scale 1
		// gives 50 m, at scale 2 gives 25 m.
		double angleDistance = map.getMapConfig().getCurrentMap()
				.getMeterPerPixelX() * 25 / map.getScale();

		if (distance < angleDistance) {
			// Stored as a copy so later changes to the nearest point do not move the remembered
			// tap.
			tappedPosition = new MapPosition(closestPoint);
			return true;
		} else if (isSelected()) {
			// A selected track also counts as hit anywhere inside its bounds, not only near the
			// line.
			return getShapeBounds(map).isInside(pt);
		}
		return false;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	protected MapPosition getTappedPosition() {
		return tappedPosition;
	}

	protected void setTappedPosition(MapPosition tappedPosition) {
		this.tappedPosition = new MapPosition(tappedPosition);
	}

	/**
	 * Returns whether this tracklog is being recorded.
	 *
	 * @return true if recording for this tracklog is active, false otherwise.
	 */
	public boolean isRecording() {
		return false;
	}

	/**
	 * Override so we can remove the cached scale value in case we're not
	 * selected anymore.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		super.setSelected(isSelected);
		lastScale = -1f;
	}

	@Override
	public void onMapChanged(SimpleMapPanel panel) {
		super.onMapChanged(panel);
		lastScale = -1.0f;
	}

	@Override
	protected void drawShape(SimpleMapPanel map, Canvas canvas) {

		if (isFollowing) {
			boolean followingForward = OutdoorAtlasApp.getMainActivity()
					.getFollowCorridorServiceClient().isFollowingForward();

			Path p = makeArrowPath(followingForward);

			// One 14-unit arrow is stamped every 14 pixels, starting 8 pixels in, and each arrow
			// is rotated to the local path direction.
			PathEffect pe = new PathDashPathEffect(p, 14, 8,
					PathDashPathEffect.Style.ROTATE);
			getStrokeAttributes().setPathEffect(pe);
		} else {
			// The arrow is built when the cache is empty or the direction changed, so clearing it
			// here lets the next follow pick up the current direction.
			arrowPath = null;
			setStrokeStyle(getStrokeStyle());
		}

		// draw the inherited path
		super.drawShape(map, canvas);

		// Corridor width covers the set distance on both sides of the line, e.g. 50 m at 0.5 px/m
		// gives 50 px, truncated to int. The opacity is ORed into the top byte; getStrokeColor
		// carries no alpha, so the opacity becomes the corridor's alpha.
		if (isFollowing()) {
			// calculate the corridore width in pixels
			double followRouteCorridorPixelWidth = Settings.followRouteCorridorMeters * 2
					* map.getMapConfig().getCurrentMap()
							.getPixelPerMeterX(map.getCenter());

			// set the color and opacity
			followCorridorPaint.setColor(getStrokeColor()
					| (Settings.followCorridorOpacity << 24));
			followCorridorPaint
					.setStrokeWidth((int) followRouteCorridorPixelWidth);
			followCorridorPaint.setStrokeCap(Paint.Cap.ROUND);

			// draw the path
			canvas.drawPath(path, followCorridorPaint);
		}
	}

	/**
	 * Arrow spans x 0..14 and y -6..6; the forward tip is at x=14, the backward tip at x=0, and
	 * ROTATE aligns +x with the path direction.
	 */
	private Path makeArrowPath(boolean followingForward) {

		if (arrowPath == null || arrowPathForward != followingForward) {
			arrowPathForward = followingForward;
			arrowPath = new Path();

			if (followingForward) {
				arrowPath.moveTo(4, 0);
				arrowPath.lineTo(0, -2);
				arrowPath.lineTo(8, -2);
				arrowPath.lineTo(6, -6);
				arrowPath.lineTo(14, 0);
				arrowPath.lineTo(6, 6);
				arrowPath.lineTo(8, 2);
				arrowPath.lineTo(0, 2);
				arrowPath.lineTo(4, 0);
			} else {
				arrowPath.moveTo(10, 0);
				arrowPath.lineTo(14, -2);
				arrowPath.lineTo(6, -2);
				arrowPath.lineTo(8, -6);
				arrowPath.lineTo(0, 0);
				arrowPath.lineTo(8, 6);
				arrowPath.lineTo(6, 2);
				arrowPath.lineTo(14, 2);
				arrowPath.lineTo(10, 0);
			}
		}
		return arrowPath;
	}
}
