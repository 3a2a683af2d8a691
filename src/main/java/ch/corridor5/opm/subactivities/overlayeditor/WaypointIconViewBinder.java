package ch.corridor5.opm.subactivities.overlayeditor;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Binds a Bitmap row value to an ImageView: the waypoint icons of WayPointsFragment and the
 * result icons of SearchNamesDlg.
 */
public class WaypointIconViewBinder implements SimpleAdapter.ViewBinder {

    @Override
    public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
        boolean ret = false;
        // Only a Bitmap in an ImageView is bound here. Returning false leaves every other
        // value to SimpleAdapter's default binding.
        if ((view instanceof ImageView) & (data instanceof Bitmap)) {
            final ImageView imageView = (ImageView) view;
            final Bitmap bm = (Bitmap) data;
            imageView.setImageBitmap(bm);
            ret = true;
        }
        return ret;
    }
}
