package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 10000 m per 400 pixels, 25 meters per pixel.
 */
public class OrdnanceSurveyMap250 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap250() {
		super(4, "250/", 10000);
	}
}
