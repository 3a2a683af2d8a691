/*
 * Builds a tab of eight charts for one recorded track: altitude, speed, satellites in the fix and
 * location accuracy, each plotted once against cumulative distance and once against elapsed time
 * in minutes. The track is loaded by id from the fragment arguments in onCreate and kept in
 * trackDbObject. createCharts reads it, and it runs on every resume, after any handled menu click,
 * and whenever DbObjectFactory reports a change to the track or to one of its child objects. Each
 * static builder walks the track's segments, or the track itself when it has none, and returns a
 * GraphicalView. It returns null when no point carries usable data, and createCharts then shows a
 * warning text in that slot. The listener is registered only between onResume and onPause, and the
 * menu actions are swapped out on every options-menu rebuild.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.achartengine.ChartFactory;
import ch.corridor5.opm.achartengine.GraphicalView;
import ch.corridor5.opm.achartengine.chart.PointStyle;
import ch.corridor5.opm.achartengine.model.XYMultipleSeriesDataset;
import ch.corridor5.opm.achartengine.model.XYSeries;
import ch.corridor5.opm.achartengine.renderer.XYMultipleSeriesRenderer;
import ch.corridor5.opm.achartengine.renderer.XYSeriesRenderer;
import ch.corridor5.opm.menu.AddAltitudeDataMenuAction;
import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectChangeListener;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the statistics charts for one track and refreshes them when that track or its children
 * change; it must be hosted by PathEditorActivity because the menu code casts the activity to that
 * type.
 */
public class PathReportFragment extends SherlockFragment implements DbObjectChangeListener {
	
	public final static int CHART_ID = 9876;
	/**
	 * Base text size for axis titles and tick labels; every builder multiplies it by
	 * Settings.screenDpiCorrection, so a correction of 2.0 gives 18-unit text.
	 */
	public final static float LABEL_FONTSIZE = 9.0f;
	/**
	 * The track whose charts are shown; set once in onCreate and left null if loading fails there,
	 * since the catch does not assign it.
	 */
	private DbObject trackDbObject = null;
	/**
	 * Menu actions currently attached to the options menu; replaced wholesale by
	 * onCreateOptionsMenu, and only the actions in this list receive prepare and click calls.
	 */
	private List<MenuAction> menuActionList = new ArrayList<MenuAction>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the host would never call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment, and the altitude-data action would not appear.
        setHasOptionsMenu(true);

