package ch.corridor5.opm.model.openstreetmap.landshade;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Hill shading ("landshade") drawn over the tiles of an OpenStreetMap based map. The shading
 * tiles use the same z/x/y numbering as the base tiles. draw is called from several download
 * threads at once, so it keeps no state between calls.
 */
public class LandshadeLayer {
	public static final String LANDSHADE_SERVER_URL = "http://tiles.openpistemap.org/landshaded/";

	/** Opacity of the shading over the base tile */
	private static final int LANDSHADE_ALPHA = 128;

	/**
	 * Downloads the shading tile and draws it into dest. A failure only leaves the base tile
	 * without shading.
	 * @param tilePath "z/x/y.png" of the base tile; a query string after it is ignored
	 * @param canvas canvas holding the base tile
	 * @param dest where the base tile has been drawn
	 */
	public void draw(String tilePath, Canvas canvas, Rect dest) {
		InputStream is = null;
		Bitmap bmp = null;

		try {
			if (tilePath.indexOf('?') > -1) {
				tilePath = tilePath.substring(0, tilePath.indexOf('?'));
			}
			HttpGet get = new HttpGet(LANDSHADE_SERVER_URL + tilePath);
			get.addHeader("connection", "Keep-Alive");

			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				synchronized (Settings.class) {
					Settings.totalMapDownloads += bufHttpEntity.getContentLength();
				}
				is = bufHttpEntity.getContent();
				bmp = BitmapFactory.decodeStream(is);
				if (bmp != null) {
					Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					paint.setAlpha(LANDSHADE_ALPHA);
					canvas.drawBitmap(bmp, null, dest, paint);
				}
			} else {
				Log.d(this, "Could not load landshade tile " + tilePath + ": " + response.getStatusLine().getStatusCode());
				// Releases the pooled connection
				if (response.getEntity() != null) response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			Log.d(this, "Could not load landshade tile " + tilePath, e);
		} finally {
			if (is != null) try {is.close();} catch (Exception ee) {}
			if (bmp != null) bmp.recycle();
		}
	}
}
