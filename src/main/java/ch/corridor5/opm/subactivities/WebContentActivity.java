/*
 * Shows HTML in a WebView, either by loading a URL passed in the intent or by loading a
 * placeholder URL whose request is intercepted and answered from a retriever or a content string.
 * onCreate sets up the WebView and its client, then reads the intent extras and starts the first
 * load. The client's callbacks share isFirstRequest and isBrowserAllowed to decide whether a later
 * http link stays in the view or goes to an external app. The back key walks the view's history
 * only when the browser is allowed, and otherwise closes the activity.
 */
package ch.corridor5.opm.subactivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.corridor5.opm.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayInputStream;

/**
 * The class for displaying text or URL.
 */

public class WebContentActivity extends SherlockActivity
    {
    /**
     * Placeholder address matched by exact string equality in shouldInterceptRequest; onCreate
     * loads it when no URL extra is given, so the page body then comes from the retriever or the
     * content string.
     */
    public final static String DUMMY_URL = "file://dummy/";

    /**
     * Arguments
     */
    /** String: title of the webpage */
    public static final String ACTIVITY_ARG_TITLE = "webcontent.title";
    /** String: Content to display */
    public static final String ACTIVITY_ARG_CONTENT = "webcontent.content";
    /** String: URL to load */
    public static final String ACTIVITY_ARG_URL = "webcontent.url";
    /** Bitmap: The favicon (optional) for the webpage */
    public static final String ACTIVITY_ARG_ICON = "webcontent.icon";
    /** Serializable: The web data retriever (optional) */
    public static final String ACTIVITY_ARG_RETRIEVER = "webcontent.retriever";
    /** Boolean: True if the external web browser should be available */
    public static final String ACTIVITY_ARG_ALLOWBROWSER = "webcontent.allowbrowser";
    /** Int: Zoom level in percent */
    public static final String ACTIVITY_ARG_ZOOMLEVEL = "webcontent.zoomlevel";

    /** indicates, if we are displaying the first page */
    private boolean isFirstRequest = true;
    /** The page content */
    private String content = null;
    /** The data retriever (optional), used instead of the content */
    private WebDataRetriever retriever = null;
    /** The icon for the activity */
    private Bitmap icon = null;
    /** Indicates, if the browser shall handle URL links */
    private boolean isBrowserAllowed = true;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
	// Window features must be requested before any content is set, so this call has to stay ahead
	// of setContentView.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.webview);

	ActionBar actionBar = getSupportActionBar();
	actionBar.setDisplayShowTitleEnabled(true);
	actionBar.setDisplayHomeAsUpEnabled(true);

	WebView webView = (WebView) findViewById(R.id.webView);
	webView.getSettings().setJavaScriptEnabled(true);
	webView.getSettings().setBuiltInZoomControls(true);
	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	// From Jelly Bean on, pages loaded from file URLs are kept from reaching other file or
	// universal origins.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    {
	    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    webView.getSettings().setAllowFileAccessFromFileURLs(false);
	    }
	webView.setWebViewClient(new WebViewClient()
	    {
	    // Show spinner while processing website content
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		    {
		    setProgressBarIndeterminateVisibility(Boolean.TRUE);
		    }

	    // Process the different URL types
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    // The tel: and mailto: branches hand the link to another app and fall through to the
		    // final return true, so the WebView itself never loads them.
		    if (url.startsWith("tel:"))
			{
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
			}
		    else if (url.startsWith("mailto:"))
			{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url.substring(7) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(emailIntent);
			}
		    else if (url.startsWith("http"))
			{
			// While isFirstRequest is true the link loads in place and the flag is cleared; the
			// next http link, with the browser allowed, goes to ACTION_VIEW instead. With the
			// browser disallowed, every http link stays in the view.
			if (isFirstRequest || !isBrowserAllowed)
			    {
			    view.loadUrl(url);
			    isFirstRequest = false;
			    }
			else
			    {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(intent);
			    }
			return true;
			}
		    else
			{
			// Any other scheme, such as file:, is loaded inside the view.
			view.loadUrl(url);
			return true;
			}
		    return true;
		    }

	  // Hide the spinner;
		@Override
		public void onPageFinished(WebView view, String url)
		    {
                    setProgressBarIndeterminateVisibility(Boolean.FALSE);
		    }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		    {
		    // Only the placeholder URL is answered here; returning null lets the WebView fetch
		    // every other URL itself. The retriever takes precedence over the content string, and
		    // if both are null the placeholder also falls through to null.
		    if (DUMMY_URL.equals(url))
			{
			// Clearing the flag here means that after placeholder content is shown, the first http
			// link already opens externally when allowed.
			isFirstRequest = false;
			if (retriever != null)
			    {
	                    return retriever.retrieve(WebContentActivity.this);
			    }
			else if (content != null)
			    {
    	                    try
    	                	{
    	                	// The bytes are encoded as UTF-8 to match the declared charset; the
    	                	// catch falls back to the platform default encoding.
    	                	return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(content.toString().getBytes("UTF-8")));
    	                	}
    	                    catch (Exception e)
    	                	{
    	                	return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(content.toString().getBytes()));
    	                	}
			    }
			}
		    return null;
		    }
	    });
	webView.setOnKeyListener(new View.OnKeyListener()
	    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		    // Every back key event is consumed, including key-up, but only key-down acts; other
		    // keys are passed on to the view.
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
			{
			if (((WebView) v).canGoBack() && isBrowserAllowed)
			    {
			    ((WebView) v).goBack();
			    }
			else
			    {
			    ((WebView) v).stopLoading();
			    finish();
			    }
			}
		    return keyCode == KeyEvent.KEYCODE_BACK;
		    }
	    });
	String title = getIntent().getStringExtra(ACTIVITY_ARG_TITLE);
	content = getIntent().getStringExtra(ACTIVITY_ARG_CONTENT);
	String url = getIntent().getStringExtra(ACTIVITY_ARG_URL);
	retriever = (WebDataRetriever) getIntent().getSerializableExtra(ACTIVITY_ARG_RETRIEVER);
	icon = (Bitmap) getIntent().getParcelableExtra(ACTIVITY_ARG_ICON);
	isBrowserAllowed = getIntent().getBooleanExtra(ACTIVITY_ARG_ALLOWBROWSER, true);
	// Zoom defaults to 100 percent when no extra is given.
	webView.setInitialScale(getIntent().getIntExtra(ACTIVITY_ARG_ZOOMLEVEL, 100));
	// A missing or empty title falls back to the application name.
	if (title != null && title.length() > 0)
	    {
	    actionBar.setTitle(title);
	    }
	else
	    {
	    actionBar.setTitle(R.string.app_name);
	    }
	if (icon != null)
	    {
	    Drawable drawableIcon = new BitmapDrawable(getResources(), icon);
	    actionBar.setIcon(drawableIcon);
	    }
	// A URL extra wins over both content and retriever.
	if (url != null)
	    {
	    webView.loadUrl(url);
	    }
	else
	    {
	    webView.loadUrl(DUMMY_URL);
	    }
	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.
     * actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
	boolean handled = true;
	switch (item.getItemId())
	    {
	    // The action bar's up button behaves like the back button.
	    case android.R.id.home:
		onBackPressed();
		break;
	    default:
		handled = super.onOptionsItemSelected(item);
		break;
	    }
	return handled;
	}
    }
