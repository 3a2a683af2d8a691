/*
 * Shows a confirmation dialog after an in-app purchase, or after a purchase fails or is canceled,
 * and can start a download of purchased Swisstopo map content. The static prepareAndStart methods
 * put a product id and payload, or a ready-made title and message, into the extras of an Intent
 * for this activity. onCreate reads those extras into fields. onStart maps the product id to a
 * dialog id. onCreateDialog then builds that dialog, and its buttons end the activity. The map
 * download client is opened in onCreate and closed in onDestroy.
 */
package ch.corridor5.opm.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseDbFactory;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.billing.PurchaseOrder;
import ch.corridor5.opm.mapdloader.MapDownloadJob;
import ch.corridor5.opm.mapdloader.MapDownloadServiceClient;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.model.france.FranceMapConfigurator;
import ch.corridor5.opm.model.swisstopo.SwisstopoMap;
import ch.corridor5.opm.model.swisstopo.SwisstopoMapConfigurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Shows the confirmation dialog for a purchased in-app product and, where
 * applicable, offers to download the purchased map content.
 */
public class ItemPurchasedActivity extends Activity {
	/**
	 * Intent extra keys that the static starters write and onCreate reads back; a product id
	 * routes to a product dialog, while title plus message feed the free-text dialog.
	 */
	public static final String EXTRA_PRODUCTID = "productId";
	public static final String EXTRA_PAYLOAD = "payload";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Key looked up in the parsed payload map to find the Swisstopo sheet for a single-sheet
	 * purchase.
	 */
	public static final String PAYLOAD_BLATTID = "blattId";

	//Swisstopo blätter
	public final static int DLG_SWISSTOPOBLATT = 4098;
	public final static int DLG_SWISSTOPOTILES = 4097;
	public final static int DLG_ADFREEVERSION = 4099;
	public final static int DLG_GEOPORTAIL1MONTH = 4100;
	public final static int DLG_GEOPORTAIL1YEAR = 4101;
	public final static int DLG_SWISSTOPOREGION = 4102;
	public final static int DLG_MAPS = 4103;
	public final static int DLG_PROVERSION = 4104;
	/**
	 * Distinct ids passed to showDialog and switched on in onCreateDialog; any other id ends the
	 * activity without a dialog.
	 */
	public final static int DLG_FREEMSG = 4096;
	
