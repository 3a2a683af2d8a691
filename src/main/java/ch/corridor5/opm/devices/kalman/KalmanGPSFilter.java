package ch.corridor5.opm.devices.kalman;

/**
 * State is {lat*1000, lon*1000, vel_y, vel_x}, and only the two scaled positions are observed.
 */
public class KalmanGPSFilter {
	public final static float GPSSPEED_RATIO = 3.0f;
	public final static double PI = 3.14159265;
	public final static double EARTH_RADIUS_IN_MILES = 3963.1676;
	/**
	 * Compared in m/s against Location speeds in GPS.
	 */
	public final static float MIN_SPEED = 0.3f;
	
	private KalmanFilter kalmanFilter = null;
	private float previousGPSSpeed = Float.NaN;
	
	public KalmanGPSFilter(double noise){
		kalmanFilter = new KalmanFilter(4, 2);

		kalmanFilter.state_transition.setIdentity();
		setSecondsPerTimestep(1.0); // should be overwritten as soon as gps receives new data
		
		// A 2x4 observation matrix that picks the two position entries out of the state.
		kalmanFilter.observation_model.set_matrix(new double[] { 1, 0, 0, 0, 0, 1, 0, 0 });

		double kfError = .000001;

		// kalman filter lower covariance = trust new values more
		kalmanFilter.process_noise_covariance.set_matrix(new double[] { kfError, 0, 0, 0, 0, kfError, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
		
		// the higher this is the less the GPS position is trusted
		kalmanFilter.observation_noise_covariance.set_matrix(new double[] { kfError * noise, 0, 0, kfError * noise });
		
		kalmanFilter.state_estimate.set_matrix(new double[] { 0, 0, 0, 0 }); // lat lon vel_y vel_x
		kalmanFilter.estimate_covariance.setIdentity();
		
		// very large, filter will converge quickly on first guess, cannot be 0, 
		//this decreases with repetitive estimates, so starts high and descends
		Matrix.scale(kalmanFilter.estimate_covariance, 1000000000000.0); 
	}

	/**
	 * Update the Kalman filter with the number of seconds elapsed since the
	 * last update.
	 * 
	 * @param seconds_per_timestep
	 *            Number of seconds elapsed since the last update
	 */

	public void setSecondsPerTimestep(double seconds_per_timestep) {
		// This is mathetmatically equivalent to converting deltas from seconds
		// into
		// milliseconds, but unit conversion aside it's better to do it this way.
		kalmanFilter.state_transition.data[0][2] = 0.001 * seconds_per_timestep;
		kalmanFilter.state_transition.data[1][3] = 0.001 * seconds_per_timestep;
	}

	/**
	 * Update the Kalman filter with a new observation.
	 * 
	 * Update the Kalman filter with the most recent observation.
	 * 
	 * @param lat
	 *            The observed latitude
	 * @param lon
	 *            The observed longitude
	 * @param seconds_since_last_timestep
	 *            Number of seconds since the last GPS update
	 */
	public void updateVelocity2D(double lat, double lon, double seconds_since_last_timestep) {

		// With 0 s, as GPS passes for the first fix, the prediction ignores velocity for that
		// step.
		setSecondsPerTimestep(seconds_since_last_timestep);

		// The factor 1000 must match the 1/1000 in getLatLong.
		kalmanFilter.observation.set_matrix(new double[] { lat * 1000, lon * 1000 });

		kalmanFilter.update();

	}

	/**
	 * Read latitude and longitude from the Kalman filter.
	 * 
	 * Gets the best estimates of the system's current latitude and longitude.
	 * 
	 * @return latitude and longitude
	 */
	public double[] getLatLong() {

		double[] dest = new double[] { 0.0, 0.0 };
		double scaling_factor = 1.0 / 1000.0;

		dest[0] = kalmanFilter.state_estimate.data[0][0];
		dest[0] *= scaling_factor;

		dest[1] = kalmanFilter.state_estimate.data[1][0];
		dest[1] *= scaling_factor;

		return dest;
	}
	
	/**
	 * Read velocity from the kalman filter as change in latitude/seconds and
	 * change in longitude/seconds.
	 * 
	 * @return velocity (change in latitude per second and change in longitude
	 *         per second)
	 */
	public double[] getVelocity() {
		
		double[] dest = new double[]{0.0f, 0.0f};
		
		double scaling_factor = 1.0e-6;

		dest[0] = kalmanFilter.state_estimate.data[2][0]; //latitude
		dest[0] *= scaling_factor;

		dest[1] = kalmanFilter.state_estimate.data[3][0]; //longitude
		dest[1] *= scaling_factor;
		
		return dest;
	}

	/**
	 * Get the bearing of the last movement of the kalman filtered position
	 * 
	 * @return bearing
	 */
	public double getBearing() {

		double[] latlon = getLatLong();
		double lat = latlon[0];
		double lon = latlon[1];

		double[] deltaLatLon = getVelocity();
		double delta_lat = deltaLatLon[0];
		double delta_lon = deltaLatLon[1];

		double to_radians = PI / 180.0;

		lat *= to_radians;
		lon *= to_radians;
		delta_lat *= to_radians;
		delta_lon *= to_radians;

		// latitude before the last movement
		double old_lat = lat - delta_lat;

		double y = Math.sin(delta_lon) * Math.cos(lat);
		double x = Math.cos(old_lat) * Math.sin(lat) - Math.sin(old_lat) * Math.cos(lat) * Math.cos(delta_lon);
		double bearing = Math.atan2(y, x);

		// 1 degree = 0.0174532925 radians
		bearing /= to_radians;

		// ensure we have a value from 0 (inclusive) to 360 (exclusive)
		while (bearing >= 360) {
			bearing -= 360.0;
		}
		while (bearing < 0) {
			bearing += 360.0;
		}

		return bearing;
	}

	/**
	 * Get miles per hour for a position and its change per second
	 * 
	 * @return miles per hour
	 */
	public static double calculateMPH(double lat,double lon,double delta_lat, double delta_lon) {

		// to convert from degrees to radians, we multiply by the
		// scaling factor PI / 180
		final double to_radians = PI / 180.0;

		lat = lat*to_radians;
		lon = lon*to_radians;
		delta_lat = delta_lat*to_radians; 
		delta_lon = delta_lon * to_radians; 

		double old_lat = lat - delta_lat;

		// use the Haversine formula to calculate the distance traveled in miles
		// between one reading and the next.
		double sin_half_dlat = Math.sin(delta_lat/2.0);
		double sin_half_dlon = Math.sin(delta_lon/2.0);
		double a = sin_half_dlat*sin_half_dlat + Math.cos(old_lat)*Math.cos(lat)*sin_half_dlon*sin_half_dlon;
		// The two factors of 1000 cancel in atan2. Example: lat 39.315842 moving
		// -0.000031/0.000003 deg/s gives about 7.74 mph. lon does not enter the result.
		double distance_in_miles_per_second = 2 * Math.atan2(1000*Math.sqrt(a), 1000*Math.sqrt(1 - a)) * EARTH_RADIUS_IN_MILES;
		return distance_in_miles_per_second * 60.0 * 60.0;
	}

	
	public double getMPH(){
		double[] latlon = getLatLong();
		double lat = latlon[0];
		double lon = latlon[1];

		double[] deltaLatLon = getVelocity();
		double delta_lat = deltaLatLon[0];
		double delta_lon = deltaLatLon[1];
		
		return calculateMPH(lat, lon, delta_lat, delta_lon);
	}

	
	/**
	 * Filters the speed reported by the GPS.
	 * @return MPS
	 */
	public float filterGPSSpeed(float curr) {
		// Once previousGPSSpeed holds a number, NaN becomes that value and any other speed maps to
		// curr/3 + 2, e.g. 9 gives 5. While it is NaN the input passes through unchanged.
		if ((!Float.isNaN(previousGPSSpeed))) {
			if (Float.isNaN(curr)) {
				curr = previousGPSSpeed;
			} else {
				curr =  (float)(curr / GPSSPEED_RATIO + 2.0);
			}
		}
		return curr;
	}
}
