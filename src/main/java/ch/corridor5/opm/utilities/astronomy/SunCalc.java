package ch.corridor5.opm.utilities.astronomy;

import org.shredzone.commons.suncalc.SunTimes;

import java.util.Date;

/**
 * Sunrise, sunset and the three twilights of one local day (commons-suncalc).
 */
public class SunCalc {

	/**
	 * Computes the events of the local day that contains the given date. The time zone offset
	 * (hours, daylight saving included) turns UT into local time. Sunrise and sunset are the
	 * visual ones (upper limb, refraction included), the twilights refer to the sun's centre.
	 */
	public RiseSet calcRiseSet(Date date, double timeZoneOffset, double latitude, double longitude) {
		final Date startOfDay = RiseSet.getStartOfDay(date, timeZoneOffset);
		final RiseSet riseSet = new RiseSet();

		// Each run only looks at the 24 hours from the start of the day.
		final SunTimes.Parameters parameters = SunTimes.compute().on(startOfDay).at(latitude, longitude);

		SunTimes times = parameters.twilight(SunTimes.Twilight.VISUAL).execute();
		riseSet.rise = RiseSet.toLocalHours(times.getRise(), startOfDay);
		riseSet.set = RiseSet.toLocalHours(times.getSet(), startOfDay);

		times = parameters.twilight(SunTimes.Twilight.CIVIL).execute();
		riseSet.cicilTwilightMorning = RiseSet.toLocalHours(times.getRise(), startOfDay);
		riseSet.cicilTwilightEvening = RiseSet.toLocalHours(times.getSet(), startOfDay);

		times = parameters.twilight(SunTimes.Twilight.NAUTICAL).execute();
		riseSet.nauticalTwilightMorning = RiseSet.toLocalHours(times.getRise(), startOfDay);
		riseSet.nauticalTwilightEvening = RiseSet.toLocalHours(times.getSet(), startOfDay);

		times = parameters.twilight(SunTimes.Twilight.ASTRONOMICAL).execute();
		riseSet.astronomicalTwilightMorning = RiseSet.toLocalHours(times.getRise(), startOfDay);
		riseSet.astronomicalTwilightEvening = RiseSet.toLocalHours(times.getSet(), startOfDay);

		return riseSet;
	}
}
