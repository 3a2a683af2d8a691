package ch.corridor5.opm.controller;

import ch.corridor5.opm.view.controls.SimpleMapPanel;

/**
 * Projection for mapmove speed - time
 */
public class MapMoveProjection {

    // no of steps since start moving
    private int stepCount = 0;

    // the panel to act on
    private SimpleMapPanel panel = null;

    private double lastDistX = 0;
    private double lastDistY = 0;

    public MapMoveProjection(SimpleMapPanel panel) {
        this.panel = panel;
        this.stepCount = 0;
    }

    public void reset() {
        this.stepCount = 0;
        lastDistX = 0;
        lastDistY = 0;
    }

    /**
     * get the next speed vector
     * @param distX the distance left to move the map on the x axis
     * @param distY the distance left to move the map on the y axis
     * @return the new speed on both axes
     */
    public double[] nextStep(double distX, double distY) {
        stepCount++;

        double[] steps = new double[2];
        // Meters per screen pixel at the current scale, so the limits below are fixed in pixels.
        // For example, maxSpeed is always 200 pixels per step, whatever the zoom.
        double pixelToMeter = panel.getMapConfig().getCurrentMap().getMeterPerPixelX() / panel.getScale();
        double maxSpeed = 200 * pixelToMeter;
        double exp = 0.08;
        double border = 3 * pixelToMeter;
        double speedUpThreshold = 2000 * pixelToMeter;

        // Within 3 pixels on both axes, the map jumps straight to the destination.
        if (Math.abs(distX) < border && Math.abs(distY) < border) {
            steps[0] = distX;
            steps[1] = distY;
        } else if (Math.abs(distX) > speedUpThreshold || Math.abs(distY) > speedUpThreshold) {
            steps[0] = distX;
            steps[1] = distY;
        } else if (Math.abs(distX - lastDistX) < 0.1 && Math.abs(distY - lastDistY) < 0.1) {
            steps[0] = distX;
            steps[1] = distY;
        } else {
            lastDistX = distX;
            lastDistY = distY;
            // Each step covers 8% of the remaining distance. For example, 500 m left gives a 40 m
            // step.
            steps[0] = Math.abs(distX * exp);
            steps[1] = Math.abs(distY * exp);


            // Both axes are scaled by the same factor so the direction stays the same.
            if (steps[0] > maxSpeed) {
                steps[1] *= maxSpeed / steps[0];
                steps[0] = maxSpeed;
            }
            if (steps[1] > maxSpeed) {
                steps[0] *= maxSpeed / steps[1];
                steps[1] = maxSpeed;
            }

            // The steps were made positive for the clamping, so the sign is restored here.
            steps[0] *= Math.signum(distX);
            steps[1] *= Math.signum(distY);
        }
        return steps;
    }

    /**
     * get the next turn speed
     * @param distance the turn distance left
     * @param oldSpeed the current turn speed
     * @return the new turn speed
     */
    public float nextTurn(double distance, double oldSpeed) {
        // The whole remaining turn is returned, so a rotation finishes in one step.
        return (float) distance;
    }

}
