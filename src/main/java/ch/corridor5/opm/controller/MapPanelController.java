/*
 * Drives a SimpleMapPanel from GPS fixes and compass readings: each in-area fix is turned into a
 * MapPosition, may become the destination the map animates toward, and triggers a redraw, while
 * compass azimuth rotates the map directly. Animation runs on an Android Handler: MAPMOVE_START
 * enables the mover and posts MAPMOVE_CONTINUE, and each CONTINUE calls moveMap and rotateMap,
 * which use MapMoveProjection for step sizes, then reposts itself while either reports more to do.
 * The flags isEnabled, lockGPSPosition, stopMovingMap and mapMoverEnabled gate these paths. The
 * panel is built in the constructor and released in destroy, after which mapPanel is null.
 */
package ch.corridor5.opm.controller;

import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.devices.DigitalCompass;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;
import ch.corridor5.opm.view.toasts.OutsideMapAreaToast;

import java.lang.ref.WeakReference;

public class MapPanelController implements DigitalCompass.CompassEventListener, LocationListener {

    /**
     * Message.what codes understood by MyHandler.
     */
    public static final int MAPMOVE_START=4;
    public static final int MAPMOVE_CONTINUE=5;
    public static final int MAPMOVE_STOP=6;

    /** map panel **/
    private SimpleMapPanel mapPanel = null;

    /** current gps position**/
    private Location currentGPSRawPosition = null;

    /**
     * Last in-area fix as a MapPosition; null until the first fix and reset to null when the
     * provider is disabled, out of service or unavailable too long, which also turns off GPS lock.
     */
    private MapPosition currentGPSPosition = null;

    /** destination position which the map is to move too **/
    private MapPosition destinationMapPosition = new MapPosition();

    /** map move x speed**/
    private double mapMoveSpeedX = 0;

    /** map move y speed**/
    private double mapMoveSpeedY = 0;

    /**
     * Supplies per-step deltas; it remembers the last distance it animated, so moveMapTo resets it
     * before each new target.
     */
    private MapMoveProjection mapMoveProjection = null;

    /** map rotation speed**/
    private float mapRotationSpeed = 0;

    /** map  rotation destination (angle / compass)**/
    private float destinationMapRotation = 0;

    /**
     * Set by stopMapMove; MyHandler clears it after every message it handles, and updateDisplay
     * clears it on each call while enabled.
     */
    private boolean stopMovingMap = false;
    private boolean lockGPSPosition = false;
    private boolean isEnabled = true;

    /** indicates that the map is animated to a new position **/
    private boolean mapMoverEnabled = false;

    /**
     * Millisecond timestamps: the last outside-area toast, and the last fix or GPS timeout reset.
     */
    private long latestOutsideMapWarning=0;
    private long latestGpsUpdate = System.currentTimeMillis();

    /** this handler may move a map to a new position**/
    private final MyHandler mapMoverHandler = new MyHandler(this);

    /**
     * Holds the controller only through a WeakReference, so queued messages do not keep it
     * reachable; lastUpdate is the time of the last executed animation step.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MapPanelController> activity;
        private long lastUpdate = 0;

        public MyHandler(MapPanelController prefActivity) {
            activity = new WeakReference<MapPanelController>(prefActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MAPMOVE_START:
                activity.get().mapMoverEnabled = true;
                Message msg2 = this.obtainMessage();
                msg2.what = MAPMOVE_CONTINUE;
                this.sendMessage(msg2);
                break;
            case MAPMOVE_CONTINUE:
                activity.get().mapMoverEnabled = true;
                // only draw when the panel has been drawn before
                if (this.lastUpdate < activity.get().getPanel().getLastDraw()) {
                    // The non-short-circuit | makes both moveMap and rotateMap run on every step,
                    // even when moveMap already reports it is still moving.
                    boolean isContinuing = activity.get().moveMap() | activity.get().rotateMap();
                    if (isContinuing && !activity.get().stopMovingMap) {
                        Message msg3 = this.obtainMessage();
                        msg3.what = MAPMOVE_CONTINUE;
                        this.sendMessageAtFrontOfQueue(msg3); // most fluid way.
                    } else {
                        // Both movements finished, or a stop was requested: the mover is marked
                        // idle and the panel is told the fling has ended.
                        activity.get().mapMoverEnabled = false;
                        activity.get().mapPanel.setUserInteractionOnGoing(SimpleMapPanel.UserAction.FLINGENDED);
                    }
                    this.lastUpdate = System.currentTimeMillis();
                } else {
                    // The panel has not drawn since the last step, so poll again in 10 ms rather
                    // than stepping ahead of the display.
                    Message msg3 = this.obtainMessage();
                    msg3.what = MAPMOVE_CONTINUE;
                    this.sendMessageDelayed(msg3, 10);
                }
                break;
            case MAPMOVE_STOP:
                activity.get().mapMoverEnabled = false;
                this.removeMessages(MAPMOVE_START);
                this.removeMessages(MAPMOVE_CONTINUE);
                break;
            }
            msg.setTarget(null);
            msg.setData(null);
            // Cleared after every message, so a stop request affects only the step handled next.
            activity.get().stopMovingMap = false;
            return;

        }
    }

    /**
     * The destination starts as a copy of the default position, so updateDisplay sees no
     * difference until something moves it.
     */
    public MapPanelController(MapConfigurator mapConfig, MapPosition defaultPosition, float scale) {
        this.mapPanel = new SimpleMapPanel(this, mapConfig, defaultPosition, scale);
        this.destinationMapPosition = new MapPosition(defaultPosition);
        this.mapMoveProjection = new MapMoveProjection(this.mapPanel);
        return;
    }

