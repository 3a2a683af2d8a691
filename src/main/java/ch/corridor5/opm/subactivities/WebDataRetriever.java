package ch.corridor5.opm.subactivities;

import android.app.Activity;
import android.webkit.WebResourceResponse;

/**
 * Interface for retrieval of web data.
 */
public interface WebDataRetriever
    {
    /**
     * Called by the web content activity in order to retrieve the web
     * resource to display.
     */
    WebResourceResponse retrieve(Activity context);

    }
