/*
 * Draws a compass needle on an ImageButton: a red north triangle and a shorter grey south triangle
 * around a dot, rotated by the current bearing. setBearing takes radians, stores degrees and asks
 * for a redraw only when the whole-degree value changes. The needle paths are built on the first
 * draw from the measured width and the screen DPI correction, then reused. The dot turns white
 * when the bearing is within 2 degrees of north.
 */
package ch.corridor5.opm.view.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

public class CompassButton extends ImageButton 
{
	/**
	 * Held in degrees, although setBearing receives radians.
	 */
	private float bearing = 0.0f;
	
    private Paint northArrowPaint = null;
    private Paint southArrowPaint = null;
    private Paint dotPaint = null;

    private Path northArrow = null;
    private Path southArrow = null;
    
    /**
     * Rotation pivot and needle centre, set on the first draw.
     */
    private float centerX = 0.0f;
    private float centerY = 0.0f;

    public CompassButton(Context context) 
	{
		super(context);
		initView();
	}

    public CompassButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}

    public CompassButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView();
	}
    
	private void initView() 
    {
        this.northArrowPaint = new Paint();
        this.northArrowPaint.setAntiAlias(true);
        this.northArrowPaint.setColor(Color.RED);
        
        this.southArrowPaint = new Paint();
        this.southArrowPaint.setAntiAlias(true);
        this.southArrowPaint.setColor(Color.LTGRAY);

        this.dotPaint = new Paint();
        this.dotPaint.setAntiAlias(true);
    }
    
    public void setBearing(float newBearing)
    {
    	float newBearingDegrees = (float)Math.toDegrees(newBearing);
    	// Whole degrees are compared, so 10.2 to 10.9 causes no redraw while 10.9 to 11.1 does;
    	// the value is stored either way, so the next draw uses the latest bearing.
    	if (Math.floor(newBearingDegrees) != Math.floor(bearing))
    		invalidate();
    	bearing = newBearingDegrees;
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
    	try
    	{
	    	// Built once; a later size change does not move the centre or rebuild the paths.
	    	if (northArrow == null || southArrow == null)
	    	{	
		    	centerX = this.getMeasuredWidth() / 2.0f;
		    	// The centre sits 17 scaled units from the top, e.g. 34 px with a correction of 2;
		    	// the north tip is then 13 units higher, at 4 units from the top.
		    	centerY = 17.0f * Settings.screenDpiCorrection;
	
		    	float arrowHalfWidth = 4.0f * Settings.screenDpiCorrection;
		    	float arrowLength = 13.0f * Settings.screenDpiCorrection;
		    	float arrowLengthShort = 10.0f * Settings.screenDpiCorrection;
		    	
		    	northArrow = new Path();
		    	northArrow.moveTo(centerX, centerY);
		    	northArrow.lineTo(centerX + arrowHalfWidth, centerY);
		    	northArrow.lineTo(centerX, centerY - arrowLength);
		    	northArrow.lineTo(centerX - arrowHalfWidth, centerY);
		    	northArrow.lineTo(centerX, centerY);
		    	
		    	southArrow = new Path();
		    	southArrow.moveTo(centerX, centerY);
		    	southArrow.lineTo(centerX + arrowHalfWidth, centerY);
		    	southArrow.lineTo(centerX, centerY + arrowLengthShort);
		    	southArrow.lineTo(centerX - arrowHalfWidth, centerY);
		    	southArrow.lineTo(centerX, centerY);
	    	}
	    	 	    	
	    	if (bearing < 2 || bearing > 358)
	    		dotPaint.setColor(Color.WHITE);
	    	else 
	    		dotPaint.setColor(Color.DKGRAY);
	    	
	        // Canvas rotation is clockwise, so 360 minus the bearing turns the needle the other
	        // way: at bearing 90 it rotates 270, leaving north pointing to the left of the screen.
	        canvas.rotate(360.0f - bearing, centerX, centerY);         
	        canvas.drawPath(northArrow, northArrowPaint);
	        canvas.drawPath(southArrow, southArrowPaint);
	        canvas.drawCircle(centerX, centerY, 3.0f * Settings.screenDpiCorrection, dotPaint);
    	}
    	catch (Exception ex)
    	{
    		// Drawing errors are logged and the rest of the frame is skipped instead of the
    		// exception propagating.
    		Log.e(this, "Exception during drawing infobutton:", ex);
    	}
    }
}