	/**
	 * These four fields stay null when the Intent or its extras are missing, which makes onStart
	 * fall through to finish.
	 */
	private String payload = null;
	private String productId = null;
	private String title = null;
	private String message = null;
	private MapDownloadServiceClient mapDownloadServiceClient=null;
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client is created unconditionally in onCreate, so it is always set by the time this
		// runs.
		mapDownloadServiceClient.close();
	}
	
	/**
	 * Mode 0 means success and passes the order's product id and payload, so onStart picks a
	 * product dialog. A positive mode uses the inapp_purchasecanceled message and a negative one
	 * the inapp_purchase_nok_check message; both route to the free-text dialog.
	 */
	public static void prepareAndStart4SingleOrder(Activity parentActivity, PurchaseOrder purchaseOrder, int mode) {
		if (mode==0) {
			Intent newMsgIntent = new Intent(parentActivity, ItemPurchasedActivity.class);
			newMsgIntent.putExtra(EXTRA_PRODUCTID, purchaseOrder.getProductId());
			newMsgIntent.putExtra(EXTRA_PAYLOAD, purchaseOrder.getPayload());
			parentActivity.startActivityForResult(newMsgIntent,0);
		} else if (mode>0) {
			Intent newMsgIntent = new Intent(parentActivity, ItemPurchasedActivity.class);
			newMsgIntent.putExtra(EXTRA_TITLE, parentActivity.getString(R.string.nodataaccesstitle));
			newMsgIntent.putExtra(EXTRA_MESSAGE, parentActivity.getString(R.string.inapp_purchasecanceled));
			parentActivity.startActivityForResult(newMsgIntent,0);			
		} else { //mode<0
			Intent newMsgIntent = new Intent(parentActivity, ItemPurchasedActivity.class);
			newMsgIntent.putExtra(EXTRA_TITLE, parentActivity.getString(R.string.nodataaccesstitle));
			newMsgIntent.putExtra(EXTRA_MESSAGE, parentActivity.getString(R.string.inapp_purchase_nok_check));
			parentActivity.startActivityForResult(newMsgIntent,0);			
		}
	}

	/**
	 * Re-checks each order against the license database by order id rather than trusting the
	 * list's own state. It then shows one summary through the main activity, not through ctx, so
	 * ctx only needs to resolve strings.
	 */
	public static void prepareAndStart4MultiOrder(Context ctx, List<PurchaseOrder> orderList) {
		int n_ok=0, n_nok=0;
		
		String title = ctx.getString(R.string.pluginsinstalled_title);

		//loop on all orders, counting missing or inactive ones as failed
		for (PurchaseOrder purchaseOrder : orderList) {
			PurchaseOrder order = LicenseDbFactory.getInstance().getPurchaseOrder(purchaseOrder.getOrderId());
			// An order counts as ok only if it is stored and ACTIVE; a null lookup or any other
			// state adds to the failure count.
			if (order!=null && order.getPurchaseState() == LicenseManager.PurchaseState.ACTIVE) {	
				//purchase ok				
				n_ok++;
			} else {
				//purchase missing or not active
				n_nok++;
			}				
		}

		//build message
		StringBuilder msgBuffer = new StringBuilder();
		// Sentences are appended in a fixed order: ok count, failure count, then the two follow-up
		// texts. For example, 2 active and 1 missing orders give ok1 with 2, nok1 with 1, ok2,
		// then nok2. With an empty list both counts stay 0, so the message is empty.
		if (n_ok>0) {
			msgBuffer.append(String.format(ctx.getString(R.string.inapp_reactivation_ok1), n_ok));
		}
		if (n_nok>0) {
			msgBuffer.append(String.format(ctx.getString(R.string.inapp_reactivation_nok1), n_nok));
		}
		if (n_ok>0) {
			msgBuffer.append(ctx.getString(R.string.inapp_reactivation_ok2));
		}
		if (n_nok>0) {
			msgBuffer.append(ctx.getString(R.string.inapp_reactivation_nok2));
		}
		
		//display message
		Intent newMsgIntent = new Intent(ctx, ItemPurchasedActivity.class);
		newMsgIntent.putExtra(EXTRA_TITLE, title);
		newMsgIntent.putExtra(EXTRA_MESSAGE, msgBuffer.toString());
		OutdoorAtlasApp.getMainActivity().startActivityForResult(newMsgIntent,0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client must exist before any dialog is built, because the Swisstopo dialogs query
		// and start it.
		this.mapDownloadServiceClient = new MapDownloadServiceClient(this);

		if (getIntent() != null && getIntent().getExtras() != null) {
			productId = getIntent().getExtras().getString(EXTRA_PRODUCTID);
			payload = getIntent().getExtras().getString(EXTRA_PAYLOAD);
			title = getIntent().getExtras().getString(EXTRA_TITLE);
			message = getIntent().getExtras().getString(EXTRA_MESSAGE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Exact ids are matched first, except the pro and region ids, which are matched by prefix.
		// Several products share one dialog: the three tile packs share DLG_SWISSTOPOTILES and the
		// five country or area ids share DLG_MAPS.
		if ("ch.corridor5.opm.inapp.adfree".equals(productId)) {
			showDialog(DLG_ADFREEVERSION);
		} else if (productId!=null && productId.startsWith("ch.corridor5.opm.inapp.pro.1year.")) {
			showDialog(DLG_PROVERSION);
		} else if ("ch.corridor5.opm.inapp.swissmap.blatt".equals(productId)) {
			showDialog(DLG_SWISSTOPOBLATT);
		} else if ("ch.corridor5.opm.inapp.swissmap.1000tiles".equals(productId)) {
			showDialog(DLG_SWISSTOPOTILES);
		} else if ("ch.corridor5.opm.inapp.swissmap.500tiles".equals(productId)) {
			showDialog(DLG_SWISSTOPOTILES);
		} else if ("ch.corridor5.opm.inapp.swissmap.100tiles".equals(productId)) {
			showDialog(DLG_SWISSTOPOTILES);
		} else if ("ch.corridor5.opm.inapp.geoportail.month".equals(productId)) {
			showDialog(DLG_GEOPORTAIL1MONTH);
		} else if ("ch.corridor5.opm.inapp.geoportail.year".equals(productId)) {
			showDialog(DLG_GEOPORTAIL1YEAR);
		} else if (productId!=null && productId.startsWith("ch.corridor5.opm.inapp.swissmap.region")) {
			showDialog(DLG_SWISSTOPOREGION);
		} else if ("ch.corridor5.opm.inapp.germany".equals(productId)) {
			showDialog(DLG_MAPS);
		} else if ("ch.corridor5.opm.inapp.austria".equals(productId)) {
			showDialog(DLG_MAPS);
		} else if ("ch.corridor5.opm.inapp.stirol".equals(productId)) {
			showDialog(DLG_MAPS);
		} else if ("ch.corridor5.opm.inapp.majorca".equals(productId)) {
			showDialog(DLG_MAPS);
		} else if ("ch.corridor5.opm.inapp.switzerland".equals(productId)) {
			showDialog(DLG_MAPS);
		} else {			
			// Unknown or absent product ids are only shown when a message was supplied, as the
			// failure and multi-order starters do.
			if (message != null) {
				showDialog(DLG_FREEMSG);
			} else {
				// Safety net if we get here without a known product or a message
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case fills the same inflated layout. The message is rendered with Html.fromHtml and
		// LinkMovementMethod so that links in the text can be tapped.
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.msginfodlg, null);

		switch(id) {
		case DLG_FREEMSG:
			TextView messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(message));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(this.title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The free-text dialog and the map dialog are the only ones that refresh the
					// map tables before closing.
					MapConfiguratorFactory.getInstance().refreshMapTables();
					finish();
				}
			});
			break;
		case DLG_PROVERSION:
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(getString(R.string.inapp_proversioncompleted)));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		case DLG_SWISSTOPOBLATT: {
			//Payload format is: blattId=$blattId$
			Map<String,String> payloadMap = parsePayload(payload);
			final MapArea mapArea=SwisstopoMap.getAreaForBlatt(payloadMap.get(PAYLOAD_BLATTID));
			final ArrayList<String> mapList=new ArrayList<String>();
			for (String mapName : SwisstopoMapConfigurator.SCALENAMES) {
				mapList.add(mapName);
			}
			
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			// A start button is only offered while no download is running; otherwise the
			// txblattcompleted2 text is shown and only the neutral OK remains.
			if (!mapDownloadServiceClient.isActive()) {
				messageTextView.setText(Html.fromHtml(getString(R.string.inapp_txblattcompleted)));
				bldr.setPositiveButton(R.string.mapdlg_startbutton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MapDownloadJob mapDownloadJob = new MapDownloadJob(mapList, mapArea, -1, 295L, false);
						mapDownloadServiceClient.start(OutdoorAtlasApp.getContext(), mapDownloadJob);
						finish();
					}
				});
			} else {			
				messageTextView.setText(Html.fromHtml(getString(R.string.inapp_txblattcompleted2)));
			}
			bldr.setView(v);
			break;
		}
		case DLG_SWISSTOPOREGION: {
			// A region id of -1 ends the activity, and returning null means no dialog is shown.
			int regionId = SwisstopoMap.getRegionId(productId);
			if (regionId==-1) {
				finish();
				return null;
			}

			ArrayList<String> mapList=new ArrayList<String>();
			for (String mapName : SwisstopoMapConfigurator.SCALENAMES) {
				mapList.add(mapName);
			}

			// The fourth argument scales with the region's sheet count at 295 per sheet, as in the
			// single-sheet case. A region of 4 sheets gives 1180. The area argument is null; the
			// sheet areas are added to the job's list afterwards.
			final MapDownloadJob mapDownloadJob = new MapDownloadJob(mapList, null, -1, SwisstopoMap.mRegionDefinition[regionId].length*295, false);
			for (String blattId: SwisstopoMap.mRegionDefinition[regionId]) {
				mapDownloadJob.getMapAreaList().add(SwisstopoMap.getAreaForBlatt(blattId));
			}

			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			if (!mapDownloadServiceClient.isActive()) {
				messageTextView.setText(Html.fromHtml(getString(R.string.inapp_txblattcompleted)));
				bldr.setPositiveButton(R.string.mapdlg_startbutton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mapDownloadServiceClient.start(OutdoorAtlasApp.getContext(), mapDownloadJob);
						finish();
					}
				});
			} else {			
				messageTextView.setText(Html.fromHtml(getString(R.string.inapp_txblattcompleted2)));
			}
			bldr.setView(v);
			
			break;
		}
		case DLG_SWISSTOPOTILES: {
			// Tile packs need no download step, so this dialog only confirms and closes.
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(getString(R.string.inapp_txtilecompleted)));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		}
		case DLG_ADFREEVERSION: {
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(getString(R.string.inapp_adfreecompleted)));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		}
		case DLG_MAPS: {
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(getString(R.string.inapp_mapscompleted)));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MapConfiguratorFactory.getInstance().refreshMapTables();
					finish();
				}
			});
			break;
		}
		case DLG_GEOPORTAIL1MONTH: {
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(getString(R.string.france_inapp1month)));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both Geoportail subscription dialogs reset this static field to 0 before
					// closing and differ only in their message resource.
					FranceMapConfigurator.lastTokenUpdate=0;
					finish();
				}
			});
			break;
		}
		case DLG_GEOPORTAIL1YEAR: {
			messageTextView = (TextView)v.findViewById(R.id.message);
			messageTextView.setText(Html.fromHtml(getString(R.string.france_inapp1year)));
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bldr.setTitle(R.string.pluginsinstalled_title);
			bldr.setView(v);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					FranceMapConfigurator.lastTokenUpdate=0;
					finish();
				}
			});
			break;
		}
		default:
			// Reached for any id outside the switch; null tells the framework that no dialog
			// exists.
			finish();
			return null;
		}
		AlertDialog dlg = bldr.create();
		return dlg;
	}

	/**
	 * Parse "payload" string. This field is a one line string with key-value pair
	 * format. The java.util.Properties cannot be used because the key-value pairs are
	 * separated by ',' and not '\n'
	 * @param payload the comma separated key=value pairs
	 */
	public static Map<String,String> parsePayload(String payload) {
		Map<String,String> result = new HashMap<String,String>();
		// Consecutive commas produce no empty tokens. Tokens without '=' are skipped, and each
		// pair is split at the first '='. For example, "blattId=12=a,x" gives {blattId: "12=a"}. A
		// repeated key keeps its last value, and an empty string gives an empty map.
		StringTokenizer tokenizer = new StringTokenizer(payload, ",");
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			if (line.indexOf("=")>-1) {
				String key = line.substring(0, line.indexOf("="));
				String value = line.substring(line.indexOf("=")+1);
				result.put(key, value);
			}
		}
		return result;
	}
}
