/*
 * Stand-in for Google Play's In-app Billing v3 service (the Play Store's service bound with the
 * action "com.android.vending.billing.InAppBillingService.BIND"). It answers unpaid: billing is
 * supported, nothing is owned, every requested product has a price, and a purchase ends not
 * bought (getBuyIntent answers RESPONSE_CODE 1, user canceled, without a BUY_INTENT).
 *
 * Only test code may make it answer "paid", through addOwnedPurchase; nothing in the app does.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends Service {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** A purchase Google Play reports as owned: item type ("inapp" or "subs"), purchase JSON, signature. */
    private static class OwnedPurchase {
        final String itemType;
        final String purchaseData;
        final String signature;

        OwnedPurchase(String itemType, String purchaseData, String signature) {
            this.itemType = itemType;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    /** Empty unless test code fills it. */
    private static final List<OwnedPurchase> ownedPurchases = new ArrayList<OwnedPurchase>();

    /** For tests only: makes getPurchases report this purchase as owned. */
    public static synchronized void addOwnedPurchase(String itemType, String purchaseData, String signature) {
        ownedPurchases.add(new OwnedPurchase(itemType, purchaseData, signature));
    }

    /** For tests only: back to nothing owned. */
    public static synchronized void clearOwnedPurchases() {
        ownedPurchases.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> detailsList = new ArrayList<String>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    // A price of 1.00 to 20.00 that follows from the product id.
                    long priceMicros = (1 + Math.abs(sku.hashCode() % 20)) * 1000000L;
                    try {
                        JSONObject details = new JSONObject();
                        details.put("productId", sku);
                        details.put("type", type);
                        details.put("price", String.format(java.util.Locale.US, "CHF %.2f", priceMicros / 1000000.0));
                        details.put("price_amount_micros", priceMicros);
                        details.put("price_currency_code", "CHF");
                        details.put("title", sku);
                        details.put("description", sku);
                        detailsList.add(details.toString());
                    }
                    catch (JSONException e) {
                        // cannot happen with these values
                    }
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", detailsList);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> itemList = new ArrayList<String>();
            ArrayList<String> dataList = new ArrayList<String>();
            ArrayList<String> signatureList = new ArrayList<String>();
            synchronized (BillingServiceStandIn.class) {
                for (OwnedPurchase purchase : ownedPurchases) {
                    if (purchase.itemType.equals(type)) {
                        try {
                            itemList.add(new JSONObject(purchase.purchaseData).optString("productId"));
                        }
                        catch (JSONException e) {
                            itemList.add("");
                        }
                        dataList.add(purchase.purchaseData);
                        signatureList.add(purchase.signature);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", itemList);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
            result.putString("INAPP_CONTINUATION_TOKEN", null);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingServiceStandIn.class) {
                for (OwnedPurchase purchase : ownedPurchases) {
                    try {
                        if (new JSONObject(purchase.purchaseData).optString("purchaseToken").equals(purchaseToken)) {
                            ownedPurchases.remove(purchase);
                            return RESULT_OK;
                        }
                    }
                    catch (JSONException e) {
                        // not this one
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
