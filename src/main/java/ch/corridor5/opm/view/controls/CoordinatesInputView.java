package ch.corridor5.opm.view.controls;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableRow;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.subactivities.overlayeditor.CoordinatesInputHandler;
import ch.corridor5.opm.subactivities.overlayeditor.LV03InputHandler;
import ch.corridor5.opm.subactivities.overlayeditor.OSGridInputHandler;
import ch.corridor5.opm.subactivities.overlayeditor.SWEREF99TMInputHandler;
import ch.corridor5.opm.subactivities.overlayeditor.TM35FINInputHandler;
import ch.corridor5.opm.subactivities.overlayeditor.UTMInputHandler;
import ch.corridor5.opm.subactivities.overlayeditor.WGS84DegMinHandler;
import ch.corridor5.opm.subactivities.overlayeditor.WGS84DegMinSecHandler;
import ch.corridor5.opm.subactivities.overlayeditor.WGS84DegreesDecimalHandler;
import ch.corridor5.opm.utilities.Settings;

/**
 * Spinner listener that swaps the coordinate input layout inside the row R.id.coordsinputrow
 * whenever the user picks another coordinate style, and slides the old layout out and the new one
 * in.
 */
public class CoordinatesInputView implements AdapterView.OnItemSelectedListener
{
	/** The parent view of this coordinates view */
	private View parentView = null;
	/** The map position with default values */
	private MapPosition mapPosition = null;
	/** flag indicating if the next animation is the first one */
	private boolean isFirstAnimation = true;
	/** the selected coordinates input style handler */
	private CoordinatesInputHandler coordinatesInputHandler = null;
	
	/**
	 * Constructor of the coordinates input view
	 * @param parentView the parent view that contains all the elements
	 * @param defaultPosition a map position where the current map view center is set in
	 * order to fill default values into the input view elements
	 */
	public CoordinatesInputView(View parentView, MapPosition defaultPosition)
	{
		this.parentView = parentView;
		mapPosition = defaultPosition;
		
		// The selection is set before the listener is attached. The first onItemSelected callback
		// that reaches this class then inflates the initial layout through the isFirstAnimation
		// branch.
		Spinner spinnerView = (Spinner)parentView.findViewById(R.id.coordtypespinner);
		spinnerView.setSelection(getDefaultSelection());
		spinnerView.setOnItemSelectedListener(this);
	}

