/*
 * Shows a shop as a list of products and subcategories for one category level, read from a
 * product-list XML. fillProducts shows a progress dialog and starts run on a worker thread. run
 * uses the cached list file if it is younger than a day, otherwise downloads it, and falls back to
 * the bundled asset on failure. It then asks LicenseManager for prices, builds one row map per
 * product and posts the adapter to the UI thread through MyHandler. Clicking a category opens a
 * new instance of this activity for that subcategory, while clicking a product makes
 * MyCustomAdapter draw that row in an expanded layout with buy controls and a preview image, which
 * it downloads on its own threads. Buying passes the product and a type-specific payload string to
 * LicenseManager, and the purchase result comes back through onActivityResult.
 */
package ch.corridor5.opm.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements Runnable so that the activity itself is the body of the list-loading thread started
 * by fillProducts; run must not touch views directly and instead posts messages to handler.
 */
public class InAppShopActivity extends SherlockListActivity implements Runnable {
	public final static long PURCHASEWAIT_TIMEOUT = 1000 * 90;		// timeout for waiting for purchase response
	/**
	 * Maximum age in milliseconds (86,400,000) of the cached product list and icon files; run and
	 * setProductIcon compare it with the file age taken from lastModified.
	 */
	public static final long CACHE_TIMEOUT = 1000 * 60 * 60 * 24;	// 24 hours
	/**
	 * One name serves as the cache file name, the path appended to the shop base address for the
	 * download, and the asset name used as a fallback.
	 */
	public static final String PRODUCTLIST_FILE = "inappproductsv3.xml";
	
	// product identifiers for Play Store
	public static final String PRODUCT_ID_ADFREE = "ch.corridor5.opm.inapp.adfree";
	public static final String PRODUCT_ID_MAJORCAMAPS = "ch.corridor5.opm.inapp.majorca";
	public static final String PRODUCT_ID_GERMANYMAPS = "ch.corridor5.opm.inapp.germany";
	public static final String PRODUCT_ID_AUSTRIAMAPS = "ch.corridor5.opm.inapp.austria";
	public static final String PRODUCT_ID_SUEDTIROLMAPS = "ch.corridor5.opm.inapp.stirol";
	public static final String PRODUCT_ID_SWISSMAPS = "ch.corridor5.opm.inapp.switzerland";
	/**
	 * Also used as a prefix: onBuyButtonClicked and getView match any id starting with this
	 * string.
	 */
	public static final String PRODUCT_ID_SWISSTOPOREGION = "ch.corridor5.opm.inapp.swissmap.region";
	public static final String PRODUCT_ID_SWISSTOPOBLATT = "ch.corridor5.opm.inapp.swissmap.blatt";
	public static final String PRODUCT_ID_SWISSTOPO100 = "ch.corridor5.opm.inapp.swissmap.100tiles";
	public static final String PRODUCT_ID_SWISSTOPO500 = "ch.corridor5.opm.inapp.swissmap.500tiles";
	public static final String PRODUCT_ID_SWISSTOPO1000 = "ch.corridor5.opm.inapp.swissmap.1000tiles";
	public static final String PRODUCT_ID_GEOPORTAL_1MONTH = "ch.corridor5.opm.inapp.geoportail.month";
	public static final String PRODUCT_ID_GEOPORTAL_1YEAR = "ch.corridor5.opm.inapp.geoportail.year";
	/**
	 * Prefix only; onBuyButtonClicked treats every id that starts with it as a one-year period
	 * product and passes the current date-time as payload.
	 */
	public static final String PRODUCT_ID_PRO_1YEAR_BASE = "ch.corridor5.opm.inapp.pro.1year.";
		
	// argument names for intent
	public static final String ARG_CURRENTCATEGORY = "shopcategory";
		
	// xml authority and names
	public static final String ITEM_PRODUCT_ID = "id";
	/**
	 * Keys of the per-row maps built in run; the click and button handlers read the same keys back
	 * from the adapter items.
	 */
	public static final String ITEM_PRODUCT_NAME = "name";
	public static final String ITEM_PRODUCT_DESCRIPTION = "description";
	public static final String ITEM_PRODUCT_ICON = "icon";
	public static final String ITEM_PRODUCT_INFOLINK = "infolink";
	public static final String ITEM_PRODUCT_MANAGED = "managed";
	public static final String ITEM_PRODUCT_CATEGORY = "category";
	public static final String ITEM_PRODUCT_STATE = "state";
	public static final String ITEM_PRODUCT_PRICE = "price";
	/**
	 * The id and the payload together identify a product in getProductFromList, so one id may
	 * appear several times with different payloads.
	 */
	public static final String ITEM_PRODUCT_PAYLOAD = "payload";
	
	// xml message authority and names
	public static final String ITEM_MSG_ID = "id";
	/**
	 * Attribute names of the msg elements in the product-list XML, read in readStream.
	 */
	public static final String ITEM_MSG_LANGUAGE = "lang";
	public static final String ITEM_MSG_TEXT = "text";

	// dialogs
	public static final int DLG_NOBILLING = 0;
	/**
	 * Dialog ids passed to showDialog and handled by onCreateDialog.
	 */
	public static final int DLG_BILLINGERROR = 1;
	public static final int DLG_MSG = 2;
	public static final int DLG_PURCHASEERROR = 3;
	public static final int DLG_NOACCESSKEY = 4;
	
	// handler messages
	public static final int MSG_PROGRESSDLG_DISMISS = 1;
	/**
	 * Codes in Message.what that MyHandler switches on.
	 */
	public static final int MSG_SHOWDLG = 2;
	public static final int MSG_IMGLOADING_DISMISS = 3;
	public static final int MSG_AWAITDLG_DISMISS = 4;
		
