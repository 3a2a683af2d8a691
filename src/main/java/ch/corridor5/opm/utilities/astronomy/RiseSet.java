package ch.corridor5.opm.utilities.astronomy;

import java.util.Date;

/**
 * Rise, set and twilight times of one local day, in decimal local hours (6.75 is 06:45). NaN means
 * the event does not happen on that day, for example in polar day or night. The moon fills only
 * rise and set.
 */
public class RiseSet {

	public double rise = Double.NaN;
	public double set = Double.NaN;

	/** Sun centre at -18°. */
	public double astronomicalTwilightMorning = Double.NaN;
	/** Sun centre at -12°. */
	public double nauticalTwilightMorning = Double.NaN;
	/** Sun centre at -6°. */
	public double cicilTwilightMorning = Double.NaN;

	public double astronomicalTwilightEvening = Double.NaN;
	public double nauticalTwilightEvening = Double.NaN;
	public double cicilTwilightEvening = Double.NaN;

	private static final long HOUR_MILLIS = 60L * 60L * 1000L;
	private static final long DAY_MILLIS = 24L * HOUR_MILLIS;

	/**
	 * Start of the local day that contains the given instant, for a fixed offset from UTC in hours.
	 */
	static Date getStartOfDay(Date date, double timeZoneOffset) {
		final long offsetMillis = Math.round(timeZoneOffset * HOUR_MILLIS);
		final long localMillis = date.getTime() + offsetMillis;
		long millisOfDay = localMillis % DAY_MILLIS;
		if (millisOfDay < 0) {
			millisOfDay += DAY_MILLIS;
		}
		return new Date(localMillis - millisOfDay - offsetMillis);
	}

	/**
	 * Decimal hours from the start of the day to the event, NaN if there is no event.
	 */
	static double toLocalHours(Date event, Date startOfDay) {
		if (event == null) {
			return Double.NaN;
		}
		return (event.getTime() - startOfDay.getTime()) / (double) HOUR_MILLIS;
	}
}
