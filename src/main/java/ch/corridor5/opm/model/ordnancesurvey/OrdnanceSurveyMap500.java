package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 20000 m per 400 pixels, 50 meters per pixel.
 */
public class OrdnanceSurveyMap500 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap500() {
		super(5, "500/", 20000);
	}
}