        try {
        	Bundle bundle = this.getArguments();
        	// The id arrives as a String under the key "trackid" and is parsed to a long, so a
        	// missing bundle, missing key or non-numeric value throws and lands in the catch
        	// below.
        	String trackDbObjectId = bundle.getString("trackid");
        	this.trackDbObject = DbObjectFactory.getInstance().getDbObject(Long.parseLong(trackDbObjectId));
        } catch (Exception e) {
            // Every failure while loading the track is only logged here, so the fragment still
            // goes on to create its view with trackDbObject left as it was.
            Log.e(this, "Exception during activity's onCreate:", e);
        }
    }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 // attachToRoot is false because the fragment manager adds the returned view to the
		 // container itself; the chart slots chart1 to chart8 inside this layout are filled later
		 // by createCharts.
		 View view = inflater.inflate(R.layout.pathreporttab, container, false);
		 return view;
	 }
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Registration is paired with the unregister in onPause, so OnChange redraws happen only
        // while the fragment is resumed.
        DbObjectFactory.getInstance().registerListener(this);
        
        // Charts are rebuilt on every resume, so data changed while the fragment was paused shows
        // up without waiting for a change notification.
        createCharts();
    }
	
	@Override
    public void onPause() {
        super.onPause();
        
        // Stops change callbacks while paused; without it the factory would keep calling OnChange,
        // and through it createCharts, on a fragment that is not on screen.
        DbObjectFactory.getInstance().unregisterListener(this);
   }
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	}
	
	/**
	 * Fills the eight chart slots in a fixed order, four distance-based followed by four
	 * time-based, each with the same pattern: clear the container, build the chart, then add
	 * either the chart or a warning text.
	 */
	private void createCharts(){

		try {
			LinearLayout chart1Layout = (LinearLayout) getView().findViewById(R.id.chart1);
			// Each slot is emptied first because this method runs again on every resume, click and
			// change; without the removal, new charts would stack beneath the old ones.
			chart1Layout.removeAllViews();	
			
			GraphicalView chart1View = createDistanceAltitudeChartView(this.getActivity(), this.trackDbObject);
			// A null view means the builder found no point with altitude in any segment, so the
			// altitude warning text goes in its place.
			if(chart1View!=null){
				chart1Layout.addView(chart1View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noUseableAltDataTxt = new TextView(this.getActivity()); 
				noUseableAltDataTxt.setText(getString(R.string.noaltdatawarning_txt));
				chart1Layout.addView(noUseableAltDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			
			// Distance/speed slot; it falls back to the speed warning only when neither a GPS
			// speed nor a timed pair of points exists.
			LinearLayout chart2Layout = (LinearLayout) getView().findViewById(R.id.chart2);
			chart2Layout.removeAllViews();	
			
			GraphicalView chart2View = createDistanceSpeedChartView(this.getActivity(), this.trackDbObject);
			if(chart2View!=null){
				chart2Layout.addView(chart2View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noGPSDataTxt = new TextView(this.getActivity()); 
				noGPSDataTxt.setText(getString(R.string.nospeeddatawarning_txt));
				chart2Layout.addView(noGPSDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			
			// Distance/satellites slot; the fallback uses the satellite warning text.
			LinearLayout chart3Layout = (LinearLayout) getView().findViewById(R.id.chart3);
			chart3Layout.removeAllViews();	
			
			GraphicalView chart3View = createDistanceSatellitesChartView(this.getActivity(), this.trackDbObject);
			if(chart3View!=null){
				chart3Layout.addView(chart3View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noGPSDataTxt = new TextView(this.getActivity()); 
				noGPSDataTxt.setText(getString(R.string.nosatdatawarning_txt));
				chart3Layout.addView(noGPSDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			

			// Distance/accuracy slot; the builder returns null when no point has a positive
			// accuracy, and the generic GPS warning is shown.
			LinearLayout chart4Layout = (LinearLayout) getView().findViewById(R.id.chart4);
			chart4Layout.removeAllViews();	
			
			GraphicalView chart4View = createDistanceAccuracyChartView(this.getActivity(), this.trackDbObject);
			if(chart4View!=null){
				chart4Layout.addView(chart4View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noGPSDataTxt = new TextView(this.getActivity()); 
				noGPSDataTxt.setText(getString(R.string.nogpsdatawarning_txt));
				chart4Layout.addView(noGPSDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}

			// First of the time-based slots, which mirror the four above but take elapsed minutes
			// as the x-axis.
			LinearLayout chart5Layout = (LinearLayout) getView().findViewById(R.id.chart5);
			chart5Layout.removeAllViews();	
			
			GraphicalView chart5View = createTimeAltitudeChartView(this.getActivity(), this.trackDbObject);
			if(chart5View!=null){
				chart5Layout.addView(chart5View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noSpeedDataTxt = new TextView(this.getActivity()); 
				noSpeedDataTxt.setText(getString(R.string.noaltdatawarning_txt));
				chart5Layout.addView(noSpeedDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			
			// Time/speed slot; the fallback here uses the generic GPS warning, not the
			// speed-specific text used for chart2.
			LinearLayout chart6Layout = (LinearLayout) getView().findViewById(R.id.chart6);
			chart6Layout.removeAllViews();	
			
			GraphicalView chart6View = createTimeSpeedChartView(this.getActivity(), this.trackDbObject);
			if(chart6View!=null){
				chart6Layout.addView(chart6View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noGPSDataTxt = new TextView(this.getActivity()); 
				noGPSDataTxt.setText(getString(R.string.nogpsdatawarning_txt));
				chart6Layout.addView(noGPSDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			
			// Time/satellites slot with the satellite warning as its fallback.
			LinearLayout chart7Layout = (LinearLayout) getView().findViewById(R.id.chart7);
			chart7Layout.removeAllViews();	
			
			GraphicalView chart7View = createTimeSatellitesChartView(this.getActivity(), this.trackDbObject);
			if(chart7View!=null){
				chart7Layout.addView(chart7View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noGPSDataTxt = new TextView(this.getActivity()); 
				noGPSDataTxt.setText(getString(R.string.nosatdatawarning_txt));
				chart7Layout.addView(noGPSDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
				
			
			// Time/accuracy slot, the last one; it uses the generic GPS warning like chart4.
			LinearLayout chart8Layout = (LinearLayout) getView().findViewById(R.id.chart8);
			chart8Layout.removeAllViews();	
			
			GraphicalView chart8View = createTimeAccuracyChartView(this.getActivity(), this.trackDbObject);
			if(chart8View!=null){
				chart8Layout.addView(chart8View, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			else {
				TextView noGPSDataTxt = new TextView(this.getActivity()); 
				noGPSDataTxt.setText(getString(R.string.nogpsdatawarning_txt));
				chart8Layout.addView(noGPSDataTxt, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			
		} catch (DbObjectException e) {		
			// Only DbObjectException is caught, so a failure in one builder leaves that slot and
			// every later slot untouched for this pass.
			Log.e(this, "Exception while creating charts:", e);
		}
	}
	
    /**
     * Rebuilds the set of menu actions each time the host recreates the options menu, opening the
     * new actions before closing the previous ones.
     */
    @Override
    public void onCreateOptionsMenu(Menu mainMenu, MenuInflater inflater)
    {
    	List<MenuAction> newMenuActionList = new ArrayList<MenuAction>();

    	// Both casts require the hosting activity to be a PathEditorActivity, otherwise a
    	// ClassCastException is thrown here; the action is given the service clients and the
    	// current track.
    	newMenuActionList.add(new AddAltitudeDataMenuAction(this.getActivity(), 
    													    ((PathEditorActivity) this.getActivity()).getFollowCorridorServiceClient(), 
    													    ((PathEditorActivity) this.getActivity()).getTrackLogServiceClient(), 
    													    trackDbObject));

    	// The new actions are opened before the old ones are closed, so there is no point between
    	// the two loops where no action is open.
    	for (MenuAction menuAction : newMenuActionList)
    	{
    		menuAction.open();
    	}

    	for (MenuAction menuAction : this.menuActionList)
    	{
    		menuAction.close();
    	}

    	// From here on, prepare and click calls go only to the new actions; the closed ones are
    	// dropped.
    	this.menuActionList = newMenuActionList;
    }

    @Override
    public void onPrepareOptionsMenu(Menu mainMenu)
    {
    	// The menu is cleared first so that each prepare pass starts empty and every action adds
    	// its own items again without duplicating them.
    	mainMenu.clear();
    	for (MenuAction menuAction : this.menuActionList)
    	{
    		menuAction.OnPrepareMenu(mainMenu);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
    	// The actions are asked in list order; the first one whose OnMenuClick returns true
    	// consumes the click, and none after it is asked.
    	for (MenuAction menuAction : this.menuActionList)
    	{
    		if (menuAction.OnMenuClick(menuItem))
    		{
    			// Charts are rebuilt right after a handled click, so data added by the action is
    			// drawn even if no change notification follows.
    			createCharts();
    			return true;
    		}
    	}
    	// Returning false lets the activity or other fragments handle items that no action here
    	// claimed.
    	return false;
    }
	
	/**
	 * Redraws for changes to the track itself or to any object whose parent id is the track, such
	 * as a segment; changes elsewhere are ignored.
	 */
	@Override
    public void OnChange(DbObject changedDbObject)
    {
    	if (changedDbObject.getId() == this.trackDbObject.getId()) 	{
    		createCharts();
    	}
    	else if (changedDbObject.getParentId() == this.trackDbObject.getId()) {
    		createCharts();
    	}
    }

	/**
	 * Delete, create and post-create or post-change notifications do not trigger a redraw; only
	 * OnChange does.
	 */
	@Override
	public void OnDelete(DbObject deletedDbObject) {
		
	}

	@Override
	public void OnCreate(DbObject createdDbObject) {
		
	}
	
	@Override
	public void OnPostCreation(DbObject createdDbObject) {
	}
	
	@Override
	public void OnPostChange(DbObject createdDbObject) {
	}
	
	/**
	 * Plots altitude against cumulative distance with one filled series per plotted object, and
	 * returns null when no point in any of them has an altitude.
	 */
	public static GraphicalView createDistanceAltitudeChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		// Declared outside the segment loop, so segments are laid end to end on the x-axis; the
		// gap between the last point of one segment and the first point of the next is not added.
		double distanceSoFar = 0.0;
		double minAlt = Double.POSITIVE_INFINITY;
		double maxAlt = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	// A track without segments is plotted as a single series from its own points; once it has
    	// segments, only the segments' points are read.
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries altitudeSerie = new XYSeries(dbObject.getName());
	    	// The series is added before its renderer, and one renderer is added per series later
	    	// in the same pass, which keeps the series and renderer lists aligned by index.
	    	mainSerie.addSeries(altitudeSerie);
	    	
	    	for(int idx=0; idx<locationList.size(); idx++)
	    	{
	    		// Distance is summed from consecutive point pairs using Location.distanceTo, in
	    		// meters; the first point of each segment adds nothing.
	    		if(idx > 0){
	    			distanceSoFar+=locationList.get(idx).distanceTo(locationList.get(idx-1));
	    		}
	    		// Points without altitude still advance the distance but are not plotted, so the
	    		// line simply bridges them.
	    		if(locationList.get(idx).hasAltitude()){
	    			hasValidChart = true;
		    		double alt = locationList.get(idx).getAltitude();
		    		alt = HelperFunctions.getAltitude(alt);
		    		altitudeSerie.add(distanceSoFar, alt);
		    		maxAlt = Math.max(maxAlt, alt);
		    		minAlt = Math.min(minAlt, alt);
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        altitudeSerieRenderer.setColor(Color.GRAY);
	        altitudeSerieRenderer.setLineWidth(4.0f);
	        altitudeSerieRenderer.setFillBelowLine(true);
	              
	        //fill colour below the line alternates per segment
	        if(mainSerie.getSeriesCount()%2>0){
	            // getSeriesCount already includes the series just added, so the first segment
	            // (count 1, odd) gets the green fill, the second (count 2) the teal one, the third
	            // green again.
	            altitudeSerieRenderer.setFillBelowLineColorStart(Color.parseColor("#C0E1C0"));
	            altitudeSerieRenderer.setFillBelowLineColorEnd(Color.parseColor("#007F0E"));
	        }
	        else{
	            altitudeSerieRenderer.setFillBelowLineColorStart(Color.parseColor("#C0E1E1"));
	            altitudeSerieRenderer.setFillBelowLineColorEnd(Color.parseColor("#007F7F"));        	
	        }
	                
	        // Renderers are matched to series by position, so this must stay one call per series
	        // added above.
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);       
	        
	        //general settings
	        mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        // These settings are reapplied on every segment pass; the values left after the last
	        // pass, with the total distance and the overall altitude range, are the ones the chart
	        // uses.
	        mainRenderer.setXAxisMax(distanceSoFar);
	    	mainRenderer.setXAxisMin(0);
	    	// The y-range is widened to whole multiples of 500; for example minAlt 1234 and maxAlt
	    	// 1890 give 1000 to 2000.
	    	mainRenderer.setYAxisMin(Math.floor((minAlt/500.0))*500.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxAlt/500.0)*500.0);
	    	mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setIsKeepAspectRatio(false);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(5);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setXTitle(String.format(activity.getString(R.string.distancechart_title), HelperFunctions.getDistanceSmallUnit()));
	    	mainRenderer.setYTitle(String.format(activity.getString(R.string.altitudechart_title), HelperFunctions.getAltitudeUnit()));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	// hasValidChart is true once any point in any segment had an altitude; otherwise null
    	// tells createCharts to show the warning text.
    	if(hasValidChart){
    		return ChartFactory.getLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Builds the distance/speed chart with smoothed derived and GPS speed. Returns null only when
	 * no segment has a GPS speed and none has two points with different times.
	 */
	public static GraphicalView createDistanceSpeedChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		// Shared by all segments; the first point in any segment that adds to either series makes
		// the whole chart valid.
		boolean hasValidChart = false;
		double distanceSoFar = 0.0;
		double minSpeed = Double.POSITIVE_INFINITY;
		double maxSpeed = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries speedSerie = new XYSeries(dbObject.getName());
	    	XYSeries speedSerie2 = new XYSeries(dbObject.getName());
	    	// Two series per segment: the even index holds the speed derived from distance and
	    	// time, and the odd index holds the GPS-reported speed.
	    	mainSerie.addSeries(speedSerie);
	    	mainSerie.addSeries(speedSerie2);
	    	
	    	// Fresh smoothing objects are made for each segment, so values never carry across
	    	// segment boundaries here, unlike the time/speed chart.
	    	MovingAverage movingAvg = new MovingAverage(250);
	    	MovingAverage movingAvg2 = new MovingAverage(250);
	    	for(int idx=0; idx<locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			distanceSoFar+=locationList.get(idx).distanceTo(locationList.get(idx-1));
	    		}
	    		
	    		//GPS speed
	    		if(locationList.get(idx).hasSpeed() && locationList.get(idx).getSpeed()>=0){
	    			//moving average update
		    		double speed = HelperFunctions.getSpeed(locationList.get(idx).getSpeed()*3.6);
					// The GPS speed is fed to the average with the current cumulative distance,
					// and the value plotted is the one movingAvg2.get() returns, not the raw
					// speed.
					movingAvg2.update(speed, distanceSoFar);
					speed = movingAvg2.get();
		    		speedSerie2.add(distanceSoFar, speed);
		    		maxSpeed = Math.max(maxSpeed, speed);
		    		minSpeed = Math.min(minSpeed, speed);
		    		hasValidChart = true;
	    		}
	    		
	    		//distance/time speed, where time has passed (a route's points have no times)
	    		if(idx>0 && locationList.get(idx).getTime()!=locationList.get(idx-1).getTime()){
	    			// Pairs with equal times are skipped because duration would be zero and the
	    			// division below would yield an infinite or NaN speed.
	    			double distance = locationList.get(idx).distanceTo(locationList.get(idx-1));
	    			double duration = locationList.get(idx).getTime()-locationList.get(idx-1).getTime();
	    			//moving average update
		    		double speed = HelperFunctions.getSpeed((distance*1000.0/duration)*3.6);
		    		movingAvg.update(speed, distanceSoFar);
		    		speed = movingAvg.get();
		    		speedSerie.add(distanceSoFar, speed);
		    		maxSpeed = Math.max(maxSpeed, speed);
		    		minSpeed = Math.min(minSpeed, speed);
		    		// Any segment with two points of different times makes the chart valid, even
		    		// without a GPS speed.
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        altitudeSerieRenderer.setColor(Color.RED);
	        altitudeSerieRenderer.setLineWidth(4.0f);

	        //create serie renderer2
	        XYSeriesRenderer altitudeSerieRenderer2 = new XYSeriesRenderer();
	        altitudeSerieRenderer2.setPointStyle(PointStyle.POINT);
	        altitudeSerieRenderer2.setColor(Color.parseColor("#DD555555"));
	        altitudeSerieRenderer2.setLineWidth(2.0f);
	        
	        // Added in the same order as the two series above: the red, thick renderer draws the
	        // derived speed, and the grey, thinner one draws the GPS speed.
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer2);
	        
	        //general settings
	        mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        mainRenderer.setXAxisMax(distanceSoFar);
	    	mainRenderer.setXAxisMin(0);
	    	// One y-range covers both series, rounded to whole tens; for example 3.2 and 47 give
	    	// an axis from 0 to 50.
	    	mainRenderer.setYAxisMin(Math.floor(minSpeed/10.0)*10.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxSpeed/10.0)*10.0);
	        mainRenderer.setIsKeepAspectRatio(false);
	        mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(5);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setXTitle(String.format(activity.getString(R.string.distancechart_title), HelperFunctions.getDistanceSmallUnit()));
	    	mainRenderer.setYTitle(String.format(activity.getString(R.string.speedchart_title), HelperFunctions.getSpeedUnit()));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	
    	if(hasValidChart){
    		// Unlike the altitude chart, this is built as a smooth line chart view from the same
    		// dataset and renderer.
    		return ChartFactory.getSmoothLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Plots the satellites count from each point's extras against cumulative distance, drawn as
	 * steps, and returns null when no point has extras with a non-negative count.
	 */
	public static GraphicalView createDistanceSatellitesChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		double distanceSoFar = 0.0;
		double minSpeed = Double.POSITIVE_INFINITY;
		double maxSpeed = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
    		// Counts the points added to this segment's series so far, including the inserted step
    		// points, so index validDataCounter-1 is always the last point added.
    		long validDataCounter = 0;
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries satsSerie = new XYSeries(dbObject.getName());
	    	mainSerie.addSeries(satsSerie);
	    	
	    	for(int idx=0; idx < locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			distanceSoFar+=locationList.get(idx).distanceTo(locationList.get(idx-1));
	    		}
	    		// Points with no extras bundle or with a negative count are skipped but still
	    		// advance the distance.
	    		if(locationList.get(idx).getExtras()!=null && locationList.get(idx).getExtras().getInt("satellites")>=0){
	    			double sats = locationList.get(idx).getExtras().getInt("satellites");
	    			//insert a step at the midpoint to the previous point
	    			if(validDataCounter>0){
	    				// The step is drawn by repeating the previous value and then the new value
	    				// at the midpoint; for example, 7 sats at 100 m followed by 9 sats at 140
	    				// m adds (120,7), (120,9) and (140,9).
	    				double lastDist = satsSerie.getX((int) validDataCounter-1);
	    				double lastSats = satsSerie.getY((int) validDataCounter-1);
	    				satsSerie.add((distanceSoFar-lastDist)/2.0+lastDist, lastSats);
	    				satsSerie.add((distanceSoFar-lastDist)/2.0+lastDist, sats);
	    				validDataCounter+=2;
	    			}
		    		satsSerie.add(distanceSoFar, sats);
		    		maxSpeed = Math.max(maxSpeed, sats);
		    		minSpeed = Math.min(minSpeed, sats);
		    		validDataCounter++;
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        
	        // Colours alternate by segment as with the altitude fill: odd series counts are blue,
	        // even ones teal.
	        if(mainSerie.getSeriesCount()%2>0){
        		altitudeSerieRenderer.setColor(Color.BLUE);
        	}
	        else{
	        	altitudeSerieRenderer.setColor(Color.parseColor("#448888"));
	        }
	        altitudeSerieRenderer.setLineWidth(4.0f);
	        
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);
	        
	        //general settings
	        mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        mainRenderer.setXAxisMax(distanceSoFar);
	    	mainRenderer.setXAxisMin(0);
	    	// The range is rounded to tens; for example counts from 4 to 11 give an axis from 0 to
	    	// 20, with only three y labels set below.
	    	mainRenderer.setYAxisMin(Math.floor(minSpeed/10.0)*10.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxSpeed/10.0)*10.0);
	        mainRenderer.setIsKeepAspectRatio(false);
	        mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(3);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setXTitle(String.format(activity.getString(R.string.distancechart_title), HelperFunctions.getDistanceSmallUnit()));
	    	mainRenderer.setYTitle(activity.getString(R.string.satsinsolutionchart_title));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	
    	if(hasValidChart){
    		return ChartFactory.getSmoothLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Plots horizontal accuracy against cumulative distance as steps, one series per segment, and
	 * returns null when no point has a positive accuracy.
	 */
	public static GraphicalView createDistanceAccuracyChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		double distanceSoFar = 0.0;
		double minAccuracy = Double.POSITIVE_INFINITY;
		double maxAccuracy = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
    		long validDataCounter = 0;
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries accuracySerie = new XYSeries(dbObject.getName());
	    	mainSerie.addSeries(accuracySerie);
	    	
	    	for(int idx=0; idx < locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			distanceSoFar+=locationList.get(idx).distanceTo(locationList.get(idx-1));
	    		}
	    		// Only strictly positive accuracies are plotted, so a reported accuracy of 0 is
	    		// treated the same as none.
	    		if(locationList.get(idx).hasAccuracy() && locationList.get(idx).getAccuracy()>0){
	    			double accuracy = locationList.get(idx).getAccuracy();
		    		// The meter value goes through HelperFunctions.getDistanceSmall, which matches
		    		// the small distance unit used in the axis title.
		    		accuracy = HelperFunctions.getDistanceSmall(accuracy);
		    		
		    		//insert a step at the midpoint to the previous point
	    			if(validDataCounter>0){
	    				// Same midpoint step as the satellites chart: the previous accuracy is
	    				// held until halfway between the two distances, then the value jumps to
	    				// the new one.
	    				double lastDist = accuracySerie.getX((int) validDataCounter-1);
	    				double lastAccuray = accuracySerie.getY((int) validDataCounter-1);
	    				accuracySerie.add((distanceSoFar-lastDist)/2.0+lastDist, lastAccuray);
	    				accuracySerie.add((distanceSoFar-lastDist)/2.0+lastDist, accuracy);
	    				validDataCounter+=2;
	    			}
	    			accuracySerie.add(distanceSoFar, accuracy);
		    		maxAccuracy = Math.max(maxAccuracy, accuracy);
		    		minAccuracy = Math.min(minAccuracy, accuracy);
		    		validDataCounter++;
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        if(mainSerie.getSeriesCount()%2>0){
	        	altitudeSerieRenderer.setColor(Color.YELLOW);
	        }
	        else{
	        	altitudeSerieRenderer.setColor(Color.parseColor("#008888"));
	        }
	        altitudeSerieRenderer.setLineWidth(4.0f);
	        
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);
	        
	        //general settings
	        mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        mainRenderer.setXAxisMax(distanceSoFar);
	    	mainRenderer.setXAxisMin(0);
	    	// The accuracy range is rounded to multiples of 20; for example 4 and 35 give 0 to 40.
	    	mainRenderer.setYAxisMin(Math.floor(minAccuracy/20.0)*20.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxAccuracy/20.0)*20.0);
	    	mainRenderer.setIsKeepAspectRatio(false);
	        mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(3);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setXTitle(String.format(activity.getString(R.string.distancechart_title), HelperFunctions.getDistanceSmallUnit()));
	    	mainRenderer.setYTitle(String.format(activity.getString(R.string.accuracychart_title), HelperFunctions.getDistanceSmallUnit()));

	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	if(hasValidChart){
    		return ChartFactory.getSmoothLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Same as the distance/altitude chart but with elapsed minutes on the x-axis, summed from the
	 * differences between consecutive point times.
	 */
	public static GraphicalView createTimeAltitudeChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		// Kept in milliseconds across all segments and converted to minutes only when plotted;
		// time between segments is not counted.
		long timeSoFar = 0;
		double minAlt = Double.POSITIVE_INFINITY;
		double maxAlt = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries altitudeSerie = new XYSeries(dbObject.getName());
	    	mainSerie.addSeries(altitudeSerie);
	    	
	    	for(int idx=0; idx<locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			// Each step adds the time difference of a consecutive pair, so a segment's
	    			// first point continues at the previous segment's end time.
	    			timeSoFar+=locationList.get(idx).getTime()-locationList.get(idx-1).getTime();
	    		}
	    		if(locationList.get(idx).hasAltitude()){
	    			
		    		double alt = locationList.get(idx).getAltitude();
		    		alt = HelperFunctions.getAltitude(alt);
		    		// Dividing by 60000 turns milliseconds into minutes; for example 90000 ms
		    		// plots at x = 1.5.
		    		altitudeSerie.add(timeSoFar/60000.0, alt); //use unit minute
		    		maxAlt = Math.max(maxAlt, alt);
		    		minAlt = Math.min(minAlt, alt);
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        altitudeSerieRenderer.setColor(Color.GRAY);
	        altitudeSerieRenderer.setLineWidth(4.0f);
	        altitudeSerieRenderer.setFillBelowLine(true);
	              
	        //fill colour below the line alternates per segment
	        if(mainSerie.getSeriesCount()%2>0){
	            altitudeSerieRenderer.setFillBelowLineColorStart(Color.parseColor("#C0E1C0"));
	            altitudeSerieRenderer.setFillBelowLineColorEnd(Color.parseColor("#007F0E"));
	        }
	        else{
	            altitudeSerieRenderer.setFillBelowLineColorStart(Color.parseColor("#C0E1E1"));
	            altitudeSerieRenderer.setFillBelowLineColorEnd(Color.parseColor("#007F7F"));        	
	        }
	                
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);       
	        
	        //general settings
	        mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        // The last segment pass sets the x-axis maximum to the total elapsed minutes of all
	        // segments.
	        mainRenderer.setXAxisMax(timeSoFar/60000.0);
	    	mainRenderer.setXAxisMin(0);
	    	mainRenderer.setYAxisMin(Math.floor((minAlt/500.0))*500.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxAlt/500.0)*500.0);
	    	mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setIsKeepAspectRatio(false);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(5);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setXTitle(activity.getString(R.string.axis_timemin));
	    	mainRenderer.setYTitle(String.format(activity.getString(R.string.altitudechart_title), HelperFunctions.getAltitudeUnit()));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	if(hasValidChart){
    		return ChartFactory.getLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Plots smoothed derived and GPS speed against elapsed minutes, and returns null only when no
	 * point has a GPS speed and no consecutive pair has different times.
	 */
	public static GraphicalView createTimeSpeedChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		long timeSoFar = 0;
		double minSpeed = Double.POSITIVE_INFINITY;
		double maxSpeed = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	// Unlike the distance/speed chart, one pair of smoothing objects is shared by all
    	// segments, so values from one segment still feed the next.
    	MovingAverage movingAvg = new MovingAverage(60*1000);
    	MovingAverage movingAvg2 = new MovingAverage(60*1000);
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries speedSerie = new XYSeries(dbObject.getName());
	    	XYSeries speedSerie2 = new XYSeries(dbObject.getName());
	    	mainSerie.addSeries(speedSerie);
	    	mainSerie.addSeries(speedSerie2);
	    	
	    	for(int idx=0; idx<locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			timeSoFar+=locationList.get(idx).getTime()-locationList.get(idx-1).getTime();
	    		}
	    		//GPS speed
	    		if(locationList.get(idx).hasSpeed() && locationList.get(idx).getSpeed()>=0){
	    			//moving average update
	    			double speed = HelperFunctions.getSpeed(locationList.get(idx).getSpeed()*3.6);
	    			// The average is updated with the elapsed time in milliseconds, while the
	    			// series takes the minute value of that time.
	    			movingAvg2.update(speed, timeSoFar);
	    			speed = movingAvg2.get();
		    		speedSerie2.add(timeSoFar/60000.0, speed); //use unit minute
		    		maxSpeed = Math.max(maxSpeed, speed);
		    		minSpeed = Math.min(minSpeed, speed);
		    		hasValidChart = true;
	    		}
	    		//distance/time speed, where time has passed (a route's points have no times)
	    		if(idx>0 && locationList.get(idx).getTime()!=locationList.get(idx-1).getTime()){
	    			// Pairs with equal times are skipped because their zero duration would make
	    			// the speed infinite or NaN.
	    			double distance = locationList.get(idx).distanceTo(locationList.get(idx-1));
	    			double duration = locationList.get(idx).getTime()-locationList.get(idx-1).getTime();
	    			//moving average update
	    			double speed = HelperFunctions.getSpeed((distance*1000.0/duration)*3.6);	
	    			// The derived speed follows the same formula as the distance chart; for
	    			// example 30 m over 6000 ms is 5 m/s, or 18 before unit conversion.
	    			movingAvg.update(speed, timeSoFar);
	    			speed = movingAvg.get();
		    		speedSerie.add(timeSoFar/60000.0, speed); //use unit minute
		    		maxSpeed = Math.max(maxSpeed, speed);
		    		minSpeed = Math.min(minSpeed, speed);
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        altitudeSerieRenderer.setColor(Color.RED);
	        altitudeSerieRenderer.setLineWidth(4.0f);

	        //create serie renderer2
	        XYSeriesRenderer altitudeSerieRenderer2 = new XYSeriesRenderer();
	        altitudeSerieRenderer2.setPointStyle(PointStyle.POINT);
	        altitudeSerieRenderer2.setColor(Color.parseColor("#DD555555"));
	        altitudeSerieRenderer2.setLineWidth(2.0f);
	        
	        // The order matches the series order: the red renderer for the derived speed at the
	        // even index, and the grey one for the GPS speed at the odd index.
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer2);
	        
	        //general settings
	        mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        mainRenderer.setXAxisMax(timeSoFar/60000.0);
	    	mainRenderer.setXAxisMin(0);
	    	mainRenderer.setYAxisMin(Math.floor(minSpeed/10.0)*10.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxSpeed/10.0)*10.0);
	        mainRenderer.setIsKeepAspectRatio(false);
	        mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(5);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setXTitle(activity.getString(R.string.axis_timemin));
	    	mainRenderer.setYTitle(String.format(activity.getString(R.string.speedchart_title), HelperFunctions.getSpeedUnit()));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}

    	if(hasValidChart){
    		return ChartFactory.getSmoothLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Time-based version of the satellites chart: the same midpoint steps, but positioned by
	 * elapsed minutes instead of distance.
	 */
	public static GraphicalView createTimeSatellitesChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		double timeSoFar = 0;
		double minSpeed = Double.POSITIVE_INFINITY;
		double maxSpeed = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
    		long validDataCounter = 0;
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries satsSerie = new XYSeries(dbObject.getName());
	    	mainSerie.addSeries(satsSerie);
	    	
	    	for(int idx=0; idx<locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			timeSoFar+=locationList.get(idx).getTime()-locationList.get(idx-1).getTime();
	    		}
	    		if(locationList.get(idx).getExtras()!=null && locationList.get(idx).getExtras().getInt("satellites")>=0){
	    			double sats = locationList.get(idx).getExtras().getInt("satellites");
	    			//insert a step at the midpoint to the previous point
	    			if(validDataCounter>0){
	    				// The last x is already in minutes, so the midpoint uses timeSoFar/60000.0
	    				// too; for example 6 sats at 2.0 min followed by 8 sats at 3.0 min adds
	    				// (2.5,6), (2.5,8) and (3.0,8).
	    				double lastTime = satsSerie.getX((int) validDataCounter-1);
	    				double lastSats = satsSerie.getY((int) validDataCounter-1);
	    				satsSerie.add((timeSoFar/60000.0-lastTime)/2.0+lastTime, lastSats);
	    				satsSerie.add((timeSoFar/60000.0-lastTime)/2.0+lastTime, sats);
	    				validDataCounter+=2;
	    			}
	    			satsSerie.add(timeSoFar/60000.0, sats);
		    		maxSpeed = Math.max(maxSpeed, sats);
		    		minSpeed = Math.min(minSpeed, sats);
		    		validDataCounter++;
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        
	        if(mainSerie.getSeriesCount()%2>0){
        		altitudeSerieRenderer.setColor(Color.BLUE);
        	}
	        else{
	        	altitudeSerieRenderer.setColor(Color.parseColor("#448888"));
	        }
	        altitudeSerieRenderer.setLineWidth(4.0f);
	        
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);
	        
	        //general settings
	        mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        mainRenderer.setXAxisMax(timeSoFar/60000.0);
	    	mainRenderer.setXAxisMin(0);
	    	mainRenderer.setYAxisMin(Math.floor(minSpeed/10.0)*10.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxSpeed/10.0)*10.0);
	        mainRenderer.setIsKeepAspectRatio(false);
	        mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(3);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setXTitle(activity.getString(R.string.axis_timemin));
	    	mainRenderer.setYTitle(activity.getString(R.string.satsinsolutionchart_title));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	
    	if(hasValidChart){
    		return ChartFactory.getSmoothLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
	/**
	 * Time-based version of the accuracy chart, with positive accuracies drawn as steps against
	 * elapsed minutes and null returned when none exist.
	 */
	public static GraphicalView createTimeAccuracyChartView(Activity activity, DbObject trackDbObject) throws DbObjectException {
		boolean hasValidChart = false;
		double timeSoFar = 0;
		double minAccuracy = Double.POSITIVE_INFINITY;
		double maxAccuracy = Double.NEGATIVE_INFINITY;
		
		XYMultipleSeriesDataset mainSerie = new XYMultipleSeriesDataset();
    	XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();

    	List<DbObject> dbObjectList = new ArrayList<DbObject>();
    	if(trackDbObject.getSegments().isEmpty()){
    		dbObjectList.add(trackDbObject);
    	}
    	else{
    		dbObjectList.addAll(trackDbObject.getSegments());
    	}
    	
    	for(DbObject dbObject : dbObjectList)   	    	
    	{
    		long validDataCounter = 0;
	    	//create the serie to be plotted
	    	List<Location> locationList = dbObject.getTrackLogPoints();
	    	XYSeries accuracySerie = new XYSeries(dbObject.getName());
	    	mainSerie.addSeries(accuracySerie);
	    	
	    	for(int idx=0; idx < locationList.size(); idx++)
	    	{
	    		if(idx > 0){
	    			timeSoFar+=locationList.get(idx).getTime()-locationList.get(idx-1).getTime();
	    		}
	    		if(locationList.get(idx).hasAccuracy() && locationList.get(idx).getAccuracy()>0){
	    			double accuracy = locationList.get(idx).getAccuracy();
		    		accuracy = HelperFunctions.getDistanceSmall(accuracy);
		    		//insert a step at the midpoint to the previous point
	    			if(validDataCounter>0){
	    				double lastTime = accuracySerie.getX((int) validDataCounter-1);
	    				double lastAccuracy = accuracySerie.getY((int) validDataCounter-1);
	    				// The step point sits halfway in minutes between the previous and current
	    				// fix; both values share that x so the line is drawn vertical there.
	    				accuracySerie.add((timeSoFar/60000.0-lastTime)/2.0+lastTime, lastAccuracy);
	    				accuracySerie.add((timeSoFar/60000.0-lastTime)/2.0+lastTime, accuracy);
	    				validDataCounter+=2;
	    			}
	    			accuracySerie.add(timeSoFar/60000.0, accuracy);
		    		maxAccuracy = Math.max(maxAccuracy, accuracy);
		    		minAccuracy = Math.min(minAccuracy, accuracy);
		    		validDataCounter++;
		    		hasValidChart = true;
	    		}
	    	}
	    	
	        //create serie renderer
	        XYSeriesRenderer altitudeSerieRenderer = new XYSeriesRenderer();
	        altitudeSerieRenderer.setPointStyle(PointStyle.POINT);
	        if(mainSerie.getSeriesCount()%2>0){
	        	altitudeSerieRenderer.setColor(Color.YELLOW);
	        }
	        else{
	        	altitudeSerieRenderer.setColor(Color.parseColor("#008888"));
	        }
	        altitudeSerieRenderer.setLineWidth(4.0f);
	        
	        mainRenderer.addSeriesRenderer(altitudeSerieRenderer);
	        
	        //general settings
	        mainRenderer.setAxisTitleTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setLabelsTextSize(LABEL_FONTSIZE*Settings.screenDpiCorrection);
	    	mainRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
	        mainRenderer.setAxesColor(Color.LTGRAY);
	        
	        mainRenderer.setXAxisMax(timeSoFar/60000.0);
	    	mainRenderer.setXAxisMin(0);
	    	// The accuracy range is again rounded to multiples of 20, matching the
	    	// distance/accuracy chart so the two panels share a scale for the same data.
	    	mainRenderer.setYAxisMin(Math.floor(minAccuracy/20.0)*20.0);
	    	mainRenderer.setYAxisMax(Math.ceil(maxAccuracy/20.0)*20.0);
	    	mainRenderer.setIsKeepAspectRatio(false);
	        mainRenderer.setAspectRatio(3.0);
	    	mainRenderer.setShowLabels(true);
	    	mainRenderer.setXLabels(10);
	    	mainRenderer.setYLabels(3);
	    	mainRenderer.setShowGrid(true);
	    	
	    	//labels
	    	mainRenderer.setChartTitle("");
	    	mainRenderer.setXTitle(activity.getString(R.string.axis_timemin));
	    	mainRenderer.setYTitle(String.format(activity.getString(R.string.accuracychart_title), HelperFunctions.getDistanceSmallUnit()));
	    	
	    	mainRenderer.setShowLegend(false);
	    	mainRenderer.setZoomEnabled(false, false);
	    	mainRenderer.setPanEnabled(false, false);

	    	//margins and background
 	    	mainRenderer.setMargins(new int[] { 20, 50, 50, 20 }); 
	    	mainRenderer.setUseLinearGradient(true);
	    	mainRenderer.setLinearGradientBegin(Color.DKGRAY);
	    	mainRenderer.setLinearGradientEnd(Color.BLACK);
	    	mainRenderer.setApplyBackgroundColor(true);
    	}
    	
    	if(hasValidChart){
    		return ChartFactory.getSmoothLineChartView(activity, mainSerie, mainRenderer);
    	}
    	else{
    		return null;
    	}
	}
	
}
