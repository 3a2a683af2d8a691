package ch.corridor5.opm.utilities;

import android.graphics.Bitmap;
import android.graphics.Paint;

import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.view.controls.MapViewable;

import java.util.Hashtable;
import java.util.Map;

/**
 * Object to be cached by ImageGetterThread.
 */
public class CachedObject {

    /**
     * For fade in animation. The tile starts with alpha=0, after this time it has alpha=255.
     */
    private static final long FADEIN_TIME = 300;

    /**
     * Tile alpha for fade in animation. Normally it is set to 255, can be temporally set to other
     * value for fade in animation.
     */
    private static final int TILEALPHA = 255;

    /**
     * Cached object.
     */
    private Bitmap cacheItem = null;

    private CacheKey cacheKey = null;

    /**
     * Whether the cached bitmap may be recycled.
     */
    private boolean isRecycableBitmap = false;

    /**
     * Did the object get loaded successful to cache.
     */
    private boolean isLoadCompleted = false;

    /**
     * HashMap for arbitrary boolean tags which the object can be tagged with.
     */
    private Map<String, Boolean> tagTable = new Hashtable<String, Boolean>();

    private MapPosition position = null;

    /**
     * Name of the map which held this object.
     */
    private String mapName = null;

    /**
     * Indicate that this object has been recycled. All public methods which have an object or
     * cacheItem parameters should check for isRecycled. If true, then the parameterized should bot
     * be used since it has already been recycled.
     */

    private boolean isRecycled = false;

    private long fadeInStart = 0;

    private Paint screenPaint = new Paint();

    /**
     * The bitmap starts empty. Anti-aliasing and dithering apply to every tile drawn with this
     * paint.
     */
    public CachedObject(MapPosition pos, CacheKey mapKey, String name) {
        this.cacheItem = null;
        this.position = pos;
        this.cacheKey = mapKey;
        this.mapName = name;
        screenPaint.setAntiAlias(true);
        screenPaint.setDither(true);
    }

    public Bitmap getObject() {
        return cacheItem;
    }

    /**
     * Fades a freshly loaded tile in. The first call after a completed load starts the clock at
     * alpha 0. Later calls raise alpha linearly and request a redraw until TILEALPHA is reached.
     * Example: 150 ms after the start, alpha is 150*255/300 = 127.
     */
    public Paint getPaint(final MapViewable panel) {
        boolean isCompleted = isLoadCompleted() && isRecycableBitmap();
        if (isCompleted) {
            if (fadeInStart == 0) {
                fadeInStart = System.currentTimeMillis();
                screenPaint.setAlpha(0);
            }
            int alpha = screenPaint.getAlpha();
            if (alpha < TILEALPHA) {
                alpha = (int) Math.min(TILEALPHA, (((float) (System.currentTimeMillis() - fadeInStart))
                        * TILEALPHA / (float) FADEIN_TIME));
                screenPaint.setAlpha(alpha);
                panel.postInvalidate();
            }
        } else {
            // Tiles that are not loaded, or not recyclable, are drawn opaque at once. Resetting
            // fadeInStart lets the next completed load fade in again.
            screenPaint.setAlpha(TILEALPHA);
            fadeInStart = 0;
        }
        return screenPaint;
    }

    /**
     * Set the cached object. If the original object has NOT been recycled then make sure that it is
     * recycled.
     * 
     * @param value New Bitmap object.
     */
    public void setObject(Bitmap value, String name, boolean isCompleted, boolean isRecycableBitmap) {
        // The previous bitmap is recycled before it is replaced. When value is null, isRecycled
        // stays true afterwards.
        if (!this.isRecycled()) recycle();
        if (value != null) this.isRecycled = false;
        this.isRecycableBitmap = isRecycableBitmap;
        this.isLoadCompleted = isCompleted;
        // Tags describe the previous content, so they are cleared together with it.
        this.tagTable.clear();
        this.mapName = name;
        this.cacheItem = value;
    }

    public void endFadeAnimation() {
        screenPaint.setAlpha(TILEALPHA);
    }

    public Paint getPaint() {
        return screenPaint;
    }

    public CacheKey getKey() {
        return cacheKey;
    }

    public void setKey(CacheKey value) {
        this.cacheKey = value;
    }

    public boolean isRecycableBitmap() {
        return isRecycableBitmap;
    }

    /**
     * Did the object get loaded successful to cache.
     * 
     * @return True if load was successful.
     */
    public boolean isLoadCompleted() {
        return isLoadCompleted;
    }

    /**
     * Check if a tag in the HashTable is set.
     * 
     * @param tag Object tag to check.
     * @return True if tag was set.
     */
    public boolean isTagSet(String tag) {
        Boolean tagValue = this.tagTable.get(tag);
        return (tagValue == null) ? false : tagValue.booleanValue();
    }

    /**
     * Set a boolean tag in the HashTable.
     * 
     * @param tag CachedObject property tag.
     * @param value New tag value.
     */
    public void setTag(String tag, boolean value) {
        this.tagTable.put(tag, Boolean.valueOf(value));
    }

    /**
     * Has this object been recycled.
     * 
     * @return True if yes.
     */
    public boolean isRecycled() {
        return this.isRecycled;
    }

    public MapPosition getPosition() {
        return position;
    }

    public void setPosition(MapPosition pos) {
        position = pos;
    }

    public String getMapName() {
        return mapName;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when no key is set.
        String result = "'" + cacheKey.getPosition().toString() + ',' + this.mapName + '\'';

        return result;
    }

    /**
     * Recycle the cached bitmap object after usage.
     */
    public void recycle() {
        // Only bitmaps marked recyclable are recycled; others are just dropped. Holding the
        // bitmap's monitor makes recycling wait for code that synchronizes on the same bitmap.
        if (isRecycableBitmap() && (this.getObject() != null)) {
            // Check if the image is currently used by the system:
            synchronized (this.getObject()) {
                this.getObject().recycle();
            }
        }
        // Marked recycled even when nothing was recycled. DownloadQueue.clean then drops the
        // object, and DownloadWorker discards a download that arrives later.
        this.isRecycled = true;
        this.cacheItem = null;
    }

}
