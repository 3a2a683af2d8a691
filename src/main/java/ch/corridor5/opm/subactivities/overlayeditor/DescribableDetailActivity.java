/*
 * Full-screen WebView screen that shows either a URL or HTML supplied through intent extras, or
 * HTML produced by a WebDataRetriever. Inline content is injected by loading DUMMY_URL and
 * answering that one request in shouldInterceptRequest. The retriever takes precedence over the
 * content extra. The WebViewClient sends tel: links to the dialer and mailto: links to a send
 * intent. It keeps the first http link inside the WebView and sends later ones to an external
 * browser when that is allowed. The back key walks the WebView history before closing the
 * activity.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.content.Intent;
import android.graphics.Bitmap;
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
import ch.corridor5.opm.subactivities.WebDataRetriever;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayInputStream;

/**
 * simple activity that encapsulates a WebView and provides a
 * method to read content of markers content.
 * Uses a dummy url to get content into WebView.
 */
@Deprecated
public class DescribableDetailActivity extends SherlockActivity {

	/**
	 * dummy url that is used to pipeline webview page content to webview.
	 */
	public static final String DUMMY_URL = "file://dummy/";

	/**
	 * Intent extra keys that onCreate reads.
	 */
	public static final String ACTIVITY_ARG_RETRIEVER = "webview.retriever";
	public static final String ACTIVITY_ARG_URLTOLOAD = "webview.url2load";
	public static final String ACTIVITY_ARG_TITLE     = "webview.title";
	public static final String ACTIVITY_ARG_CONTENT   = "webview.content";
	public static final String ACTIVITY_ARG_ZOOMLEVEL = "webview.zoomlevel";
	public static final String ACTIVITY_ARG_ALLOWBROWSER = "webview.isBrowserAllowed";
	
	private WebDataRetriever retriever = null;
	private String url2Load = null;
	/**
	 * Cleared once an http link has been loaded in place or the dummy URL has been served; after
	 * that, http links go to the external browser if it is allowed.
	 */
	private boolean isFirstRequest = true;
	/**
	 * Initial scale in percent, used when the zoom-level extra is absent.
	 */
	private int webViewZoomLevel = 100;
	private String content = null;	
	private boolean isBrowserAllowed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		final WebView wv = (WebView) findViewById(R.id.webView);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		// The two file-URL access settings exist only from API 16 (Jelly Bean) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
			wv.getSettings().setAllowFileAccessFromFileURLs(false);
		}

		wv.setWebViewClient(new WebViewClient() {
                        @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setProgressBarIndeterminateVisibility(Boolean.TRUE);
			}

                        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true tells the WebView not to load the URL itself, because the intent
				// or an explicit loadUrl has already handled it.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("mailto:")) {

					final Intent x = new Intent(Intent.ACTION_SEND);
					x.setType("plain/text");
					// The recipient is the rest of the URL after the "mailto:" prefix, for example
					// "mailto:x" gives "x".
					x.putExtra(Intent.EXTRA_EMAIL, new String[] { url.substring("mailto:".length()) });
					x.putExtra(Intent.EXTRA_SUBJECT, "Subject");
					x.putExtra(Intent.EXTRA_TEXT, "");
					startActivity(x);

					return true;

				} else if (url.startsWith("http")) {
					// open link in the WebView on the first request or when the external browser is not allowed
					if (isFirstRequest || !isBrowserAllowed) {
						view.loadUrl(url);
						isFirstRequest = false;
						return true;
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					// Both branches consume the link, whether it was opened in place or passed to
					// the browser.
					return true;
				}

				// Any other scheme, including file: and the dummy URL, is loaded in this WebView.
				view.loadUrl(url);
				return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                                setProgressBarIndeterminateVisibility(Boolean.FALSE);
                        }

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Only the exact DUMMY_URL is answered. Returning null for any other URL lets the
				// WebView fetch it normally.
				if (DUMMY_URL.equals(url)) {
					isFirstRequest = false;
					if (retriever != null) {
						return retriever.retrieve(DescribableDetailActivity.this);
					} else if (content != null) {
						try {
							// The content is encoded as UTF-8 bytes. If that throws, it falls back
							// to the platform default charset, still labelled UTF-8.
							return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(content.toString().getBytes("UTF-8")));
						} catch (Exception e) {
							return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(content.toString().getBytes()));
						}
					}
				}
				return null;
			}
		});

		wv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View wv2, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN acts; the matching key-up is consumed so that a single press is
				// handled once.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					if (((WebView) wv2).canGoBack()) {
						((WebView) wv2).goBack();						
					} else {
						((WebView) wv2).stopLoading();
						finish();
					}
					
				    return true;
				}
				return false;
			}
		});

		url2Load = getIntent().getStringExtra(ACTIVITY_ARG_URLTOLOAD);
		isBrowserAllowed = getIntent().getBooleanExtra(ACTIVITY_ARG_ALLOWBROWSER, true);
		// The retriever arrives serialized in the intent, so it must be Serializable.
		retriever = (WebDataRetriever) getIntent().getSerializableExtra(ACTIVITY_ARG_RETRIEVER);
			
		String title = getIntent().getStringExtra(ACTIVITY_ARG_TITLE);
		content = getIntent().getStringExtra(ACTIVITY_ARG_CONTENT);
		webViewZoomLevel = getIntent().getIntExtra(ACTIVITY_ARG_ZOOMLEVEL, webViewZoomLevel);
		// Applies the zoom extra, or the default of 100 percent, before anything loads.
		wv.setInitialScale(webViewZoomLevel);

		if (title != null && title.length() > 0) {
			ab.setTitle(title);
		} else {
			ab.setTitle(R.string.app_name);
		}

		// A given URL is always loaded directly. Without a URL, the dummy URL is served from the
		// retriever if present, otherwise from the content extra. With none of the three, the
		// activity closes at once.
		if (url2Load != null && retriever == null) {
			wv.loadUrl(url2Load);
		} else if (url2Load != null && retriever != null) {
			wv.loadUrl(url2Load);
		} else if (url2Load == null && retriever != null) {
			wv.loadUrl(DUMMY_URL);
		} else if (content != null && retriever == null) {
			wv.loadUrl(DUMMY_URL);
		} else {
			finish();
		}
	}

	/**
	 * The action-bar home button behaves like the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
}
