/*
 * Serves an HTML page that is already held as a string to a web view as a UTF-8 text/html
 * response, and can be serialized together with that string.
 */
package ch.corridor5.opm.outdooractive.shapelayer;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import ch.corridor5.opm.subactivities.WebDataRetriever;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class OutdoorActiveTourDetailRetriever implements Serializable, WebDataRetriever
{
    private static final long serialVersionUID = -4323841275868802617L;

    private String pageContent = null;

    public OutdoorActiveTourDetailRetriever(String pageContent)
    {
        this.pageContent = pageContent;
    }
    
    @Override
    public WebResourceResponse retrieve(Activity activity)
    {
        WebResourceResponse response = null;
        
        try
        {
            // Encodes pageContent anew on each call, so retrieve can run repeatedly; a null
            // pageContent throws NullPointerException here.
            response = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(pageContent.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
        }
        
        return response;
    }
}
