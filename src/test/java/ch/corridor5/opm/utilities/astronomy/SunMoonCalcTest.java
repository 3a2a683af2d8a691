package ch.corridor5.opm.utilities.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Sun and moon times against published almanac values, within 2 minutes.
 */
public class SunMoonCalcTest {

	private static final double TWO_MINUTES = 2.0 / 60.0;

	/** Tromsø as in the USNO data below: N69.5, E19.0, times in UT+1. */
	private static final double TROMSO_LAT = 69.5, TROMSO_LON = 19.0;

	/** Oslo (Blindern) as in the MET Norway data below: N59.933333, E10.716667, times in UT+1. */
	private static final double OSLO_LAT = 59.933333, OSLO_LON = 10.716667;

	/** The given local time on that day at UT+1. */
	private static Date at(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, 0);
		return calendar.getTime();
	}

	private static double hours(int hour, int minute) {
		return hour + minute / 60.0;
	}

	/**
	 * U.S. Naval Observatory, "Sun and Moon Data for One Day", Tromsø (E19.0, N69.5),
	 * Tuesday 1 April 2014, Universal Time + 1h: begin civil twilight 03:46, sunrise 04:50,
	 * sunset 18:49, end civil twilight 19:53.
	 */
	@Test
	public void sunAndCivilTwilightMatchUsno() {
		RiseSet sun = new SunCalc().calcRiseSet(at(2014, 4, 1, 15), 1.0, TROMSO_LAT, TROMSO_LON);

		assertEquals(hours(4, 50), sun.rise, TWO_MINUTES);
		assertEquals(hours(18, 49), sun.set, TWO_MINUTES);
		assertEquals(hours(3, 46), sun.cicilTwilightMorning, TWO_MINUTES);
		assertEquals(hours(19, 53), sun.cicilTwilightEvening, TWO_MINUTES);
		// nautical and astronomical twilight come in order around civil twilight
		assertTrue(sun.nauticalTwilightMorning < sun.cicilTwilightMorning);
		assertTrue(sun.nauticalTwilightEvening > sun.cicilTwilightEvening);
	}

	/**
	 * USNO (same source): at Tromsø the sun rises on 18 May 2014 at 00:13 and sets again only on
	 * 25 July, so on 21 June there is no rise, set or twilight.
	 */
	@Test
	public void polarDayHasNoEvents() {
		RiseSet sun = new SunCalc().calcRiseSet(at(2014, 6, 21, 12), 1.0, TROMSO_LAT, TROMSO_LON);

		assertTrue(Double.isNaN(sun.rise));
		assertTrue(Double.isNaN(sun.set));
		assertTrue(Double.isNaN(sun.cicilTwilightMorning));
		assertTrue(Double.isNaN(sun.astronomicalTwilightEvening));
	}

	/**
	 * MET Norway Sunrise 3.0 API (JPL DE405 ephemeris), moon at lat 59.933333, lon 10.716667,
	 * offset +01:00: 10 May 2025 moonset 03:06, moonrise 18:24, moon phase 150.25° (0° new,
	 * 180° full); 11 June 2025 moonset 01:37, moonrise 23:25, phase 176.03°.
	 */
	@Test
	public void moonTimesAndAgeMatchMetNorway() {
		MoonCalc moonCalc = new MoonCalc();

		RiseSet moon = moonCalc.calcRiseSet(at(2025, 5, 10, 9), 1.0, OSLO_LAT, OSLO_LON);
		assertEquals(hours(18, 24), moon.rise, TWO_MINUTES);
		assertEquals(hours(3, 6), moon.set, TWO_MINUTES);
		PositionSet position = moonCalc.calcPosition(at(2025, 5, 10, 0), 1.0, OSLO_LAT, OSLO_LON, 94.0);
		assertEquals(150.25, Math.toDegrees(position.moonAge), 3.0);

		moon = moonCalc.calcRiseSet(at(2025, 6, 11, 20), 1.0, OSLO_LAT, OSLO_LON);
		assertEquals(hours(23, 25), moon.rise, TWO_MINUTES);
		assertEquals(hours(1, 37), moon.set, TWO_MINUTES);
		position = moonCalc.calcPosition(at(2025, 6, 11, 0), 1.0, OSLO_LAT, OSLO_LON, 94.0);
		assertEquals(176.03, Math.toDegrees(position.moonAge), 3.0);
	}
}
