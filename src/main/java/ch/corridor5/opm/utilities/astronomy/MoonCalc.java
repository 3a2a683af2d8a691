package ch.corridor5.opm.utilities.astronomy;

import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonTimes;

import java.util.Date;

/**
 * Moonrise, moonset and moon phase (commons-suncalc).
 */
public class MoonCalc {

	/**
	 * Moonrise and moonset of the local day that contains the given date, in decimal local hours.
	 * The set can come before the rise. The twilight fields stay NaN.
	 */
	public RiseSet calcRiseSet(Date date, double timeZoneOffset, double latitude, double longitude) {
		final Date startOfDay = RiseSet.getStartOfDay(date, timeZoneOffset);
		final RiseSet riseSet = new RiseSet();

		// Only the 24 hours from the start of the day are searched.
		final MoonTimes times = MoonTimes.compute().on(startOfDay).at(latitude, longitude).execute();
		riseSet.rise = RiseSet.toLocalHours(times.getRise(), startOfDay);
		riseSet.set = RiseSet.toLocalHours(times.getSet(), startOfDay);

		return riseSet;
	}

	/**
	 * Moon age at the given instant. The phase does not depend on the place.
	 */
	public PositionSet calcPosition(Date date, double timeZoneOffset, double latitude, double longitude,
			double altitude) {
		final PositionSet positionSet = new PositionSet();

		// The library's phase runs from -180° (new moon) over 0° (full moon) to 180° (new moon).
		final MoonIllumination illumination = MoonIllumination.compute().on(date).execute();
		positionSet.moonAge = Math.toRadians(illumination.getPhase() + 180.0);

		return positionSet;
	}
}
