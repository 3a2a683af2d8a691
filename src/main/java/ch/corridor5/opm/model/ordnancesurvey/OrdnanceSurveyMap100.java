package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 4000 m per 400 pixels, 10 meters per pixel.
 */
public class OrdnanceSurveyMap100 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap100() {
		super(3, "100/", 4000);
	}
}
