package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 200000 m per 400 pixels, 500 meters per pixel.
 */
public class OrdnanceSurveyMap5000 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap5000() {
		super(7, "5000/", 200000);
	}
}
