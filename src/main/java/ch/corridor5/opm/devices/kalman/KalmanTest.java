/*
 * Feeds KalmanGPSFilter 100 one-second steps of straight-line motion north, east, south and west
 * and checks the resulting bearing, velocity and speed. It also checks variable timesteps and one
 * fixed calculateMPH case. The checks use assert, so they only fail when the JVM runs with
 * assertions enabled. main runs them in order.
 */
package ch.corridor5.opm.devices.kalman;

public class KalmanTest {
	public void test_read_lat_long() {
		
	}
	
	void test_bearing_north() {
		KalmanGPSFilter f = new KalmanGPSFilter(1.0);
		for(int i = 0; i < 100; ++i) {
			// Step i sits at 0.0001·i degrees of latitude, a steady 0.0001 degrees per second
			// northward, so the expected bearing is 0.
			f.updateVelocity2D(0.0001 * i, 0.0, 1.0);
		}
		double bearing = f.getBearing();
		assert Math.abs(bearing - 0.0) < 0.01;
		
		double[] latlon = f.getVelocity();
		assert Math.abs(latlon[0] - 0.0001) < 0.00001;
		assert Math.abs(latlon[1]) < 0.00001;
	}
	
	void test_bearing_east() {
		KalmanGPSFilter f = new KalmanGPSFilter(1.0);
		for(int i = 0; i < 100; ++i) {
			f.updateVelocity2D(0.0, 0.0001 * i, 1.0);
		}
		double bearing = f.getBearing();
		assert Math.abs(bearing - 90.0) < 0.01;

		
		double mph = f.getMPH();
		// At the equator 0.0001 degrees per second is 0.0001 · 3963.1676 · π/180 ≈ 0.00692 miles
		// per second, which is about 24.9 mph.
		assert Math.abs(mph - 25.0) < 2.0;
	}

	void test_bearing_south() {
		KalmanGPSFilter f = new KalmanGPSFilter(1.0);
		for(int i = 0; i < 100; ++i) {
			f.updateVelocity2D(-0.0001 * i, 0.0, 1.0);
		}
		double bearing = f.getBearing();
		assert Math.abs(bearing - 180.0) < 0.01;
	}
	
	void test_bearing_west() {
		KalmanGPSFilter f = new KalmanGPSFilter(1.0);
		for(int i = 0; i < 100; ++i) {
			f.updateVelocity2D(0.0, -0.0001 * i, 1.0);
		}
		double bearing = f.getBearing();
		assert Math.abs(bearing - 270.0) < 0.01;
	}
	
	void test_variable_timestep() {
		KalmanGPSFilter f = new KalmanGPSFilter(1.0);
		
		int east_distance = 0;
		for(int i = 0; i < 20; ++i) {
			east_distance += i;
			// Step i moves i·0.0001 degrees over i seconds, giving cumulative positions 0, 1, 3,
			// 6… of 0.0001 degrees, so the velocity stays 0.0001 degrees per second.
			f.updateVelocity2D(0.0, 0.0001 * east_distance, i);
		}
		double[] latlon = f.getVelocity();
		assert Math.abs(latlon[0])	< 0.000001;
		assert Math.abs(latlon[1] - 0.0001) < 0.000001;
	}
	
	void test_calculate_mph() {
		double mph = KalmanGPSFilter.calculateMPH(39.315842,-120.167107, -0.000031,0.000003);
		assert Math.abs(mph - 7.74) < 0.01;
	}
	
	/**
	 * Arguments are ignored and the return value is unused.
	 */
	int main(int argc, String[] argv) {

		test_read_lat_long();
		test_bearing_north();
		test_bearing_east();
		test_bearing_south();
		test_bearing_west();
		test_variable_timestep();
		test_calculate_mph();

		return 0;
	}

	public static void main(String[] args) {
		new KalmanTest().main(args.length, args);
	}
}
