package ch.corridor5.opm.billing;

import android.database.Cursor;

import ch.corridor5.opm.billing.LicenseManager.PurchaseState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as Google Play reports it and as the Purchased table stores it.
 * <p>
 * None of the strings is ever null: LicenseDbFactory binds them with bindString, which rejects
 * null, and PurchasedItemsRefresher compares them with equals.
 */
public class PurchaseOrder {
	private String orderId = "";
	private String productId = "";
	private long purchaseDate = 0L;
	private PurchaseState purchaseState = PurchaseState.NONE;
	private String payload = "";
	private String token = "";
	private String signature = "";
	private long latestCheck = 0L;
	private String rawData = "";

	/**
	 * Reads the current row of a Purchased query whose columns are, in this order: orderId,
	 * productId, purchaseDate, purchaseState, payload, token, signature, latestCheck, rawData.
	 */
	public PurchaseOrder(Cursor resultSet) {
		orderId = nonNull(resultSet.getString(0));
		productId = nonNull(resultSet.getString(1));
		purchaseDate = resultSet.getLong(2);
		try {
			purchaseState = PurchaseState.valueOf(resultSet.getString(3));
		}
		catch (Exception e) {
			// An unknown or missing state counts as no purchase.
			purchaseState = PurchaseState.NONE;
		}
		payload = nonNull(resultSet.getString(4));
		token = nonNull(resultSet.getString(5));
		signature = nonNull(resultSet.getString(6));
		latestCheck = resultSet.getLong(7);
		// Rows written before the rawData column was added hold NULL there.
		rawData = nonNull(resultSet.getString(8));
	}

	/**
	 * Parses the purchase JSON Google Play returns (INAPP_PURCHASE_DATA), e.g.
	 * {"orderId":"...","packageName":"...","productId":"...","purchaseTime":1345678900000,
	 * "purchaseState":0,"developerPayload":"...","purchaseToken":"..."}. The JSON itself is kept as
	 * raw data, to be echoed to the product server.
	 *
	 * @throws JSONException if the text is not a JSON object.
	 */
	public PurchaseOrder(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		orderId = json.optString("orderId");
		productId = json.optString("productId");
		purchaseDate = json.optLong("purchaseTime");
		// Google Play states: 0 purchased, 1 canceled, 2 refunded.
		switch (json.optInt("purchaseState", -1)) {
			case 0:
				purchaseState = PurchaseState.PURCHASED;
				break;
			case 1:
				purchaseState = PurchaseState.CANCELED;
				break;
			case 2:
				purchaseState = PurchaseState.REFUNDED;
				break;
			default:
				purchaseState = PurchaseState.NONE;
		}
		payload = json.optString("developerPayload");
		token = json.optString("purchaseToken");
		rawData = purchaseData;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductId() {
		return productId;
	}

	public long getPurchaseDate() {
		return purchaseDate;
	}

	public PurchaseState getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(PurchaseState purchaseState) {
		this.purchaseState = purchaseState;
	}

	public String getPayload() {
		return payload;
	}

	public String getToken() {
		return token;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = nonNull(signature);
	}

	public String getRawData() {
		return rawData;
	}

	@Override
	public String toString() {
		return "PurchaseOrder[orderId=" + orderId + ", productId=" + productId + ", purchaseDate=" + purchaseDate
				+ ", purchaseState=" + purchaseState + ", payload=" + payload + ", token=" + token + ", latestCheck="
				+ latestCheck + "]";
	}
}
