package ch.corridor5.opm.subactivities.overlayeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of a moving average class calculating a moving-average over a preset window of distance.
 */
class MovingAverage {

	/**
	 * Configured size of window over which average is calculated.
	 */
	private double windowSize = 0;

	/**
	 * List of objects which we use to calculate the moving average.
	 */
	private List<Double> valueList = new ArrayList<Double>();

	/**
	 * Distances at which the values in the value list were added.
	 */
	private List<Double> distanceList = new ArrayList<Double>();

	/**
	 * Constructor with window size.
	 * 
	 * @param windowSizeParam
	 *            Window size over which the values are taken into account for the moving average.
	 */
	public MovingAverage(final double windowSizeParam) {
		windowSize = windowSizeParam;
	}

	/**
	 * Adds a value to our list of values we base the moving average on.
	 * 
	 * @param value
	 *            value to add to the list of values we keep track of. If its NaN it is ignored.
	 * @param currentDistance
	 *            distance for which the value is added. This is needed to remove values once distance increases.
	 */
	public void update(final double value, final double currentDistance) {
		// A NaN value or distance is dropped entirely, so both lists always keep the same length.
		if (!Double.isNaN(value) && !Double.isNaN(currentDistance)) {
			valueList.add(value);
			distanceList.add(currentDistance);

			// Drops entries more than windowSize behind the newest one. With a window of 100 and
			// distances 0, 50 and 120, only the entry at 0 is dropped. The new entry differs by 0,
			// so a non-negative window never empties the list.
			while (currentDistance - distanceList.get(0) > windowSize) {
				valueList.remove(0);
				distanceList.remove(0);
			}
		}
	}

	/**
	 * Calculates the equally weighted average of the values currently within the window, or 0 if there are none.
	 */
	public double get() {
		// All weights are 1.0, so this is the plain mean.
		double weight = 1.0;
		double divisor = 0;
		double avg = 0;
		for (double i : valueList) {
			avg = avg + weight * i;
			divisor = divisor + weight;
		}
		return divisor > 0 ? (avg / divisor) : 0;
	}
}
