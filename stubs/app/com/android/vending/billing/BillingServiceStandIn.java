/*
 * Stand-in for Google Play's In-app Billing v3 service (the Play Store's service bound with the
 * action "com.android.vending.billing.InAppBillingService.BIND"). It answers unpaid: billing is
 * supported, nothing is owned, every requested product has a price, and a purchase ends not
 * bought (getBuyIntent answers RESPONSE_CODE 1, user canceled, without a BUY_INTENT).
 *
 * It never answers "paid"; a test that needs a purchase binds a billing service of its own.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends Service {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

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
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
