/*
 * Fills in altitudes for the points of a route or a track log on a background thread.
 * doInBackground collects the segments: the route itself, or the track log's child objects from
 * DbObjectFactory. It requests elevations for each segment's points in batches of up to
 * MAX_LOCATIONS through the shared HttpConnectionPool client. readStream parses each XML reply and
 * writes altitudes into the matching Location objects. onPostExecute then passes the listener an
 * array of the segment list and the list of updated point lists.
 */
package ch.corridor5.opm.utilities;

import android.location.Location;
import android.os.AsyncTask;

import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.poisearch.OnRetrieverListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ElevationDataRetrieverTask extends AsyncTask<DbObject, Integer, DbObject> {

    /** Segment list of current trackPoints list. */
    private List<DbObject> segmentList = null;
    /** List of list of segments trackpoints. */
    private List<List<Location>> segmentPositionsList = null;
    
    public static final String GEOCODE_URL = "http://maps.google.com/maps/api/elevation/xml?sensor=true&locations=";
    public static final int MAX_LOCATIONS = 20;
    private OnRetrieverListener mListener = null;

    public ElevationDataRetrieverTask(OnRetrieverListener listener) {
        mListener = listener;
    }

    @Override
    protected DbObject doInBackground(DbObject... trackDbObject) {
        // Created before the type check, so for any other object type the listener still gets an
        // empty point list, while segmentList keeps its previous value.
        segmentPositionsList = new ArrayList<List<Location>>();
        if (trackDbObject[0].getType() == DbObject.ObjectType.Route) {
            segmentList = new ArrayList<DbObject>();
            // A route is handled as a single segment made of its own points.
            segmentList.add(trackDbObject[0]);
        } else if (trackDbObject[0].getType() == DbObject.ObjectType.TrackLog) {
            try {
                segmentList = DbObjectFactory.getInstance().getChildDbObjects(trackDbObject[0]);
            } catch (Exception e) {
                Log.e(this, "Could not load segments.", e);
                // A failed child lookup is logged, and the task goes on with no segments.
                segmentList = new ArrayList<DbObject>();
            }
        } else {
            return null;
        }
        try {
            for (DbObject segment : segmentList) {
                int ptIdx = 0;
                List<Location>positionList = segment.getTrackLogPoints();
                // Points go out in batches. With 45 points, requests carry 20, 20 and 5 locations;
                // after the first batch ptIdx is 20 and index is 20, so readStream gets start 0
                // and end 19.
                while (ptIdx < positionList.size()) {
                    int index = 0;
                    StringBuffer url = new StringBuffer(GEOCODE_URL);
                    while ((index < MAX_LOCATIONS) && (ptIdx < positionList.size())) {
                        // "%7C" is the URL-encoded "|" that separates the coordinate pairs in the
                        // locations parameter.
                        if (index != 0) url.append("%7C");
                        Location location = positionList.get(ptIdx++);
                        url.append(location.getLatitude());
                        url.append(",");
                        url.append(location.getLongitude());
                        index++;
                    }
                    try {
                        HttpGet request = new HttpGet(url.toString());
                        HttpResponse reply = HttpConnectionPool.getInstance().getHttpClient().execute(request);
                        InputStream inputStream = reply.getEntity().getContent();
                        readStream(inputStream, "UTF-8", positionList, ptIdx-index, ptIdx-1);
                    } catch (Exception e) {
                        Log.w(this, "Could not retrieve elevation data:", e);
                    }
                }
                // The point list is recorded whether or not any of its batches succeeded.
                segmentPositionsList.add(positionList);
            }
        } catch (DbObjectException e) {
            Log.w(this, "Could not retrieve elevation data:", e);
        }
        return trackDbObject[0];
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(DbObject trackDbObject) {
        if (mListener != null) {
            mListener.onRetrieve(new Object[] {segmentList, segmentPositionsList});   
        }
    }

    /**
     * Walks the pull-parser events of one reply. Text events have no name, so their text is held
     * in thisValue. The end tags lat, lng and elevation parse that held text. At each end of
     * result, the reply's coordinates are compared with the point at start, and on a match its
     * altitude is set and start advances. Returns null if parsing failed.
     */
    private List<Map<String, Object>> readStream(InputStream inputStream, String encoding, List<Location> positionList,
                                                 int start, int end) {
        List<Map<String, Object>> result = null;
        try {
            result = new ArrayList<Map<String, Object>>();
            String thisValue = null;
            String thisKey = null;
            double lat = 0;
            double lng = 0;
            double elevation = 0;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, encoding);
            thisKey = xpp.getName();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    if (thisKey == null) {
                        thisValue = xpp.getText();
                    } else if (("lat".equals(thisKey)) && (eventType == XmlPullParser.END_TAG)) {
                        lat = Double.parseDouble(thisValue);
                    } else if (("lng".equals(thisKey)) && (eventType == XmlPullParser.END_TAG)) {
                        lng = Double.parseDouble(thisValue);
                    } else if (("elevation".equals(thisKey)) && (eventType == XmlPullParser.END_TAG)) {
                        elevation = Double.parseDouble(thisValue);
                    } else if (("result".equals(thisKey)) && (eventType == XmlPullParser.END_TAG)) {
                        // The tolerance is 0.0001 degrees on each axis. If a result does not
                        // match, start stays put, and the same point is compared with the next
                        // result.
                        if ((Math.abs(positionList.get(start).getLatitude() - lat) < 0.0001) && (Math.abs(positionList.get(start).getLongitude() - lng) < 0.0001)) {
                            positionList.get(start).setAltitude(elevation);
                            start++;
                        }
                    }
                    eventType = xpp.next();
                    thisKey = xpp.getName();
                } catch (Exception e) {
                    Log.i(this, "Error parsing elevation data answer:", e);
                    result = null;
                    break;
                }
            }
        } catch(Exception e) {
            Log.i(this, "Error parsing elevation data answer:", e);
            result = null;
        } finally {
            // The reply stream is closed on every path, including parse failures.
            try {
                inputStream.close();
            } catch (Exception e) {}
        }
        return result;
    }

}
