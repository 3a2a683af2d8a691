package ch.corridor5.opm.devices.kalman;

/**
 * Smoothing filter for compass heading.
 * 
 */
public class CompassFilter {

	/**
	 * With the threshold at 180 neither jump branch can be taken: the first needs a change below
	 * 180 and the second needs 360 minus a change of at least 180. Every reading is smoothed, and
	 * the smoothing moves 30 % of the way along the shorter arc.
	 */
	private float smoothFactorCompass = 0.3f; // the smaller the smoother when
												// sensor doesn't jump around
												// (can't be too small because
												// it is needed for smooth
												// rotation)
	private float smoothThresholdCompass = 180.0f; // smoothing for compass axis
													// will kick in when change
													// in compass is less than
													// smoothThreshold
													// (prevents annoying
													// jitter) and this will not
													// affect compass when it
													// has to do a large
													// rotation

	private float lastCompassValue = 0; // store last value
	
	/**
	 * Filter a new compass value.
	 * 
	 * @param newCompassValue
	 *            the new compass heading in degrees
	 * @return the smoothed compass heading in degrees
	 */
	public float filter(float newCompassValue) {
		// for compass, smoothThreshold can be max 180 degrees
		if (Math.abs(newCompassValue - lastCompassValue) < 180) {
			if (Math.abs(newCompassValue - lastCompassValue) > this.smoothThresholdCompass) {
				lastCompassValue = newCompassValue;
			} else {
				// Example: last 10, new 20 gives 13.
				lastCompassValue = lastCompassValue + this.smoothFactorCompass
						* (newCompassValue - lastCompassValue);
			}
		} else {

			// handle 360 degrees smoothing for compass properly
			if (360.0 - Math.abs(newCompassValue - lastCompassValue) > this.smoothThresholdCompass) {
				lastCompassValue = newCompassValue;
			} else {

				// Example: last 350, new 10: (350 + 0.3 * 20 + 360) % 360 = 356, crossing north
				// instead of swinging back through 180.
				if (lastCompassValue > newCompassValue) {
					lastCompassValue = (lastCompassValue + this.smoothFactorCompass
							* ((360 + newCompassValue - lastCompassValue) % 360) + 360) % 360;
				} else {
					lastCompassValue = (lastCompassValue - this.smoothFactorCompass
							* ((360 - newCompassValue + lastCompassValue) % 360) + 360) % 360;
				}

			}
		}
		return lastCompassValue;
	}
	
}