	// media urls
	public static final String SWISSTOPO_BLATTINFO_URL = "https://dav0.bgdi.admin.ch/swisstopoproducts/overview/"; 
	
	// identification when starting purchase intent
	private static final int RC_REQUEST = 15031971;
	
	//
	// members
	//
	private long selectedProduct = -1;
	/**
	 * Sheet number taken from the spinner text between parentheses; becomes the blattId payload
	 * when buying.
	 */
	private String selectedBlatt = null;
	/**
	 * Spinner index, restored when the expanded sheet row is inflated again.
	 */
	private int selectedBlattPosition = 0;
	/**
	 * True when run took its path through the cache or download, false after falling back to
	 * assets; setProductIcon only fetches icons from the network when it is true.
	 */
	private boolean productListfromInternet = false;
	/**
	 * Set by readStream to the text of a newer message; run then posts DLG_MSG, and onCreateDialog
	 * clears it.
	 */
	private String msgText = null;
	/**
	 * Written by the loading thread; read by the click handlers and the adapter to map rows back
	 * to Product objects.
	 */
	private List<Product> productList = null;
	/**
	 * Dot-separated category path, for example "reso.maps"; the empty string stands for the top
	 * level.
	 */
	private String currentCategory = "";	// level beginning with the place where user clicked on level up (e.g. reso.maps)
	/**
	 * Shared by the worker threads and the UI thread; it shows the progress dialog and applies
	 * results on the UI thread.
	 */
	private final MyHandler handler = new MyHandler(this);
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// A missing extra means the top level; a subcategory instance receives the string put
			// by onListItemClick.
			String category = getIntent().getStringExtra(ARG_CURRENTCATEGORY);
			if (category == null) {
				currentCategory = "";
			}
			else {
				currentCategory = category;
			}
			
			setTitle(R.string.MENU_INAPPSHOP);
			// The list stays disabled until MyHandler receives MSG_PROGRESSDLG_DISMISS with the
			// loaded adapter.
			getListView().setEnabled(false);
			
			// Without billing nothing is loaded; the OK button of DLG_NOBILLING finishes the
			// activity.
			if (!LicenseManager.getInstance().isBillingEnabled()) {
				// dialog will finish activity
				showDialog(DLG_NOBILLING);
			}
			else {
				fillProducts();
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception ex) {
			Log.e(this, "Exception during activity's onCreate:", ex);
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView listView, View clickedView, int position, long id) {
    	// Rows carry only map data, so the id and payload are used to find the matching Product
    	// object.
    	String productId = ((Map<?,?>) getListAdapter().getItem(position)).get(ITEM_PRODUCT_ID).toString();
    	String payload = ((Map<?,?>) getListAdapter().getItem(position)).get(ITEM_PRODUCT_PAYLOAD).toString();
		Product product = getProductFromList(productId, payload);
		if (product != null) {
			// Category rows start a new instance of this activity, one level deeper; for a
			// synthesized Category, getCategory holds the full subcategory path.
			if (product instanceof Category) {
				Intent inAppShopIntent = new Intent(this, InAppShopActivity.class);
				inAppShopIntent.putExtra(InAppShopActivity.ARG_CURRENTCATEGORY, product.getCategory());
				startActivity(inAppShopIntent);
			}
			else {
		    	// Storing the position and redrawing makes getView inflate the expanded layout for
		    	// this row and the compact one for the others.
		    	selectedProduct = id;
		    	((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    }
	
	@Override
	public void onBackPressed() {
		// Leaving with back always reports RESULT_OK to the caller.
		setResult(RESULT_OK);
		finish();
	}
  
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the managed dialogs requested through showDialog; each case has a single button
		// that only closes the dialog, except DLG_NOBILLING, whose button finishes the activity.
		Dialog dialog = null;
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		
		switch (id) {
			case DLG_NOBILLING:
				bldr.setCancelable(false);
				bldr.setTitle(R.string.pluginsinstalled_title);
				bldr.setMessage(R.string.inapp_nobillingenabled);
				bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	finish();
				                }
				            });
				dialog = bldr.create();
				break;
				
			case DLG_BILLINGERROR:
				bldr.setCancelable(false);
				bldr.setTitle(R.string.nodataaccesstitle);
				bldr.setMessage(R.string.inapp_nobillingpossible);
				bldr.setPositiveButton(R.string.cancelbutton_label, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	dialog.dismiss();
				                }
				            });
				dialog = bldr.create();
				break;
				