    public void destroy() {
        Message msg = mapMoverHandler.obtainMessage();
        msg.what = MAPMOVE_STOP;
        // STOP is handled synchronously instead of queued, so pending steps are removed before
        // mapPanel is set to null below.
        mapMoverHandler.handleMessage(msg);
        mapPanel.close();
        mapPanel.destroy();
        mapPanel = null;
        mapMoveProjection = null;
        return;
    }

    @Override
    public void onCompassAccuracyChanged(Sensor sensor, int accurancy) {

    }

    @Override
    public void onCompassChanged(float azimut, float pitch, float roll) {
        if (!isEnabled) return;

        // Compass rotation applies only when the controller is enabled, COMPASS is the rotation
        // source, and GPS lock is on with a known fix.
        if (Settings.rotateSource != Settings.RotationSource.COMPASS) return;
        if (lockGPSPosition && this.currentGPSPosition != null) {
            // get the old value. Units: -degree
            float oldAngle = -this.mapPanel.getMapRotation();
            // get the new value. Units: degrees
            float newAngle = (float) Math.toDegrees(azimut);

            // turn map
            this.mapPanel.setMapRotation(newAngle);

            // Redraw only when the angle changed by more than 0.01 degrees.
            if (Math.abs(oldAngle - newAngle)>0.01) {
                mapPanel.invalidate();
            }
        }
    }

