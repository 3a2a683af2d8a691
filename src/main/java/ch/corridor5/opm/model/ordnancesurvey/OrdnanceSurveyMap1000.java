package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 40000 m per 400 pixels, 100 meters per pixel.
 */
public class OrdnanceSurveyMap1000 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap1000() {
		super(6, "1000/", 40000);
	}
}
