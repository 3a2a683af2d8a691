package ch.corridor5.opm.devices.kalman;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class KalmanGPSFilterTest {

	@Test
	public void smoothsNoisyTrackAndKeepsItsHeading() {
		KalmanGPSFilter filter = new KalmanGPSFilter(1.0);
		Random random = new Random(7);
		double rawError = 0, filteredError = 0;
		for (int i = 0; i < 200; i++) {
			double lat = 46.0 + 0.0001 * i, lon = 7.0;
			double noisyLat = lat + random.nextGaussian() * 0.0001;
			double noisyLon = lon + random.nextGaussian() * 0.0001;
			filter.updateVelocity2D(noisyLat, noisyLon, 1.0);
			if (i >= 50) {
				double[] latLon = filter.getLatLong();
				rawError += Math.hypot(noisyLat - lat, noisyLon - lon);
				filteredError += Math.hypot(latLon[0] - lat, latLon[1] - lon);
			}
		}
		assertTrue("filtered " + filteredError + " raw " + rawError, filteredError < rawError * 0.9);
		double bearing = filter.getBearing();
		assertTrue("bearing " + bearing, bearing < 30 || bearing > 330);
	}
}
