package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 2000 m per 400 pixels, 5 meters per pixel.
 */
public class OrdnanceSurveyMap50 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap50() {
		super(2, "50/", 2000);
	}
}
