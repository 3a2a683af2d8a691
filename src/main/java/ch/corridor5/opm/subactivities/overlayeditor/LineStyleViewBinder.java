/*
 * Binds SimpleAdapter rows whose value is a Paint by drawing a line with it across a 200 by 10
 * bitmap shown in an ImageView; any other pair returns false and is bound by the adapter itself.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

class LineStyleViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(final View view, final Object data, final String textRepresentation) {

		boolean result = false;
		if (data instanceof Paint && view instanceof ImageView) {
			final ImageView imageView = (ImageView) view;
			// Create the bitmap to draw upon
			final Bitmap bmp = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmp);
			// y = 5 is the middle row of the 10-pixel-high bitmap.
			canvas.drawLine(0, 5, 200, 5, (Paint) data);
			imageView.setImageBitmap(bmp);
			result = true;
		}

		return result;
	}

}
