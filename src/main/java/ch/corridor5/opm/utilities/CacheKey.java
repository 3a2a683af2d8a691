/*
 * Identifies a cached tile by its position. Two keys are equal when their positions' x and y, each
 * cast to long, match. The hash is built from those same long values, so equal keys always hash
 * alike.
 */
package ch.corridor5.opm.utilities;

import ch.corridor5.opm.model.MapPosition;

/**
 * ImageCache unique identifying key.
 */
public class CacheKey {

    /**
     * Cache key hash code. Cached to avoid multiple calculation.
     */
    private int hash = -1;
    private MapPosition position = null;

    public CacheKey(MapPosition position) {
        this.position = position;
    }

    public MapPosition getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object other) {
        return ((other != null) && (other instanceof CacheKey))
                && ((long) position.getX() == (long) ((CacheKey) other).position.getX())
                && ((long) position.getY() == (long) ((CacheKey) other).position.getY());
    }

    @Override
    public int hashCode() {
        // -1 marks a hash not yet computed. For example, a position whose x and y cast to 12 and 3
        // gives the string "12,3", and that string's hash is kept for later calls.
        if (hash == -1) {
            StringBuilder stringBuilder = new StringBuilder(Long
                    .toString((long) position.getX()));
            stringBuilder.append(",");
            stringBuilder.append(Long.toString((long) position.getY()));
            hash = stringBuilder.toString().hashCode();
        }
        return hash;
    }

}
