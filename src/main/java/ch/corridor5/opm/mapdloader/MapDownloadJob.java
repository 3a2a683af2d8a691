/*
 * Describes one map download request as a serializable value: which maps, an optional area, which
 * network type may be used, the expected tile count and whether all tiles are refreshed. The
 * constructor sets every field except the bitmap list, which starts null and has its own setter.
 * isNetworkAllowed compares a connection type against the stored one. toString turns the fields
 * into a readable summary, naming the network setting in words.
 */
package ch.corridor5.opm.mapdloader;

import android.net.ConnectivityManager;

import ch.corridor5.opm.model.MapArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapDownloadJob implements Serializable {
    private static final long serialVersionUID = -6875165491175234220L;

    private List<MapArea> mapAreaList = new ArrayList<MapArea>();
    /**
     * Holds the caller's list itself, so later changes to that list show through getMapList.
     */
    private ArrayList<String> mapNames = null;
    // indicates which networks are allowed for this job (-1 for all, else one of ConnectivityManager.TYPE_xxx)
    private int allowedNetworks = -1;
    private boolean isRefreshAll = true;
    // total number of tiles which shall be downloaded for this job
    private long totalTiles = 0;
    /**
     * Starts null and changes only through setBitmapList.
     */
    private List<byte[]> bitmapList = null;

    /**
     * A null area leaves the area list empty instead of storing a null entry.
     */
    public MapDownloadJob(ArrayList<String> maps,
                          MapArea area, int allowedNetworks,
                          long tiles, boolean refreshAll) {
        this.mapNames = maps;
        if (area != null) { mapAreaList.add(area); }
        this.allowedNetworks = allowedNetworks;
        this.isRefreshAll = refreshAll;
        this.totalTiles = tiles;
    }

    /**
     * -1 accepts any network; otherwise only an exact match passes, e.g. allowed TYPE_WIFI with
     * actual TYPE_MOBILE gives false.
     */
    public boolean isNetworkAllowed(int actualNetwork) {
        if (allowedNetworks == -1)
            return true;
        else if (actualNetwork == allowedNetworks)
            return true;
        else
            return false;
    }

    /**
     * Returns the live list, so callers that add or remove areas change this job.
     */
    public List<MapArea> getMapAreaList() {
        return mapAreaList;
    }

    public List<String> getMapList() {
        return mapNames;
    }

    public long getTotalTiles() {
        return totalTiles;
    }

    public boolean isRefreshAll() {
        return isRefreshAll;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MapDownloadJob");
        builder.append("{");
        builder.append("mapNames=");
        builder.append(mapNames);
        builder.append(", isRefreshAll=");
        builder.append(isRefreshAll);
        builder.append(", totalTiles=");
        builder.append(totalTiles);
        if (mapAreaList != null) {
            builder.append(", mapArea=");
            builder.append(mapAreaList.toString());
        }
        builder.append(", allowedNetwork=");
        // A value other than -1, TYPE_MOBILE or TYPE_WIFI appends nothing after the label.
        switch (allowedNetworks) {
            case -1 : builder.append("all"); break;
            case ConnectivityManager.TYPE_MOBILE : builder.append("mobile"); break;
            case ConnectivityManager.TYPE_WIFI : builder.append("wlan"); break;
        }
        builder.append("}");

        return builder.toString();
    }

    public List<byte[]> getBitmapList() {
        return bitmapList;
    }

    public void setBitmapList(List<byte[]> bitmapList) {
        this.bitmapList = bitmapList;
    }
}