    // LocationListener implementations
    @Override
    public void onLocationChanged(Location location) {
        MapPosition position;

        if (currentGPSPosition==null) {
            // force an update of the menu
            OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
        }

        // Refreshed on every fix, including fixes outside the map, which resets the
        // TEMPORARILY_UNAVAILABLE timeout.
        latestGpsUpdate = System.currentTimeMillis();

        // translate to MapPosition
        if (location.hasAltitude()) {
            // Altitude is included only when the fix reports one.
            position = new MapPosition(MapPosition.CoordinateSystem.WGS84, location.getLongitude(), location
                    .getLatitude(), location.getAltitude());
        } else {
            position = new MapPosition(MapPosition.CoordinateSystem.WGS84, location.getLongitude(), location
                    .getLatitude());
        }

        // Fixes beyond the current map's borders are not stored; they only raise a toast, at most
        // once every 120000 ms (two minutes).
        if (!isOutsideMapArea(position)) {
            // if lockGPSPosition then the displayed position must be modified
            if (this.lockGPSPosition) {
                // With lock on, the destination follows the fix, so updateDisplay below animates
                // the map to it.
                this.destinationMapPosition.setPosition(position);
            }
            if (currentGPSPosition != null) {
                // update the gps position
                currentGPSPosition.setPosition(position);
            } else {
                // A copy is made once; later fixes update this object in place.
                currentGPSPosition = new MapPosition(position);
            }
            // copy the location and update the display
            currentGPSRawPosition = location;
            // Must follow the assignment of currentGPSRawPosition, because it reads that
            // Location's bearing.
            updateRotationFromGPS();
            updateDisplay();
            if (isEnabled) mapPanel.invalidate();
        } else {
            if (System.currentTimeMillis() - latestOutsideMapWarning > 120000) {
                latestOutsideMapWarning = System.currentTimeMillis();
                new OutsideMapAreaToast().show();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // setLockGPSPosition(false) also removes the compass listener and turns the map back to
        // north.
        setLockGPSPosition(false);
        currentGPSPosition = null;
        // force an update of the menu
        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                // Drops the fix only after more than five minutes plus Settings.gpsMinTime without
                // one; with gpsMinTime of 1000 ms the limit is 301000 ms.
                if (System.currentTimeMillis()-latestGpsUpdate > (5*60*1000)+Settings.gpsMinTime) {
                    if (isEnabled()) {
                        setLockGPSPosition(false);
                        currentGPSPosition = null;
                        mapPanel.postInvalidate();
                        // force an update of the menu
                        OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
                    }
                    // Reset even when the controller is disabled, so the next check waits a full
                    // period again.
                    latestGpsUpdate = System.currentTimeMillis();
                }
                break;

            case LocationProvider.AVAILABLE:
                break;

            // Unlike TEMPORARILY_UNAVAILABLE, this drops the fix at once, with no timeout.
            case LocationProvider.OUT_OF_SERVICE:
                if (isEnabled()) {
                    setLockGPSPosition(false);
                    currentGPSPosition = null;
                    mapPanel.postInvalidate();
                    // force an update of the menu
                    OutdoorAtlasApp.getMainActivity().invalidateOptionsMenu();
                }
                break;
        }
    }

    /**
     * Comparisons are strict, so a position exactly on a border counts as inside.
     */
    public boolean isOutsideMapArea(MapPosition position) {
        return position.getX() > getPanel().getMapConfig().getCurrentMap().getMapBorderMaxX()
                || position.getY() > getPanel().getMapConfig().getCurrentMap()
                        .getMapBorderMaxY()
                || position.getX() < getPanel().getMapConfig().getCurrentMap()
                        .getMapBorderMinX()
                || position.getY() < getPanel().getMapConfig().getCurrentMap()
                        .getMapBorderMinY();
    }

    /**
     * places the new center so the map will fling to it
     */
    public void moveMapTo(MapPosition gpsPos) {
        // Marks a fling, sets the target, and clears any pending stop and the projection's memory
        // before updateDisplay queues the animation.
        this.mapPanel.setUserInteractionOnGoing(SimpleMapPanel.UserAction.FLING);
        destinationMapPosition.setPosition(gpsPos);
        stopMovingMap = false;
        mapMoveProjection.reset();
        if (updateDisplay()) mapPanel.postInvalidate();
    }

    /**
     * If the center differs from the destination and no stop is pending, queues MAPMOVE_START and
     * returns false; if a stop is pending, moves the destination to the current center so the
     * animation is not resumed, and returns true. Returns false when disabled.
     */
    private boolean updateDisplay() {
        boolean requiresRedraw = false;
        if (isEnabled) {
            if (!mapPanel.getCenter().equals(this.destinationMapPosition) && !stopMovingMap) {
                Message msg = mapMoverHandler.obtainMessage();
                msg.what = MAPMOVE_START;
                mapMoverHandler.sendMessage(msg);
            } else if (!mapPanel.getCenter().equals(this.destinationMapPosition)) {
                requiresRedraw = true;
                destinationMapPosition.setPosition(mapPanel.getCenter());
            }
            stopMovingMap = false;
        }
        return requiresRedraw;
    }

    /**
     * The rotation center is updated before the isEnabled check, so it follows the fix even while
     * the controller is disabled.
     */
    private boolean updateRotationFromGPS() {
        boolean requiresRedraw = false;
        // update GPS position in model.
        mapPanel.setRotationCenterPosition(currentGPSPosition);

        if (!isEnabled) return false;

        // if enabled then start moving to the new position
        if (Settings.rotateSource == Settings.RotationSource.GPS && this.isLockGPSPosition()
                && currentGPSPosition != null) {
            // part of compass/gps rotation we update here
            if (currentGPSRawPosition.hasBearing()) {

                // get the compass rotation destination angle
                destinationMapRotation = currentGPSRawPosition
                        .getBearing();

                // The mover is started only when it is idle; a running mover picks up the new
                // destinationMapRotation through rotateMap.
                if (destinationMapRotation != mapPanel.getMapRotation() && !mapMoverEnabled) {
                    // if the rotation is changed we must start the movement.
                    Message msg = mapMoverHandler.obtainMessage();
                    msg.what = MAPMOVE_START;
                    mapMoverHandler.sendMessage(msg);
                    // if we start the map mover we automatically redraw
                    requiresRedraw = true;
                }

            // orientation not available and no compass rotation set yet so
            // rotate north
            } else if (mapPanel.getMapRotation() != 0) {
                // No bearing available: turn north at once, without animation.
                this.mapPanel.setMapRotation(0);
                requiresRedraw = true;
            }
        }
        return requiresRedraw;
    }

    /** display a map position.
     * the rotation is NOT done here
     */
    protected void displayMap(MapPosition position) {
        if (!isEnabled) return;

        MapPosition newPosition = this.mapPanel.updateCenterPosition(position);
        // if there is a difference then the map is probably positioned within the map
        if (!newPosition.equals(position))  {
            // Later steps then aim at the position the panel actually accepted instead of the
            // requested one.
            this.destinationMapPosition = newPosition;
        }
    }

    public boolean isMapMoving() {
        return mapMoverEnabled;
    }

    /**
     * A step already running sees the flag and ends the animation; if none runs, the next
     * updateDisplay consumes the flag and moves the destination to the current center.
     */
    public void stopMapMove() {
        mapMoverHandler.removeMessages(MAPMOVE_START);
        mapMoverHandler.removeMessages(MAPMOVE_CONTINUE);
        stopMovingMap=true;
    }

    private boolean rotateMap() {
        boolean requiresRedraw = false;
        if (!isEnabled) return false;

        // make map rotation only if were not looking north up
        if (Settings.rotateSource == Settings.RotationSource.GPS) {
            double distanceLeft = this.destinationMapRotation
                    - mapPanel.getMapRotation();

            // nextTurn returns the remaining distance unchanged, so the turn completes in one
            // step; a destination of 90 with a current rotation of 30 gives a speed of 60 and a
            // new rotation of 90.
            this.mapRotationSpeed = (float) mapMoveProjection.nextTurn(
                    distanceLeft, this.mapRotationSpeed);

            if (Settings.rotateSource == Settings.RotationSource.GPS && lockGPSPosition) {
                this.mapPanel.setMapRotation(this.mapPanel.getMapRotation() + mapRotationSpeed);
            }
            // Speed drops to zero once unlocked or on target; otherwise true keeps the handler
            // stepping.
            if (!lockGPSPosition || getPanel().getMapRotation() == this.destinationMapRotation) {
                this.mapRotationSpeed = 0;
            } else {
                requiresRedraw = true;
            }
        }
        return requiresRedraw;
    }

    private boolean moveMap() {
        // calculate distance left
        double distX = destinationMapPosition.getX()
                - mapPanel.getCenter().getX();
        double distY = destinationMapPosition.getY()
                - mapPanel.getCenter().getY();

        // A NaN distance is treated as already reached on that axis.
        if (Double.isNaN(distY)) distY = 0;
        if (Double.isNaN(distX)) distX = 0;

        // use a function to determine the new speed
        double speedXY[] = mapMoveProjection.nextStep(distX, distY);
        this.mapMoveSpeedX = speedXY[0];
        this.mapMoveSpeedY = speedXY[1];

        MapPosition position = new MapPosition(this.mapPanel.getCenter());
        position.add(mapMoveSpeedX, mapMoveSpeedY, 0);
        this.displayMap(position);

        boolean isContinuing = true;

        distX = destinationMapPosition.getX()
                - mapPanel.getCenter().getX();
        distY = destinationMapPosition.getY()
                - mapPanel.getCenter().getY();

        // Stops when the remaining distance equals the step just requested, as happens when the
        // step was the whole distance but the panel center did not change.
        if (distX == mapMoveSpeedX && distY == mapMoveSpeedY) {
            isContinuing = false;
        }

        // destination reached: stop moving
        if (position.equals(destinationMapPosition)) {
            isContinuing = false;
            mapMoveSpeedX = 0;
            mapMoveSpeedY = 0;
        }
        return isContinuing;
    }

    public SimpleMapPanel getPanel() {
        return mapPanel;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enable) {
        this.isEnabled = enable;
        // Disabling stops the animation; enabling redraws at once with invalidate, so it must be
        // called on the UI thread.
        if (!this.isEnabled) {
            stopMapMove();
        } else {
            getPanel().invalidate();
        }
    }

    public boolean isLockGPSPosition() {
        return lockGPSPosition;
    }

    public void setLockGPSPosition(boolean lockGPSPositionFlag) {
        this.lockGPSPosition = lockGPSPositionFlag;
        // With lock on and a fix, the compass listener is added only for the COMPASS source and
        // the destination becomes a fresh copy of the fix. Without a fix, the listener is removed
        // and the map turns north, though the flag stays true.
        if (this.lockGPSPosition && currentGPSPosition != null) {
            if (Settings.rotateSource == Settings.RotationSource.COMPASS) {
                DigitalCompass.getInstance().addListener(this);
            }
            updateRotationFromGPS();
            destinationMapPosition = new MapPosition(currentGPSPosition);
        } else {
            DigitalCompass.getInstance().removeListener(this);
            getPanel().setMapRotation(0);
        }

        getPanel().postInvalidate();
    }

    public MapPosition getCurrentGPSPosition() {
        return currentGPSPosition;
    }

    public Location getCurrentGPSRawPosition() {
        return currentGPSRawPosition;
    }
}
