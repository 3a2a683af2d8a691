package ch.corridor5.opm.model.ordnancesurvey;

/**
 * Tiles of 400 m per 400 pixels, 1 meter per pixel.
 */
public class OrdnanceSurveyMap10 extends OrdnanceSurveyMap {

	public OrdnanceSurveyMap10() {
		super(0, "10/", 400);
	}
}