			case DLG_MSG:
				bldr.setCancelable(false);
				bldr.setTitle(R.string.pluginsinstalled_title);
				bldr.setMessage(msgText);
				bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	dialog.dismiss();
				                }
				            });
				// Cleared once taken into the dialog. readStream only sets it again for a message
				// id above the stored Settings.inAppShopLastMsgId, so a later refresh does not
				// post the same message again.
				msgText = null;
				dialog = bldr.create();
				break;
				
			case DLG_PURCHASEERROR:
				bldr.setCancelable(false);
				bldr.setTitle(R.string.pluginsinstalled_title);
				bldr.setMessage(msgText);
				bldr.setPositiveButton(R.string.cancelbutton_label, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	dialog.dismiss();
				                }
				            });
				dialog = bldr.create();
				break;
			
			case DLG_NOACCESSKEY:
				bldr.setCancelable(false);
				bldr.setTitle(R.string.pluginsinstalled_title);
				bldr.setMessage(R.string.inapp_noaccesskey);
				bldr.setPositiveButton(R.string.cancelbutton_label, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	dialog.dismiss();
				                }
				            });
				dialog = bldr.create();
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are added; returning true keeps the menu enabled while the action bar
		// provides up navigation.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar up arrow closes this level, the same as back but without setting a
	    // result.
	    case android.R.id.home:
	    	finish();
	    	break;
			
		default:
			break;
		}
	    return true;
	}
	
	/**
	 * Called by the button click action in the layout xml file.
	 * <p>
	 * 
	 * @param view the view that was clicked on.
	 */
	public void onInfoButtonClicked(View view) {
		// Reads the info link of the row at the selectedProduct position, so it relies on a row
		// having been selected first.
		String infoLink = ((Map<?,?>) getListAdapter().getItem((int) selectedProduct)).get(ITEM_PRODUCT_INFOLINK).toString();
		try {
			// An exception while opening the link, such as no app being able to view it, is only
			// logged.
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(infoLink));
			startActivity(viewIntent);
		}
		catch (Exception ex) {
			Log.i(this, "Could not open product info page:", ex);
		}
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only results of the purchase intent started with RC_REQUEST are handled; a RESPONSE_CODE
    	// of 0 is success in Play billing, and a missing code defaults to 1 and is ignored.
    	if (data != null && requestCode == RC_REQUEST) {
        	try {
	        	int responseCode = data.getIntExtra("RESPONSE_CODE", 1); 
	        	if (responseCode == 0) {
	        		LicenseManager.getInstance().processPurchaseResponse(this, data);
	        	}
        	}
        	catch (Exception ex) {
        		Log.e(this, "Error during purchase response processing:", ex);
        	}
    	}
    }
	
	/**
	 * Called by the button click action in the layout xml file.
	 * <p>
	 * 
	 * @param view the view that was clicked on.
	 */
	public void onBuyButtonClicked(View view) {
		// check if access keys are valid
		String accessKey = LicenseManager.getInstance().getAccessKey();
		// A missing or empty access key blocks the purchase; checkInstallation(false) is triggered
		// and DLG_NOACCESSKEY explains it.
		if (accessKey == null || accessKey.length() == 0) {
			// access key not set -> dialog
			LicenseManager.getInstance().checkInstallation(false);
			showDialog(DLG_NOACCESSKEY);
		}
		else {
		    // do purchase
	    	String productId = ((Map<?,?>) getListAdapter().getItem((int) selectedProduct)).get(ITEM_PRODUCT_ID).toString();
	    	String payload = ((Map<?,?>) getListAdapter().getItem((int) selectedProduct)).get(ITEM_PRODUCT_PAYLOAD).toString();
			Product product = getProductFromList(productId, payload);
			// Plugin ids are separate apps, so the Play Store details page is opened instead of
			// starting billing.
			if (productId.startsWith("ch.corridor5.opm.plugins")) {
				// start google play intent
			    Intent startMarket = new Intent(Intent.ACTION_VIEW);
			    startMarket.setData(Uri.parse("market://details?id=" + productId));
			    startActivity(startMarket);
			    
			    // after called plugin, just refresh product list and processing the result is done by the standard mechanism
			    fillProducts();
			}
			else if (product != null) {
	    		try {
					// The payload depends on the product type. A map sheet gets "blattId=" plus
					// the spinner choice, for example "blattId=1166". Period products get the
					// current date-time in the default locale format. Region and tile packages get
					// the payload from the XML, and all others get an empty string.
					if (PRODUCT_ID_SWISSTOPOBLATT.equals(productId)) {
						String blattNr = "blattId=" + selectedBlatt;
						LicenseManager.getInstance().purchaseProduct(this, product, blattNr);
			    	}
					else if (PRODUCT_ID_GEOPORTAL_1MONTH.equals(productId)) {
						String periodStart = DateFormat.getDateTimeInstance().format(new Date());
						LicenseManager.getInstance().purchaseProduct(this, product, periodStart);
					}
					else if (PRODUCT_ID_GEOPORTAL_1YEAR.equals(productId)) {
						String periodStart = DateFormat.getDateTimeInstance().format(new Date());
						LicenseManager.getInstance().purchaseProduct(this, product, periodStart);
					}
					else if (productId != null && productId.startsWith(PRODUCT_ID_PRO_1YEAR_BASE)) {
						String periodStart = DateFormat.getDateTimeInstance().format(new Date());
			    		LicenseManager.getInstance().purchaseProduct(this, product, periodStart);
			    	}
			    	else if (productId.startsWith(PRODUCT_ID_SWISSTOPOREGION)) {
						LicenseManager.getInstance().purchaseProduct(this, product, product.getPayload());
			    	}
			    	else if (productId.equals(PRODUCT_ID_SWISSTOPO100) || productId.equals(PRODUCT_ID_SWISSTOPO500) || productId.equals(PRODUCT_ID_SWISSTOPO1000)) {
						LicenseManager.getInstance().purchaseProduct(this, product, product.getPayload());
			    	}
			    	else {
						LicenseManager.getInstance().purchaseProduct(this, product, "");
			    	}
				}
				catch (Exception ex) {
					// Any failure while starting the purchase shows the billing error dialog and
					// is logged as a warning.
					showDialog(DLG_BILLINGERROR);
					Log.w(this, "Error during purchase initialization:", ex);
				}
				
				// refresh the list
				fillProducts();
			}
		
			// disable listview
			getListView().setEnabled(false);
		}
	}
	
	/**
	 * called when product list has to be refreshed e.g. after a product purchase
	 */
	private void fillProducts() {
		// Shows the progress dialog on the calling UI thread before the worker starts;
		// MSG_PROGRESSDLG_DISMISS dismisses it.
		handler.setTitle(getString(R.string.inapp_updating));
		new Thread(this, "FillProducts Thread").start();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// Cache rule: a file that exists, is non-empty and was modified less than
			// CACHE_TIMEOUT ago is used without a download. For example, a file written 23 hours
			// ago gives 82,800,000 < 86,400,000, so it is reused.
			boolean doReadFromInternet = true;
			
			// read products from internet
			productListfromInternet = true;
			String cacheFileName = getCacheDir() + File.separator + PRODUCTLIST_FILE;
			File tmpFile = new File(cacheFileName);
			if (tmpFile.exists() && tmpFile.length() > 0) {
				if (System.currentTimeMillis() - tmpFile.lastModified() < CACHE_TIMEOUT) {
					doReadFromInternet = false;
				}
			}

			if (doReadFromInternet) {
	    		HttpGet request = new HttpGet("https://www.shop.example/shop/" + PRODUCTLIST_FILE);
		    	HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
		    	// Only a 200 response overwrites the cache; otherwise the older cache file, if
		    	// any, is still read below.
		    	if (response.getStatusLine().getStatusCode() == 200) {
		    	    // write file
		    	    writeToCacheFile(PRODUCTLIST_FILE, response.getEntity().getContent());
				}
			}
			
	    	// read product list
	    	String cacheFilePath = getCacheDir() + File.separator + PRODUCTLIST_FILE;
			// If there is no cache file, opening it throws and the catch below loads the asset
			// instead. readStream returns null when neither the current language nor "en" has
			// products.
			productList = readStream(new FileInputStream(cacheFilePath), "UTF-8");
		}
		catch (Exception ex) {
			// read products from assets
			Log.i(this, "Could not read products from internet:", ex);
			// Falling back to the bundled list also switches setProductIcon to load icons from
			// assets.
			try {
				productListfromInternet = false;
				productList = readStream(getAssets().open(PRODUCTLIST_FILE), "UTF-8");
			}
			catch (Exception ex1) {
				// already logged
			}
		}
		// Price and subscription data come from LicenseManager for the loaded list; failures are
		// logged at debug level and the list is shown anyway.
		try {
			// update products with price information
			LicenseManager.getInstance().getProductPrices(productList);

			// update products with subscriptions
			LicenseManager.getInstance().getSubscriptionPrices(productList);
		}
		catch (Exception ex) {
			Log.d(this, "Exception during product price retrieval.", ex);
		}
			
		// build list
		List<Map<String,Object>> itemList = new ArrayList<Map<String,Object>>();
		for (Product product: productList) {
			Map<String,Object> productMap = new HashMap<String,Object>();
			productMap.put(ITEM_PRODUCT_NAME, product.getName());
			productMap.put(ITEM_PRODUCT_DESCRIPTION, product.getDescription());
			productMap.put(ITEM_PRODUCT_ICON, product.getIconUrl());
			productMap.put(ITEM_PRODUCT_INFOLINK, product.getInfoUrl());
			productMap.put(ITEM_PRODUCT_ID, product.getId());
			productMap.put(ITEM_PRODUCT_MANAGED, product.isManaged());
			productMap.put(ITEM_PRODUCT_CATEGORY, product.getCategory());
			productMap.put(ITEM_PRODUCT_STATE, product.getState()); 
			productMap.put(ITEM_PRODUCT_PAYLOAD, product.getPayload()); 
			productMap.put(ITEM_PRODUCT_PRICE, product.getPrice());
			
			itemList.add(productMap);
		}
		
		// Keys and view ids are paired by index; the entries with id 0 match no view, so
		// SimpleAdapter keeps those values in the map without binding them.
		String[] keys = { ITEM_PRODUCT_NAME, ITEM_PRODUCT_DESCRIPTION, ITEM_PRODUCT_ICON, ITEM_PRODUCT_INFOLINK, ITEM_PRODUCT_ID, ITEM_PRODUCT_MANAGED, ITEM_PRODUCT_CATEGORY, ITEM_PRODUCT_STATE, ITEM_PRODUCT_PRICE };
		int[] ids = new int[] { R.id.prod_name, R.id.prod_desc, R.id.prod_icon, 0, 0, 0, 0, R.id.prod_state, R.id.prod_price };
		
		// show list
		MyCustomAdapter adapter = new MyCustomAdapter(this, itemList, R.layout.inappshop_item, keys, ids);
		// The adapter is handed to the UI thread because setListAdapter and enabling the list must
		// happen there.
		Message msg = new Message();
		msg.what = MSG_PROGRESSDLG_DISMISS;
		msg.obj = adapter;
		handler.sendMessage(msg);
		
		// show messages if necessary
		if (msgText != null && msgText.length() > 0) {
			msg = new Message();
			msg.what = MSG_SHOWDLG;
			msg.obj = DLG_MSG;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Reads the products from the Input stream specified.
	 * 
	 * @param inputStream InputStream with the products
	 * @param encoding Encoding
	 * @return List of products, null if no products found
	 * @throws Exception if a problem occurs during parsing
	 */
	private List<Product> readStream(InputStream inputStream, String encoding) throws Exception {
		// Two-letter language code of the device, for example "de", used to choose the product
		// list and the messages.
		String currentLanguage = Locale.getDefault().getLanguage();
		
		// contains all eligible products grouped by language
		Map<String, List<Product>> productListByLanguage = new HashMap<String, List<Product>>();
		
		// read version from manifest
		int currentVersion = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream, encoding);

			// getName is null for text and document events, so those fall into the else branch.
			String elementName = parser.getName();
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (elementName != null) {
					if ("product".equals(elementName) && eventType == XmlPullParser.START_TAG) {
						Product product = new Product();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if ("name".equals(attrName)) {
								product.setName(attrValue);
							}
							else if ("description".equals(attrName)) {
								product.setDescription(attrValue);
							}
							else if ("icon".equals(attrName)) {
								product.setIconUrl(attrValue);
							}
							else if ("infolink".equals(attrName)) {
								product.setInfoUrl(attrValue);
							}
							else if ("id".equals(attrName)) {
								product.setId(attrValue);
							}
							else if ("managed".equals(attrName)) {
								product.setManaged(Boolean.parseBoolean(attrValue));
							}
							else if ("category".equals(attrName)) {
								product.setCategory(attrValue);
							}
							else if ("minVersion".equals(attrName)) {
								product.setMinVersion(Integer.parseInt(attrValue));
							}
							else if ("lang".equals(attrName)) {
								product.setLanguage(attrValue);
							}
							else if ("isFree".equals(attrName)) {
								product.setFree(Boolean.parseBoolean(attrValue));
							}
							else if ("payload".equals(attrName)) {
								product.setPayload(attrValue);
							}
							else if ("productImage".equals(attrName)) {
								product.setProductImage(attrValue);
							}
							else if ("subscription".equals(attrName)) {
								product.setSubscription(Boolean.parseBoolean(attrValue));
							}
						}
						
						// Products that need a newer app version are dropped. A product whose
						// category equals currentCategory becomes a normal row. One whose category
						// lies exactly one level below becomes a Category row named after that
						// category. For example, at level "reso" a product in "reso.maps" creates
						// the row "reso.maps", while one in "reso.maps.ch" is not shown.
						if (product.getMinVersion() <= currentVersion) {
							if(product.getCategory().equals(currentCategory)) {
								// create product entry
								insertIntoList(product, productListByLanguage);
							}
							else if (isDirectChild(currentCategory, product.getCategory())) {
								// create category entry
								Product productCategory = new Category();
								productCategory.setId(product.getCategory());
								productCategory.setLanguage(product.getLanguage());
								productCategory.setName(product.getCategory());
								productCategory.setCategory(product.getCategory());
								insertIntoList(productCategory, productListByLanguage);
							}
						}
					}
					else if ("msg".equals(elementName) && eventType == XmlPullParser.START_TAG) {
						// All msg attributes are collected first, so their order in the XML does
						// not matter.
						HashMap<String, Object> map = new HashMap<String, Object>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							map.put(attrName, attrValue);
						}
						
						// process new message
						try {
							String lang = (String) map.get(ITEM_MSG_LANGUAGE);
							int msgId = Integer.parseInt((String) map.get(ITEM_MSG_ID));
							// Only a message with an id above the last shown one and in the device
							// language is taken. Its id is then stored, so a later msg element
							// needs a still higher id to replace it.
							if (msgId > Settings.inAppShopLastMsgId && currentLanguage.equals(lang)) {
								msgText = (String) map.get(ITEM_MSG_TEXT);
								Settings.inAppShopLastMsgId = msgId;
							}
						}
						catch (Exception ex) {
							// id is not numeric
						}
					}
				}
				else {
					// The text of non-element events is read and discarded.
					parser.getText();
				}
	
				eventType = parser.next();
				elementName = parser.getName();
			}
		}
		catch (Exception ex) {
			// Parse errors go back to run, which then falls back to the asset list; the finally
			// block closes the stream on every path.
			throw ex;
		}
		finally {
			try {
				inputStream.close();
			}
			catch (Exception ex1) {
				// ignore
			}
		}
		
		// return products in current language
		List<Product> result = productListByLanguage.get(currentLanguage);
		if (result == null) {
			// no product in current language, so return english ones
			result = productListByLanguage.get("en");
		}
		return result;
	}
	
	/**
	 * ordered insert product into product list including category check
	 * @param product product to insert
	 * @param productListByLanguage product list to add to
	 */
	private void insertIntoList(Product product, Map<String, List<Product>> productListByLanguage) {
		// The list for a language is created the first time a product in that language arrives.
		List<Product> result = productListByLanguage.get(product.getLanguage());
		if (result == null) {
	    	result = new ArrayList<Product>();
	    	productListByLanguage.put(product.getLanguage(), result);
	    }
		
		int listIndex  = 0;
		boolean isFound = false;

		// determine position in list depending on category and type (categories first)
		for (Product listedProduct: result) {
			String currentName = listedProduct.getName();
			String productName = product.getName();
					
    		// Compares exact classes rather than using instanceof, because Category is assigned to
    		// a Product variable and must be told apart from a plain Product.
    		if (product.getClass().equals(Product.class)) {
    			// A product is placed after every category. For example, inserting "Tiles" into
    			// [category a.b, Maps, Zoom] skips a.b, passes Maps and stops before Zoom, giving
    			// [a.b, Maps, Tiles, Zoom].
    			if (listedProduct.getClass().equals(Category.class)) {
    				++listIndex;
    				continue;
    			}
    			// A product is inserted before the first product whose name sorts after it; equal
    			// names go after the existing entry.
    			if (currentName.compareToIgnoreCase(productName) > 0) {
    				break;
    			}
    		}
    		else {
    			// it is a category, so insert before first product
    			if (listedProduct.getClass().equals(Product.class)) {
    				// A category is inserted before the first plain product, so categories stay at
    				// the top.
    				break;
    			}
    			// An identical name means several products share this subcategory; the entry
    			// already exists and is not duplicated. The check is case-sensitive, while the
    			// ordering ignores case.
    			if (currentName.equals(productName)) {
    				isFound = true;
    				break;
    			}
    			if (currentName.compareToIgnoreCase(productName) > 0) {
    				break;
    			}
    		}

			++listIndex;						
    	}

		if (!isFound) {
			result.add(listIndex, product);
		}
	}
	
	/**
	 * returns if a product category is a direct child of first param
	 * 
	 * @return true if and only if subCategory is a subcategory of category and there is no 
	 * other level between category and subcategory.
	 */
	private boolean isDirectChild(String category, String subCategory) {
		int catLevel = getCategoryLevel(category);
		int subCatLevel = getCategoryLevel(subCategory);
		
		return subCategory.startsWith(category)	
					&& ((category != null && category.length() != 0) ? catLevel == subCatLevel - 1 : subCatLevel == 0);
	}
	
	/**
	 * returns category level from category string (simply count the . separators). So the level 
	 * starts with 0.
	 * 
	 * @param category category string
	 * @return category level
	 */
	private int getCategoryLevel(String category) {
		// Strips every character except dots and counts what remains: "" and "reso" give 0, and
		// "a.b.c" gives 2.
		return category.replaceAll("[^.]", "").length();
	}
	
	/**
	 * Writes an InputStream to the file specified. Partly files are deleted.
	 * 
	 * @param fileName File name
	 * @param inputStream InputStream to write
	 */
	private void writeToCacheFile(String fileName, InputStream inputStream) {
		try {
			FileOutputStream fileOutstream = null;
			try {
				fileOutstream = new FileOutputStream(getCacheDir() + File.separator + fileName);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					fileOutstream.write(buffer, 0, len);
				}
				// Closed before decoding so that the whole file is on disk when it is checked.
				fileOutstream.close();
				
		        // check bitmap integrity, invalid non-xml files are removed
				Bitmap bmp = BitmapFactory.decodeFile(getCacheDir() + File.separator + fileName);
		        if (bmp != null) {
		        	bmp.recycle();
		        }
		        else if (!fileName.endsWith(".xml")) {
		        	// cleanup
		        	new File(getCacheDir() + File.separator + fileName).delete();
		        }
			}
			catch (Exception ex) {
				// cleanup
				Log.i(this, "Could not write stream to file:", ex);
				try {
					if (fileOutstream != null) {
						fileOutstream.close();
					}
				}
				catch (Exception ex1) {
					// already logged
				}
				
				// After a failed write, the partial file is deleted so the age-based cache checks
				// do not take it as valid.
				new File(getCacheDir() + File.separator + fileName).delete();
			}
		}
		finally {
			try {
				// The input stream is closed on every path, including success.
				inputStream.close();
			}
			catch (Exception ex1) {
				// ignore
			}
		}
	}
	
	/**
	 * Returns the product from the list with the id specified (maybe null if not found).
	 */
	private Product getProductFromList(String id, String payload) {
		// Linear scan over the loaded list; both id and payload must match. Returns null when
		// nothing matches.
		for (Product product: productList) {
			if (product.getId().equals(id) && product.getPayload().equals(payload)) {
				return product;
			}
		}
		return null;
	}

	/**
	 * Simple adapter class with special inflating.
	 *
	 */
    private class MyCustomAdapter extends SimpleAdapter implements Runnable {
    	private LayoutInflater mInflater;
    	private MsgParameter msgParameter = null;	// used for passing parameters to run()
    	
    	public MyCustomAdapter() {
    		super(null, null, 0, null, null);
    		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	}
    	
    	public MyCustomAdapter(Context context, List<? extends Map<String, ?>> productList, int resource, String[] from, int[] to) {
    		super(context, productList, resource, from, to);
    		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	}
 
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		// Resolves the Product for this row the same way the click handlers do, using id and
    		// payload.
    		String id = ((Map<?,?>) getListAdapter().getItem(position)).get(ITEM_PRODUCT_ID).toString();
	    	String payload = ((Map<?,?>) getListAdapter().getItem(position)).get(ITEM_PRODUCT_PAYLOAD).toString();
    		Product selectedProduct = getProductFromList(id, payload);
    		
    		// Rows other than the selected one use the compact layout; the selected row uses an
    		// expanded layout with buy controls.
    		if (position != InAppShopActivity.this.selectedProduct) {
	    		if (convertView == null || convertView.getId() != R.layout.inappshop_item) {
	    			convertView = mInflater.inflate(R.layout.inappshop_item, null);
	
	    			// apply adapter
	    			convertView = super.getView(position, convertView, parent);
	    			
	    			// set product icon
	    			String bmpUrl = selectedProduct.getIconUrl();
	    			setProductIcon(convertView, bmpUrl);
	    			
	    			// set text color depending if installable
	    			if (!selectedProduct.isInstallable()) {
	    				((TextView) convertView.findViewById(R.id.prod_state)).setTextColor(Color.RED);
	    			}
	    			else {
	    				((TextView) convertView.findViewById(R.id.prod_state)).setTextColor(Color.GREEN);
	    			}
	    		}
    		}
	    	else {
	    		if (convertView == null
	    				|| (convertView.getId() != R.layout.inappshop_selecteditem && convertView.getId() != R.layout.inappshop_selecteditem_combox)) {
	    			// The sheet product gets a layout with a sheet spinner; all other products get
	    			// the standard expanded layout, and their product image is downloaded.
	    			if (InAppShopActivity.PRODUCT_ID_SWISSTOPOBLATT.equals(id)) {
	    				convertView = mInflater.inflate(R.layout.inappshop_selecteditem_combox, null);
	    				
	    				// set current selection if existing
	    				Spinner blattSpinner = (Spinner) convertView.findViewById(R.id.blattSpinner);
	    				// Restores the previous choice when the row is inflated again after a
	    				// redraw.
	    				if (selectedBlatt != null) {
	    					blattSpinner.setSelection(selectedBlattPosition);
	    				}
	    				blattSpinner.setOnItemSelectedListener(
	    					new AdapterView.OnItemSelectedListener() {
	    						public void onItemSelected(AdapterView<?> spinnerView, View viewInSpinner, int position, long id) {
	    							Spinner blattSpinner = (Spinner) spinnerView;
	    							selectedBlatt = blattSpinner.getSelectedItem().toString();

	    							// extract selected blatt
	    							selectedBlatt = selectedBlatt.substring(selectedBlatt.indexOf("(") + 1, selectedBlatt.indexOf(")"));
	    							
	    							selectedBlattPosition = position;
	    							downloadBlattMap(spinnerView, selectedBlatt);
	    						}
	
	    						public void onNothingSelected(AdapterView<?> spinnerView) {
	    							selectedBlatt = null;
	    							selectedBlattPosition = 0;
	    						}
	    					}
    					);
	    			}
	    			else if (id.startsWith(PRODUCT_ID_SWISSTOPOREGION)) {
	    				convertView = mInflater.inflate(R.layout.inappshop_selecteditem, null);
	    				downloadRegionMap(convertView, selectedProduct);
	    			}
	    			else {
	    				convertView = mInflater.inflate(R.layout.inappshop_selecteditem, null);
	    				downloadRegionMap(convertView, selectedProduct);
	    			}

	    			// apply adapter
	    			convertView = super.getView(position, convertView, parent);

	    			// set product icon
		    		String bmpUrl = selectedProduct.getIconUrl();
		    		setProductIcon(convertView, bmpUrl);
		
	    			// set text color depending if installable
		    		if (!selectedProduct.isInstallable()) {
		    			// The buy button is enabled only for installable products.
		    			convertView.findViewById(R.id.prod_button_buy).setEnabled(false);
	    				((TextView) convertView.findViewById(R.id.prod_state)).setTextColor(Color.RED);
	    			}
		    		else {
		    			convertView.findViewById(R.id.prod_button_buy).setEnabled(true);
	    				((TextView) convertView.findViewById(R.id.prod_state)).setTextColor(Color.GREEN);
	    			}
		    		
	    			// Free products keep the buy button but show an install label.
	    			if (selectedProduct.isFree()) {
	    				((Button) convertView.findViewById(R.id.prod_button_buy)).setText(R.string.inapp_installbutton2);
	    			}
	    		}
	    	}
			
			return convertView;
		}


    	/**
         * downloads the map image of the region specified and updates the imageView specified
         */
    	private void downloadRegionMap(View view, Product selectedProduct) {
    		try {
    			// Any MalformedURLException, from a bad or missing image address, is only logged,
    			// and no thread or download starts.
    			msgParameter = new MsgParameter(new URL(selectedProduct.getProductImage()), (ImageView)view.findViewById(R.id.prod_img));
    	    	// Shows a progress dialog; run always sends MSG_IMGLOADING_DISMISS, which
    	    	// dismisses it.
    	    	handler.setTitle(getString(R.string.pleasewait_txt));
    			new Thread(this, "DownloadRegionMap Thread").start();
    		}
        	catch (MalformedURLException ex) {
        		Log.i(this, "URL not valid ", ex);
	    	}
    	}
        
    	/**
         * downloads the blatt map of the blatt specified and updates the imageView specified
         */
    	private void downloadBlattMap(View view, String blattId) {
    		try {
    			// The spinner's third ancestor is taken to be the row view, so that the image view
    			// next to the spinner can be found; this depends on how deeply the layout nests
    			// the spinner.
    			View parent = (View) view.getParent().getParent().getParent();
    			// The preview image address is the overview base plus the sheet id plus ".jpg".
    			msgParameter = new MsgParameter(new URL(SWISSTOPO_BLATTINFO_URL + blattId + ".jpg"), (ImageView)parent.findViewById(R.id.prod_img));
    	    	handler.setTitle(getString(R.string.pleasewait_txt));
    			new Thread(this, "DownloadBlattMap Thread").start();
    		}
        	catch (MalformedURLException ex) {
        		Log.i(this, "URL not valid ", ex);
	    	}
    	}
    	
    	/**
    	 * Sets the product icon url retrieved from xml file
    	 */
    	private void setProductIcon(View view, String bitmapUrl) {
    		// Icon sources, by priority: a "res:" prefix names a drawable that is scaled to 48x48;
    		// otherwise a path present in assets loads from there; otherwise, if the list came
    		// from the network, the file is taken from the cache or downloaded. Failures are
    		// logged and leave the icon unset.
    		try {
	    		ImageView imageView = (ImageView) view.findViewById(R.id.prod_icon);
	    		if (!bitmapUrl.startsWith("res:")) {
	    			boolean isInAssets;
	    			try {
		    			// Probes whether the asset exists by opening and closing it; any failure
		    			// counts as not present.
		    			getAssets().open(bitmapUrl).close();
		    			isInAssets = true;
	    			}
	    			catch (Throwable tr) {
	    				isInAssets = false;
	    			}
	    			
		    		if(productListfromInternet && !isInAssets) {
		    			boolean doReadFromInternet = true;
		    			// The cache file is named after the last path segment only, and it follows
		    			// the same 24-hour freshness rule as the product list.
		    			String bitmapFileName = Uri.parse(bitmapUrl).getLastPathSegment(); // Nur der Filename aus dem Productlistenpfad hernehmen.
						File tmpFile = new File(getCacheDir() + File.separator + bitmapFileName);
						if (tmpFile.exists() && tmpFile.length() > 0) {
							if (System.currentTimeMillis() - tmpFile.lastModified() < CACHE_TIMEOUT) {
								doReadFromInternet = false;
							}
						}

						if (doReadFromInternet) {
				    		// The icon path from the XML is appended to the shop base address;
				    		// writeToCacheFile removes the response if it does not decode as a
				    		// bitmap.
				    		HttpGet request = new HttpGet("https://www.shop.example/shop/" + bitmapUrl);
					    	HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);

				    		// write image
				    	    writeToCacheFile(bitmapFileName, response.getEntity().getContent());
						}

						// set bitmap image
						Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(getCacheDir() + File.separator + bitmapFileName));
						bmp.setDensity(0xFE);
						imageView.setImageBitmap(bmp);
		    		}
		    		else {
		    			Bitmap bmp = BitmapFactory.decodeStream(getAssets().open(bitmapUrl));
	    				bmp.setDensity(0xFE);
		    			imageView.setImageBitmap(bmp);
		    		}
	    		}
	    		else {
	    			// For "res:icon_maps" the drawable name looked up in Settings.PACKAGE is
	    			// "icon_maps".
	    			String resourceId = bitmapUrl.substring("res:".length());

	    			// load and scale to 48x48 pixels
			        Bitmap bmp = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(resourceId, "drawable", Settings.PACKAGE));
			        // createScaledBitmap may return the same bitmap when it is already 48x48, so
			        // the original is recycled only when a new one was made.
			        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, 48, 48, true);
			        if (scaledBmp != bmp) {
			        	bmp.recycle();
			        }
    				scaledBmp.setDensity(0xFE);
			        imageView.setImageBitmap(scaledBmp);
	    		}
			}
			catch (Exception ex) {
				Log.i(this, "Could not retrieve product icon from " + bitmapUrl, ex);
			}
    	}
 
    	@Override
		public void run() {
    		try {
	    		File tmpFile = new File(getCacheDir() + File.separator + getFilenameFromURL(msgParameter.imageUrl));
	    		if (!tmpFile.exists()) {
		    		HttpGet request = new HttpGet(msgParameter.imageUrl.toExternalForm());
			    	HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(request);
		    	    // write the blatt map
		    	    writeToCacheFile(getFilenameFromURL(msgParameter.imageUrl), response.getEntity().getContent());
	    		}
    		}
    		catch (Exception ex) {
    			Log.i(this, "Could not retrieve blatt map for blatt " + msgParameter.imageUrl, ex);
    		}

    		// update image
			Message msg = new Message();
			// Sent even after a failed download, so the progress dialog is always dismissed; the
			// handler then tries to decode whatever is in the cache.
			msg.what = MSG_IMGLOADING_DISMISS;
			msg.obj = msgParameter;
			handler.sendMessage(msg);
			// Cleared after posting; the message keeps its own reference to the parameters.
			msgParameter = null;
		}
    }
    
	/**
     * Handler for updating activity from other threads.
     */
    private static class MyHandler extends Handler {
    	private ProgressDialog progressDialog = null;
    	private String title = null;
    	private final WeakReference<InAppShopActivity> activity;
        public MyHandler(InAppShopActivity prefActivity) {
            activity = new WeakReference<InAppShopActivity>(prefActivity);
        }

        public void setTitle(String title) {
        	this.title = title;
        	// Each call opens a new progress dialog and keeps only the newest one in
        	// progressDialog, which dismissProgressDlg then closes. In the shown code it is called
        	// from the UI thread.
        	progressDialog = ProgressDialog.show(activity.get(), "", title, true);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESSDLG_DISMISS:
                	dismissProgressDlg();
                	// Installs the adapter built by run and re-enables the list that onCreate or
                	// the buy handler disabled.
                	activity.get().setListAdapter((MyCustomAdapter) msg.obj);
                	activity.get().getListView().setEnabled(true);
                	break;

                case MSG_SHOWDLG:
                	// msg.obj holds a boxed dialog id such as DLG_MSG.
                	activity.get().showDialog(((Integer)msg.obj).intValue());
                	break;

                case MSG_IMGLOADING_DISMISS:
                	dismissProgressDlg();
                	MsgParameter param = (MsgParameter) msg.obj;
                	try {
                		// Decodes the image from the cache file named after its URL; if that
                		// fails, the image view is cleared and the failure is logged.
                		Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(activity.get().getCacheDir() + File.separator + activity.get().getFilenameFromURL(param.imageUrl)));
                    	bmp.setDensity(0xFE);
                		param.imageView.setImageBitmap(bmp);
            		}
            		catch (Exception ex) {
            			param.imageView.setImageBitmap(null);
            			Log.i(this, "Could not set bitmap for blatt " + activity.get().selectedBlatt, ex);
            		}
                	param.clear();
                	break;
                	
                case MSG_AWAITDLG_DISMISS:
                	dismissProgressDlg();
                	activity.get().getListView().setEnabled(true);
                	break;
            }
        }
        
        private void dismissProgressDlg() {
        	try {
        		// Dismissing can fail, for example once the window is gone; such errors are
        		// swallowed.
        		if (progressDialog != null && progressDialog.isShowing()){
        			progressDialog.dismiss();
        		}
			}
			catch (Exception ex) {
				// dismiss not possible here
			}
        }
    }

	/**
	 * returns the filename of an URL
	 * 
	 * @param url URL of the file
	 * @return file name in URL path
	 */
	public String getFilenameFromURL(URL url) {
		String stringUrl = url.toExternalForm();
		// Returns everything from the last slash onward, including the slash: "a/b/c.jpg" gives
		// "/c.jpg". Callers append this to the cache directory and a separator.
		return stringUrl.substring(stringUrl.lastIndexOf("/"));
	}
}
