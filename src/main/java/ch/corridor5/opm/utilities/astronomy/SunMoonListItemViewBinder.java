/*
 * Binds values that SimpleAdapter cannot show on its own for the sun and moon rows built by
 * SunMoonCalendarFragment. A Paint value on an ImageView is drawn as a horizontal line, and the
 * day-of-month view shows the day number with today's row highlighted. Returning false for any
 * other pair hands it back to SimpleAdapter's default binding.
 */
package ch.corridor5.opm.utilities.astronomy;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;

import java.util.Calendar;
import java.util.Date;

class SunMoonListItemViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {

		boolean handled = true;
		
		if ((data instanceof Paint) && (view instanceof ImageView)) {
			ImageView imageView = (ImageView) view;
			
			// A 200 by 10 bitmap with the line drawn along its middle, at y = 5.
			Bitmap bmp = Bitmap.createBitmap(200, 10, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			
			canvas.drawLine(0, 5, 200, 5, (Paint) data);

			imageView.setImageBitmap(bmp);
		} else if (view.getId() == R.id.dayofmonth) {
			Calendar timeOfEntry = Calendar.getInstance();

			timeOfEntry.setTime((Date) data);
			
			// The row is reset to black before the check because list rows are reused, and a row
			// that once showed today would otherwise stay grey. Only year, month and day are
			// compared, so any time on today's date matches.
			final Calendar now = Calendar.getInstance();
		 
			((View) view.getParent()).setBackgroundColor(Color.BLACK);
			if (timeOfEntry.get(Calendar.YEAR) == now.get(Calendar.YEAR) && 
					timeOfEntry.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
							timeOfEntry.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
				((View) view.getParent()).setBackgroundColor(Color.DKGRAY);
			}

			((TextView) view).setText("" + timeOfEntry.get(Calendar.DAY_OF_MONTH));
		} else {
			handled = false;
		}

		return handled;
	}
}
