package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 1000 m per 400 pixels, 2.5 meters per pixel.
 */
public class OrdnanceSurveyMap25 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap25() {
		super(1, "25/", 1000);
	}
}
