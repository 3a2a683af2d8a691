/*
 * Paints remote trail-overlay tiles into the map tile bitmaps already held in the panel's tile
 * cache, using one background worker thread. update() works out the overlay zoom level from the
 * current map and scale, then starts the worker or wakes it. run() walks the cached tiles, and for
 * each loaded tile not yet tagged, drawOverlay() gets overlay images through loadOverlay(),
 * downloadOverlay() and saveOverlay(), paints them in and tags the tile. Disk paths and URLs come
 * from the same tile-number math keyed by the shared zoomFactor field. close() stops the worker
 * and empties the tile cache, and the nested registrator creates layers and builds their menu
 * entries.
 */
package ch.corridor5.opm.outdooractive.shapelayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.model.AbstractEPSGMap;
import ch.corridor5.opm.model.Map;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shapelayers.ShapeLayer;
import ch.corridor5.opm.shapelayers.ShapeLayerRegistrator;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.CachedObject;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.SimpleMapPanel;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class OutdoorActiveLayer implements Runnable, ShapeLayer {

    public static final String ALPSTEINID_WANDERWEGE = "wanderwege";
    public static final String ALPSTEINID_FERNWANDERWEGE = "fernwanderwege";
    public static final String ALPSTEINID_RADWEGE = "radwege";
    public static final String ALPSTEINID_FERNRADWEGE = "fernradwege";
    public static final String ALPSTEINID_MTBTRANSALP = "transalp";

    /**
     * Host prefix and suffix of the tile server; getRemoteLocationForOverlay puts a digit from 0
     * to 2 between them.
     */
    private static final String ALPSTEIN_LAYER_URL1 = "http://s";
    private static final String ALPSTEIN_LAYER_URL2 = ".outdooractive.com/portal/";
    /**
     * Scale limit: once the map scale at a position divided by the panel scale reaches this value,
     * update() and the menu both switch the overlay off.
     */
    private static final int MIN_SCALE = 200000;
    /**
     * 10*60*1000 = 600000 ms, so the scale warning toast shows at most once every ten minutes.
     */
    private static long MIN_MSG_INTERVAL = 10*60*1000;  // ms

    private MyRegistrator registrator = null;
    private SimpleMapPanel panel = null;
    /**
     * Set by close() and checked by run() at the end of each pass and before it waits.
     */
    private boolean terminateSignal = false;
    private boolean isRunning = false;
    /**
     * Set by update() under the object lock, so a request made while a pass is running is not
     * lost; run() clears it after its wait check.
     */
    private boolean updatePending = false;
    private Thread thread = null;
    private Paint paint = new Paint();
    /**
     * Overlay zoom level used in paths and URLs; 0 means no overlay is drawn, because run() skips
     * every tile while it is 0.
     */
    private int zoomFactor = 0;
    /**
     * Time in ms of the last scale warning toast, compared with MIN_MSG_INTERVAL.
     */
    private long lastMsgDisplay = 0;

    /**
     * opm specific. Path to cache.
     */
    private String cachePath = Settings.dataDirectory + PersistentMapCache.CACHE_DIR + File.separator;

    public OutdoorActiveLayer(SimpleMapPanel panel, ShapeLayerRegistrator myRegistrator) {
        super();

        // The cast needs a MyRegistrator, since getAlpsteinId() is only on that class.
        this.registrator = (MyRegistrator)myRegistrator;
        this.panel = panel;
        // Full alpha, so overlay tiles are drawn opaque over the base tile.
        this.paint.setAlpha(255);
    }

    @Override
    public void update(MapPosition origPos) {

        try {
            // A map that is not an AbstractEPSGMap makes this cast throw, and the catch below then
            // sets zoomFactor to 0, which disables drawing.
            Map currentMap = panel.getMapConfig().getCurrentMap();
            zoomFactor = ((AbstractEPSGMap)currentMap).getZoomFactor();

            // Too far zoomed out: for example, a ratio of 250000 is at least 200000, so the
            // overlay is turned off and the user may be warned.
            if (panel.getMapConfig().getCurrentMap().getMapScale(origPos)/panel.getScale() >= MIN_SCALE) {
                zoomFactor = 0;

                if (System.currentTimeMillis()-lastMsgDisplay > MIN_MSG_INTERVAL) {
                    String msg = OutdoorAtlasApp.getContext().getString(R.string.oalayerscale_txt);
                    Toast.makeText(OutdoorAtlasApp.getContext(), msg, Toast.LENGTH_LONG).show();
                    lastMsgDisplay = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            zoomFactor = 0;
        }

        // The worker thread is started on the first update. Later updates mark a pass as pending
        // and wake it, so an update made during a pass gets another pass.
        if (thread==null) {
            this.terminateSignal = false;
            thread = new Thread(this, "OutdoorActiveLayer Thread");
            thread.start();
        }
        else {
            synchronized (this) {
                updatePending = true;
                notify();
            }
        }
    }

    @Override
    public void close() {
        terminateSignal = true;
        if (thread!=null) {
            synchronized (this) {
                notify();
            }

            while (thread.getState()!=Thread.State.TERMINATED) {
                Thread.yield();
            }

            clearShapes();
        }

        panel = null;
        thread = null;
    }

    /**
     * The overlay is painted into the cached tile bitmaps themselves, so the whole tile cache is
     * cleared so that base tiles are reloaded without it. Errors, including a null panel, are
     * ignored.
     */
    @Override
    public void clearShapes() {
        try {
            panel.getTileLoader().getTileCache().clear();
        } catch(Exception e) {
            // do nothing
        }
    }

    @Override
    public String getName() {
        // The layer name also serves as the tag key on cached tiles, which marks each tile as
        // already overlaid.
        return registrator.getLayerName();
    }

    @Override
    public int getId() {
        return registrator.getLayerId();
    }

    @Override
    public void onMapChanged(SimpleMapPanel panel) {
    }

    /**
     * One pass over the tile cache per loop. Tiles whose bitmap is not loaded yet make the pass
     * unsuccessful, so the worker sleeps 100 ms and tries again instead of waiting for update().
     */
    @Override
    public void run() {
        do {
            boolean isSuccess = true;
            try {
                isRunning = true;

                List<CachedObject> layerList = panel.getTileLoader().getTileCache().getCacheObjects();
                for (CachedObject cacheObj : layerList) {
                    // With zoomFactor at 0 every tile is skipped and left untagged, so after a
                    // later update() that brings the zoom back in, the overlay can still be drawn
                    // on those tiles.
                    if (!cacheObj.isTagSet(getName()) && zoomFactor>0) {
                        if (cacheObj.isLoadCompleted() && !cacheObj.isRecycled()) {
                            try {
                                Bitmap bmPlanet = cacheObj.getObject();
                                Canvas cv = null;
                                // A Canvas can only draw into a mutable bitmap, so an immutable
                                // tile is first copied into a new ARGB_8888 bitmap that replaces
                                // the cached object.
                                if (bmPlanet.isMutable()) {
                                    cv = new Canvas(bmPlanet);
                                }
                                else {
                                    Bitmap bmCopy = Bitmap.createBitmap(bmPlanet.getWidth(), bmPlanet.getHeight(), Bitmap.Config.ARGB_8888);
                                    cv = new Canvas(bmCopy);
                                    cv.drawBitmap(bmPlanet, 0, 0, new Paint());

                                    cacheObj.setObject(bmCopy, panel.getMapConfig().getCurrentMap().getMapName(), true, true);
                                }

                                drawOverlay(cacheObj.getKey(), cv);

                                // Tagging only after drawOverlay returns means that a tile whose
                                // overlay threw an exception is tried again on a later pass.
                                cacheObj.setTag(getName(), true);

                                // The worker is not the UI thread, so the redraw is requested with
                                // postInvalidate.
                                panel.postInvalidate();
                            } catch (IOException ioe) {
                                Log.i(this,"Could not load bitmap", ioe);
                            } catch (Exception e) {
                                Log.w(this,"Could not load bitmap", e);
                            }
                        }
                        else {
                            isSuccess = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(this,"Fatal exception: ", e);
            }

            try {
                isRunning = false;
                // After a complete pass the worker waits for update() or close(); the pending and
                // terminate checks inside the lock stop a notify that came before the wait from
                // being missed.
                if (isSuccess) {
                    synchronized (this) {
                        if (!terminateSignal && !updatePending) {
                            wait();
                        }
                        updatePending = false;
                    }
                }
                else {
                    Thread.sleep(100);
                }
            } catch(Exception e) {
                Log.e(this,"Threading exception: ", e);
            }

        } while (!terminateSignal);
    }

    /**
     * Draw the OutdoorActive overlay on a map tile bitmap. Each overlay tile is loaded
     * from cache or downloaded from the remote server.
     * @param planetKey key of the map tile
     * @param cv canvas of the map tile bitmap
     * @throws Exception
     */
    private void drawOverlay(CacheKey planetKey, Canvas cv) throws Exception {
        // A map tile spans getTileFactorX by getTileFactorY overlay tiles. Each one is found by
        // moving the tile's position by whole native tiles, positive in X and negative in Y, and
        // drawn at the matching pixel offset. For example, with factors 2 by 2 and a native size
        // of 256, the overlays land at pixel offsets (0,0), (0,256), (256,0) and (256,256).
        Bitmap bmOverlay = null;

        try {
            AbstractEPSGMap oldMap = (AbstractEPSGMap)panel.getMapConfig().getCurrentMap();
            for(int x=0; x<oldMap.getTileFactorX(); x++) {
                for(int y=0; y<oldMap.getTileFactorY(); y++) {
                    MapPosition origPos = new MapPosition(planetKey.getPosition());
                    origPos.add(oldMap.getNativeTileSize()*x*oldMap.getMeterPerPixelX(), -y*oldMap.getNativeTileSize()*oldMap.getMeterPerPixelY());
                    final CacheKey planetKeyScaled = new CacheKey(origPos);

                    // The disk cache is tried first, and the network is used only when downloads
                    // are allowed and a connection is online. Only a downloaded bitmap that
                    // decoded to non-null is written to disk.
                    bmOverlay = loadOverlay(planetKeyScaled);

                    if (bmOverlay==null) {
                        if (!Settings.isNoDownloadMaps && HttpConnectionPool.getInstance().isOnline()) {
                            bmOverlay = downloadOverlay(planetKeyScaled);

                            if (bmOverlay!=null) {
                                saveOverlay(planetKeyScaled, bmOverlay);
                            }
                        }
                    }

                    if (bmOverlay!=null) {
                        cv.drawBitmap(bmOverlay, x*oldMap.getNativeTileSize(), y*oldMap.getNativeTileSize(), paint);
                        // Each overlay bitmap is recycled right after drawing; the finally block
                        // recycles one that was left when an exception cut the loop short.
                        bmOverlay.recycle();
                        bmOverlay = null;
                    }
                }
            }
        } catch(Exception e) {
            throw e;
        } finally {
            if (bmOverlay!=null)
                bmOverlay.recycle();
        }
    }

    /**
     * Load overlay for a map tile from cache.
     * @return the overlay bitmap, or null if it is not cached
     * @throws Exception
     */
    private Bitmap loadOverlay(CacheKey planetKey) throws Exception {
        // Returns null both when no file exists and when reading fails, so drawOverlay then falls
        // back to a download.
        try {
            String fName = getCacheLocationForOverlay(planetKey, registrator.getAlpsteinId());
            File fLayer = new File(fName);

            if (fLayer.exists()) {
                Bitmap bmLayer = BitmapFactory.decodeFile(fLayer.getAbsolutePath());
                return bmLayer;
            }
            else
                return null;
        } catch(Exception e) {
            Log.w(this,"Exception during overlay load:", e);
            return null;
        }
    }

    /**
     * Save overlay for a map tile to cache.
     */
    private void saveOverlay(CacheKey planetKey, Bitmap bmOverlay) {
        FileOutputStream out = null;
        try {
            File fLayer = new File(getCacheLocationForOverlay(planetKey, registrator.getAlpsteinId()));
            // Creates the layer, zoom and x directories that the cache path from
            // getCacheLocationForOverlay expects.
            fLayer.getParentFile().mkdirs();

            out = new FileOutputStream(fLayer);
            bmOverlay.compress(Bitmap.CompressFormat.PNG, Settings.cacheBmpCompression, out);
        } catch (Exception e) {
            Log.w(this,"Could not save overlay to cache.", e);
        } finally {
            try {
                if (out!=null)
                    out.close();
            } catch(Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Download an overlay tile from the outdooractive server.
     *
     * @param planetKey key of the map tile
     * @return the decoded bitmap
     * @throws java.io.IOException
     */
    private Bitmap downloadOverlay(CacheKey planetKey) throws IOException {

        InputStream in = null;
        try {
            String strLayerUrl = getRemoteLocationForOverlay(planetKey, registrator.getAlpsteinId());

            HttpGet request = new HttpGet(strLayerUrl);
            request.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0");

            HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
            // Buffering reads the whole response body into memory, so its length is known and is
            // added to the running download byte count before decoding.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
            Settings.totalMapDownloads += bufHttpEntity.getContentLength();

            in = bufHttpEntity.getContent();

            // If the body is not an image, decodeStream gives null, and drawOverlay then neither
            // saves nor draws that tile.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (in!=null)
                    in.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Create the outdooractive tile url for a map tile.
     * The position is transformed to EPSG and converted to tile numbers for 'zoomFactor'.
     * @param planetKey key of the map tile
     * @param overlays outdooractive layer id
     * @return
     */
    public String getRemoteLocationForOverlay(CacheKey planetKey, String overlays) {
        // Run only reaches this when zoomFactor is above 0, so nTiles is 2^zoomFactor. For
        // example, zoomFactor 3 gives 2 << 2 = 8 tiles per axis. The fixed extent divided by 8
        // gives the tile size, and a position at X 0, Y 0 yields x = 0.5 and y = 8.5, which floor
        // to column 0 and row 8.
        MapPosition copy = planetKey.getPosition().transformTo(MapPosition.CoordinateSystem.EPSG);

        long nTiles = 2 << (zoomFactor-1);
        double maxScale = 4.0075016685578488e7;
        double mx = maxScale/nTiles;
        double my = maxScale/nTiles;

        double y = (double)nTiles - (copy.getY()/my) + 0.5;
        double x = (copy.getX()/mx) + 0.5;

        long nX = (long)Math.floor(x);
        long nY = (long)Math.floor(y);

        StringBuilder strBuffer = new StringBuilder(ALPSTEIN_LAYER_URL1);
        // Picks one of three host names at random for each request. The cache path does not depend
        // on this digit, so the cached copy is the same whichever host served it.
        char c = (char)(((int)(Math.random() * 3)) + '0');
        strBuffer.append(c);
        strBuffer.append(ALPSTEIN_LAYER_URL2);
        strBuffer.append(overlays);
        strBuffer.append("/");
        strBuffer.append(zoomFactor);
        strBuffer.append("/");
        strBuffer.append(nX);
        strBuffer.append("/");
        strBuffer.append(nY);
        strBuffer.append(".png");
        return strBuffer.toString();
    }

    private String getCacheLocationForOverlay(CacheKey planetKey, String overlays) {
        // Uses the same tile-number math as getRemoteLocationForOverlay, so a cached file and its
        // URL always refer to the same layer, zoom, column and row.
        MapPosition copy = planetKey.getPosition().transformTo(MapPosition.CoordinateSystem.EPSG);

        long nTiles = 2 << (zoomFactor-1);
        double maxScale = 4.0075016685578488e7;
        double mx = maxScale/nTiles;
        double my = maxScale/nTiles;

        double y = (double)nTiles - (copy.getY()/my) + 0.5;
        double x = (copy.getX()/mx) + 0.5;

        long nX = (long)Math.floor(x);
        long nY = (long)Math.floor(y);

        StringBuilder strBuffer = new StringBuilder(cachePath);
        strBuffer.append(overlays);
        strBuffer.append("/");
        strBuffer.append(zoomFactor);
        strBuffer.append("/");
        strBuffer.append(nX);
        strBuffer.append("/");
        strBuffer.append(nY);
        strBuffer.append(".opm");
        return strBuffer.toString();
    }

    /**
     * Describes one overlay variant by layer id, display name and remote layer id, creates
     * OutdoorActiveLayer instances bound to a panel, and builds the menu entry for that variant.
     */
    public static class MyRegistrator implements ShapeLayerRegistrator {

        private int layerId;
        private String layerName;
        private String alpsteinId;

        public MyRegistrator(int layerId, String layerName, String alpsteinId)  {
            super();
            this.layerId = layerId;
            this.layerName = layerName;
            this.alpsteinId = alpsteinId;
        }

        @Override
        public String getLayerName() {
            return layerName;
        }

        @Override
        public int getLayerId() {
            return layerId;
        }

        public String getAlpsteinId() {
            return alpsteinId;
        }

        @Override
        public ShapeLayer createLayer(SimpleMapPanel panel) {
            return new OutdoorActiveLayer(panel, this);
        }

        @Override
        public Class<? extends ShapeLayer> getShapeLayerClass() {
            return OutdoorActiveLayer.class;
        }

        @Override
        public Drawable getLayerIcon() {
            return OutdoorAtlasApp.getContext().getResources().getDrawable(R.drawable.outdooractive);
        }

        @Override
        public void getMenu(SimpleMapPanel panel, SubMenu root, int nGroupId) {
            LicenseManager licMgr = LicenseManager.getInstance();
            boolean isGermanyPurchased = licMgr.isProductPurchased("ch.corridor5.opm.inapp.germany");
            boolean isAustriaPurchased = licMgr.isProductPurchased("ch.corridor5.opm.inapp.austria");
            boolean isStirolPurchased = licMgr.isProductPurchased("ch.corridor5.opm.inapp.stirol");
            boolean isSwitzerlandPurchased = licMgr.isProductPurchased("ch.corridor5.opm.inapp.switzerland");
            MenuItem item = null;

            if (ALPSTEINID_WANDERWEGE.equals(alpsteinId)) {
                if (!isGermanyPurchased &&
                    !isAustriaPurchased &&
                    !isStirolPurchased &&
                    !isSwitzerlandPurchased) {
                    return;
                }

                item = root.add(nGroupId, getLayerId(), 0, getLayerName()).setCheckable(true);
            }
            else if (ALPSTEINID_RADWEGE.equals(alpsteinId)) {
                if (!isGermanyPurchased) {
                    return;
                }

                item = root.add(nGroupId, getLayerId(), 0, getLayerName()).setCheckable(true);
            }
            else if (ALPSTEINID_MTBTRANSALP.equals(alpsteinId)) {
                if (!isGermanyPurchased &&
                    !isAustriaPurchased &&
                    !isStirolPurchased &&
                    !isSwitzerlandPurchased) {
                    return;
                }

                item = root.add(nGroupId, getLayerId(), 0, getLayerName()).setCheckable(true);
            }
            else {
                // other layers have no menu entry
                return;
            }

            // An active layer is always shown checked. An inactive one is hidden unless the
            // current map is an AbstractEPSGMap, and it is disabled under the same scale test that
            // update() uses, so it cannot be turned on while too far zoomed out.
            if (panel.getShapeController().hasShapeLayer(getLayerName())) {
                item.setChecked(true);
            }
            else {
                item.setChecked(false);

                Map currentMap = panel.getMapConfig().getCurrentMap();
                if (currentMap instanceof AbstractEPSGMap) {
                    item.setVisible(true);

                    if (panel.getMapConfig().getCurrentMap().getMapScale(panel.getCenter()) / panel.getScale() >= MIN_SCALE) {
                        item.setEnabled(false);
                    } else {
                        item.setEnabled(true);
                    }
                }
                else {
                    item.setVisible(false);
                }
            }

            item.setIcon(getLayerIcon());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }
}