	/**
	 * @return the map position as entered by the user, switched to the map coordinate system
	 */
	public MapPosition getEnteredPosition()
	{
		// Returns null while no handler is chosen or when the handler yields no value. Only a
		// non-null result is switched to Settings.mapCoordSystem.
		MapPosition position = null;
		if(coordinatesInputHandler != null)
		{
			position = coordinatesInputHandler.getValue();
			if(position != null)
				position.switchToCartesianSystem(Settings.mapCoordSystem);
		}
		return position;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// On the first call the row holds no inflated input view yet, so there is nothing to hide
		// or remove.
		if(!isFirstAnimation)
		{
			AnimationSet animation = createHideAnimation();
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) 
				{
				}
			   
				public void onAnimationEnd(Animation animation) 
				{
					//animation finished -> switch coordinate view
					TableRow container = (TableRow) parentView.findViewById(R.id.coordsinputrow);
					// The old layout must be removed by its id before inflating, or the row would
					// hold two input views sharing R.id.coordsinput_view.
					container.removeView(parentView.findViewById(R.id.coordsinput_view));
	
					View.inflate(parentView.getContext(), coordinatesInputHandler.getViewId(), container);
					container.startAnimation(createShowAnimation());
					coordinatesInputHandler.initializeView(parentView.findViewById(R.id.coordsinputrow), mapPosition, true);
				}
				
				public void onAnimationRepeat(Animation animation) 
				{
				}
			});

			// The handler is replaced before the hide animation starts. onAnimationEnd reads the
			// field only when the 250 ms slide ends, so it uses the handler chosen last.
			setInputHandler(position);
			parentView.findViewById(R.id.coordsinputrow).startAnimation(animation);
		}
		else
		{
			isFirstAnimation = false;
			setInputHandler(position);
			
			TableRow tableRow = (TableRow)parentView.findViewById(R.id.coordsinputrow);
			View.inflate(parentView.getContext(), coordinatesInputHandler.getViewId(), tableRow);
			tableRow.startAnimation(createShowAnimation());
			coordinatesInputHandler.initializeView(parentView.findViewById(R.id.coordsinputrow), mapPosition, true);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}
	
	/**
	 * @return a set of combined animations for <b>showing</b> the coordinates input layout
	 */
	private AnimationSet createShowAnimation() 
	{
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new LinearInterpolator());
		animationSet.setRepeatMode(Animation.RESTART);

		// Slides in from one row width to the left, e.g. from -480 px to 0 for a 480 px row. If
		// the row is not laid out yet, its width is 0 and no movement is visible.
		TranslateAnimation translateAnimation = new TranslateAnimation(
		 -(parentView.findViewById(R.id.coordsinputrow)).getWidth(),0,0,0);
		translateAnimation.setStartOffset(0);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		
		animationSet.addAnimation(translateAnimation);
		return animationSet;
	}
	
	/**
	 * @return a set of combined animations for <b>hiding</b> the coordinates input layout
	 */
	private AnimationSet createHideAnimation()
	{
	   AnimationSet animationSet = new AnimationSet(true);
	   animationSet.setInterpolator(new LinearInterpolator());
	   animationSet.setRepeatMode(Animation.RESTART);

	   // Slides out to the right by the row width. Fill-after keeps the row off-screen until the
	   // show animation replaces it.
	   TranslateAnimation translateAnimation = new TranslateAnimation(
		 0, (parentView.findViewById(R.id.coordsinputrow)).getWidth(), 0, 0);
	   translateAnimation.setStartOffset(0);
	   translateAnimation.setDuration(250);
	   translateAnimation.setFillAfter(true);
	   
	   animationSet.addAnimation(translateAnimation);
	   return animationSet;
	}
	
	/**
	 * @return the default coordinates selection index of the coordinates input style spinner view 
	 */
	private int getDefaultSelection() 
	{
		// Indices must match the spinner entries and the cases in setInputHandler. Styles not
		// listed fall back to index 0.
		int selectionIndex = 0;
		switch (Settings.defaultCoordDisplay) 
		{
			case LV03: selectionIndex = 4; break;
			case UTM: selectionIndex = 3; break;
			case WGS84:
				selectionIndex = 0; // 0=DecDegree, 1=DegMinSec, 2=DegMin
				// wgs84DisplayFormat 0 selects degrees-minutes-seconds (1). Any other value keeps
				// decimal degrees (0). Index 2 is never picked as a default.
				if (Settings.wgs84DisplayFormat == 0) selectionIndex = 1;
				break;
			case OSGrid: selectionIndex = 5; break;
			case TM35FIN: selectionIndex = 6; break;
			case SWEREF99TM: selectionIndex = 7; break;
			default: break;
		}
		
		return selectionIndex;
	}
	
	/**
	 * Sets the coordinates input style handler for the appropriate spinner selection value
	 * @param index the spinner selection index
	 * @return the coordinates style handler
	 */
	private CoordinatesInputHandler setInputHandler(int index)
	{
		// An index outside 0..7 leaves the current handler unchanged.
		switch(index)
		{
		case 0: // Degrees decimal
			coordinatesInputHandler = new WGS84DegreesDecimalHandler();
			break;
		case 1: // Degrees minutes seconds
			coordinatesInputHandler = new WGS84DegMinSecHandler();
			break;
		case 2: // degrees minutes
			coordinatesInputHandler = new WGS84DegMinHandler();
			break;
		case 3: // UTM
			coordinatesInputHandler = new UTMInputHandler();
			break;
		case 4: // LV03
			coordinatesInputHandler = new LV03InputHandler();
			break;
		case 5: // UK Grid
			coordinatesInputHandler = new OSGridInputHandler();
			break;
		case 6: // TM 35 / EPSG2393
			coordinatesInputHandler = new TM35FINInputHandler();
			break;
		case 7: // SWEREF 99 TM
			coordinatesInputHandler = new SWEREF99TMInputHandler();
			break;
		}
		
		return coordinatesInputHandler;
	}
}
