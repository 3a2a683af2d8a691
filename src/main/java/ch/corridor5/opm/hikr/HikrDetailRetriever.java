/*
 * Builds an HTML page for one point of interest from the hikr info window. retrieve sends one GET
 * that sets the language and forwards to the info window for the identifier, then passes the
 * response stream to readStream. readStream turns each tab element into a title-to-text entry.
 * retrieve then picks the report and gallery tabs by their localized tags and wraps them in a
 * minimal html page for a WebView.
 */
package ch.corridor5.opm.hikr;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import ch.corridor5.opm.R;
import ch.corridor5.opm.subactivities.WebDataRetriever;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Show the content of a Hikr-Point in a WebView.
 *
 * The following link is used, to request the data:
 * http://www.hikr.org/setlang.php?lang=de&next=http%3A%2F%2Fwww.hikr.org%2Finfowindow.php%3Fnw%3D1%26piz_id%3D 
 * The detail is append as query-parameter to the last part.
 */
public class HikrDetailRetriever implements Serializable,WebDataRetriever {
	private static final long serialVersionUID = -8234973503451630776L;
	/**
	 * Numeric point id, appended unencoded as the final value of the forwarded query.
	 */
	private long identifier = 0; 
	
	/**
	 * Gathers data from hikr for the given point of interest and provides them
	 * in the output stream.
	 */
	public HikrDetailRetriever(long identifier){
		this.identifier = identifier;
	}
	
	@Override
	public WebResourceResponse retrieve(Activity activity) {
		HttpClient httpClient = HttpConnectionPool.getInstance().getHttpClient();
		
		try {
			// need to send an inital request with the desired language
			String lang      = Locale.getDefault().getLanguage();
			// Already URL-encoded next target, so the identifier appended after it becomes the
			// last query value inside that target.
			String setlang   = "http%3A%2F%2Fwww.hikr.org%2Finfowindow.php%3Fnw%3D1%26piz_id%3D";
			HttpGet  request = new HttpGet("http://www.hikr.org/setlang.php?lang="+lang+
					   		"&next="+setlang+identifier);
			HttpResponse response = httpClient.execute(request);
			
			// read the tabs of the info window
			Map<String,String> tabMap = readStream(response.getEntity().getContent(),"UTF-8");
			
			StringBuilder content = new StringBuilder();
			content.append("<html>");
			
			String gallery = null, reports = null;
			// Matching uses contains on the tab title, so a title like "Reports (12)" still
			// matches the tag; if several titles match, the last one in map order wins.
			for(String key : tabMap.keySet()) {
				if(key.contains(activity.getString(R.string.hikr_gallerytag)))
					gallery = tabMap.get(key);
				if(key.contains(activity.getString(R.string.hikr_reporttag)))
					reports = tabMap.get(key);
			}
			
			// Reports come first, then the gallery; a missing tab simply leaves its section out,
			// so the page may be an empty html element.
			if(reports != null) {
				content.append("<h2>");
				content.append(activity.getString(R.string.hikr_reporttag));
				content.append("</h2>");
				content.append(reports);
			}
			
			if(gallery != null) {
				content.append("<br/><h2>");
				content.append(activity.getString(R.string.hikr_gallerytag));
				content.append("</h2>");
				content.append(gallery);
			}
			
			content.append("</html>");
			
			WebResourceResponse res = new WebResourceResponse("text/html","UTF-8",
									  new ByteArrayInputStream(content.toString().getBytes("UTF-8")));
			return res;
		}catch(Exception e) {
			Log.i(this,"Error delivering content:",e);
		}
		
		// Any failure, network, parsing or encoding, yields null rather than a partial page.
		return null;
	}
	
	private Map<String,String> readStream(InputStream inputStream,String encoding) {
		String text = null;
		String tabName = null;
		Map<String,String> tabMap = new HashMap<String,String>();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream,encoding);
			
            // Element names are non-null only on tag events; text events have a null name and fall
            // to the else branch.
            String name  = parser.getName();
            int event = parser.getEventType();
            
            while (event != XmlPullParser.END_DOCUMENT) {
                if (name != null) {
                	if ("tab".equals(name) && event == XmlPullParser.START_TAG) {
                		// read to attribute value
                		tabName = parser.getAttributeValue(null, "title");
                	}else if ("tab".equals(name) && event == XmlPullParser.END_TAG) {
                		// store content in hashtable
                		tabMap.put(tabName,text);
                	}
                } else {
                	// Keeps only the most recent text event, so a tab's stored value is the last
                	// text before its end tag, not all of its content.
                	text = parser.getText();
                }
                
                event = parser.next();
                name = parser.getName();
            }
		}catch(Exception e) {
        	Log.i(this,"Error parsing hikr infowindow data:",e);
        }finally {
        	try { inputStream.close(); }catch(Exception e) { }
        }
		
		// On a parse error the map holds the tabs completed so far; the stream is closed in every
		// case.
		return tabMap;
	}
}
