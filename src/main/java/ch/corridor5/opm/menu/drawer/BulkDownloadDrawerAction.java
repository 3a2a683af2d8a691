/*
 * Drawer entry for downloading maps in bulk, with a title and icon taken from the activity passed
 * in. On click it checks the main activity's map download service client. While a download is
 * active it opens MapDownloadActivity for it. Otherwise it opens MapDownloadDlg, prefilled with
 * the panel's current map name and the screen area it shows.
 */
package ch.corridor5.opm.menu.drawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.mapdloader.MapDownloadActivity;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.subactivities.MapDownloadDlg;

public class BulkDownloadDrawerAction implements DrawerAction
{
    private Activity activity = null;


    public BulkDownloadDrawerAction(Activity activity)
    {
        this.activity = activity;
    }


    @Override
    public String getTitle()
    {
        return activity.getString(R.string.MENU_DLOADMAPS_START);
    }


    @Override
    public Drawable getIcon()
    {
        return activity.getResources().getDrawable(R.drawable.avdownload);
    }


    @Override
    public void onClick()
    {
        // Both branches build and start their intents from the main activity, not the stored
        // activity. The stored activity is used only for the title and icon.
        if (OutdoorAtlasApp.getMainActivity().getMapDownloadServiceClient().isActive())
        {
            // Download is currently active
            Intent mapDownloadIntent = new Intent(OutdoorAtlasApp.getMainActivity(), MapDownloadActivity.class);
            OutdoorAtlasApp.getMainActivity().startActivity(mapDownloadIntent);
        }
        else
        {
            // Open new download dialog
            Intent mapDownloadIntent = new Intent(OutdoorAtlasApp.getMainActivity(), MapDownloadDlg.class);
            // The dialog gets the name of the map the panel currently shows, under the key
            // lastMapName.
            mapDownloadIntent.putExtra("lastMapName", OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getMapConfig().getMapName());

            // The area spans the panel's top-left and bottom-right corners, so it covers exactly
            // what is visible on screen at the moment of the click.
            MapArea mapArea = new MapArea(
                    OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getTopLeft(),
                    OutdoorAtlasApp.getMainActivity().getPanelController().getPanel().getBottomRight());

            // This compiles only because MapArea is Parcelable or Serializable, the object types
            // Intent extras accept.
            mapDownloadIntent.putExtra("lastMapArea", mapArea);
            OutdoorAtlasApp.getMainActivity().startActivity(mapDownloadIntent);
        }
    }

}
