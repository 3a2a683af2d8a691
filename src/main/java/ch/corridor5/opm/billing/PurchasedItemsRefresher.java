/*
 * Reloads owned in-app products and then subscriptions from the Google Play billing service on a
 * background thread, paging with continuation tokens. Each returned purchase is reconciled with
 * the local license database: unknown orders are added (purchased ones as IMPORTED), matching
 * orders get a mapped state and fresh signature, and differing ones are replaced. The code
 * returned by doInBackground picks the follow-up in onPostExecute: on success a PurchasesVerifier
 * is started, and without billing the stored purchases may be reset. A static flag reports whether
 * a refresh is under way.
 */
package ch.corridor5.opm.billing;

import android.os.AsyncTask;
import android.os.Bundle;

import ch.corridor5.opm.billing.LicenseManager.PurchaseState;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import java.util.List;

/**
 * Uses the InApp Billing Version 3 (Google Play) to reload the state of all purchased items.
 */
public class PurchasedItemsRefresher extends AsyncTask<Void, Void, Integer> {

    /**
     * These codes pass only from doInBackground to onPostExecute.
     */
    private static final int RESULTCODE_OK = 0;
    private static final int RESULTCODE_NOBILLING = 1;
    private static final int RESULTCODE_FAILURE = 2;
    
    /**
     * Static, so shared by all instances; it is set at the start of doInBackground and cleared at
     * the end of onPostExecute.
     */
    private static boolean isRunning = false;
    
    @Override
    protected Integer doInBackground(Void... params) {
        
        isRunning = true;
        // Names the worker thread after the class, so it can be told apart from other threads.
        Thread.currentThread().setName(this.getClass().getSimpleName());
        
        //---
        // Check if we have an service binding to the In-App Billing Library V3
        //---
        if (! LicenseManager.getInstance().isBillingEnabled()) {
            // Returned without contacting Google; onPostExecute then checks the billing service
            // and may reset stored purchases.
            return RESULTCODE_NOBILLING;
        }
            
        //---
        // Contact Google
        //---
        try {
            // The loop first pages through "inapp" items, then switches once to "subs"; a null
            // token asks for the first page.
            String itemType = "inapp";
            String continuationToken = null;

            // Blocks this background thread until the service is available, before
            // getBillingService is used.
            LicenseManager.getInstance().waitForBillingServiceAvailable();
            boolean doLoopAgain;
            do {

                //---
                // Get the product details
                //---
                Bundle ownedItems = LicenseManager.getInstance().getBillingService().getPurchases(3, Settings.PACKAGE, itemType, continuationToken);
                // Zero means success; any other code ends the whole refresh with
                // RESULTCODE_FAILURE, leaving items already processed in the database.
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatureList    = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // The data and signature lists are read in parallel, so index i of one belongs
                    // to index i of the other.
                    for (int i=0; i<purchaseDataList.size(); i++) {
                        String  signature = signatureList.get(i);
                        PurchaseOrder purchaseOrderGoogle = new PurchaseOrder( purchaseDataList.get(i) );
                        purchaseOrderGoogle.setSignature(signature);

                        //---
                        // Check the existence of the item in our database.
                        //---
                        PurchaseOrder purchaseOrderDb = LicenseDbFactory.getInstance().getPurchaseOrder( purchaseOrderGoogle.getOrderId() );
                        //---
                        // Case 1: item is not in our database.
                        //---
                        if (purchaseOrderDb == null) {
                            // An order with an empty order id is consumed at once and not stored.
                            if (purchaseOrderGoogle.getOrderId().length() == 0) {
                                PurchasesVerifier.consumePurchase( purchaseOrderGoogle );
                            }
                            else {
                                //Purchased items unknown to our database are flagged as imported.
                                if (purchaseOrderGoogle.getPurchaseState() == PurchaseState.PURCHASED) {
                                    // Only PURCHASED becomes IMPORTED; other states are stored as
                                    // received, and PurchasesVerifier later collects IMPORTED
                                    // orders for a notification.
                                    purchaseOrderGoogle.setPurchaseState(PurchaseState.IMPORTED);
                                }
                                LicenseDbFactory.getInstance().addPurchaseOrder( purchaseOrderGoogle );
                            }
                        }
                        //---
                        // Case 2: item is already in our database.
                        //---
                        else {
                            //First check if it different from the received item.
                            if (compareOrders( purchaseOrderGoogle, purchaseOrderDb)) {
                               // All key fields match, so the stored row is kept and only its
                               // state and signature change; for example, a PURCHASED item becomes
                               // CHECK so it is verified again.
                               purchaseOrderDb = mapPurchaseState(purchaseOrderGoogle, purchaseOrderDb);
                               purchaseOrderDb.setSignature( purchaseOrderGoogle.getSignature() );
                               LicenseDbFactory.getInstance().updatePurchaseOrder( purchaseOrderDb );
                            }
                            else {
                                // The fields differ, so the stored row is replaced by Google's
                                // version.
                                LicenseDbFactory.getInstance().deletePurchaseOrder( purchaseOrderDb );
                                // Passing the same object twice maps its state in place.
                                purchaseOrderGoogle = mapPurchaseState(purchaseOrderGoogle, purchaseOrderGoogle);
                                LicenseDbFactory.getInstance().addPurchaseOrder( purchaseOrderGoogle );
                            }
                        }
                    }
                    
                    // A non-null token means more pages of the current item type remain; it is
                    // passed in the next getPurchases call.
                    if (continuationToken != null) {
                        //There are more packets...
                        doLoopAgain = true;
                    }
                    else {
                        if ("inapp".equals(itemType)) {
                            // This switch happens only once; when "subs" returns no token, the
                            // loop ends.
                            itemType = "subs";    //Multiple calls needed (one for inapp & one for subscriptions)
                            doLoopAgain = true;
                        }
                        else {
                            //All items loaded.
                            doLoopAgain = false;
                        }
                    }
                }
                else {
                    Log.w(this, "Error during getPurchases, RESPONSE_CODE = " + response);
                    return RESULTCODE_FAILURE;
                }
            }
            while (doLoopAgain);
            
            return RESULTCODE_OK;
        }
        catch (Exception e) {
            Log.e(this, "Could not retrieve purchase states:", e);
            return RESULTCODE_FAILURE;
        }
    }
    
    /**
     * Writes the mapped state into orderInDb and returns that same object: PURCHASED becomes
     * CHECK, CANCELED and REFUNDED keep their name, and any other state becomes NONE.
     */
    private PurchaseOrder mapPurchaseState(PurchaseOrder orderFromGoogle, PurchaseOrder orderInDb) {
        switch (orderFromGoogle.getPurchaseState()) {
            case PURCHASED:
                orderInDb.setPurchaseState( PurchaseState.CHECK );
                break;
            case CANCELED:
                orderInDb.setPurchaseState( PurchaseState.CANCELED );
                break;
            case REFUNDED:
                orderInDb.setPurchaseState( PurchaseState.REFUNDED );
                break;
            default:
                orderInDb.setPurchaseState( PurchaseState.NONE );
        }
        return orderInDb;
    }
    
    /**
     * True only when order id, payload, product id, token and purchase date all match.
     */
    private boolean compareOrders(PurchaseOrder receivedOrder, PurchaseOrder localOrder) {
        return receivedOrder.getOrderId() .equals(localOrder.getOrderId()) &&
               receivedOrder.getPayload() .equals(localOrder.getPayload()) &&
               receivedOrder.getProductId().equals(localOrder.getProductId()) &&
               receivedOrder.getToken()   .equals(localOrder.getToken()) &&
               receivedOrder.getPurchaseDate() == localOrder.getPurchaseDate();
    }


    @Override
    public void onPostExecute(Integer resultCode) {

        // Runs on the UI thread after doInBackground; RESULTCODE_FAILURE falls to default and
        // starts nothing.
        switch (resultCode) {
            case RESULTCODE_OK:
                PurchasesVerifier purchaseVerifier = new PurchasesVerifier();
                // Verification starts only after a successful refresh, so it works on the
                // reconciled database.
                purchaseVerifier.execute();
                break;
            case RESULTCODE_NOBILLING:
                //Crash save to check if no item has the "disabled" state. If so, all items are reset to a normal state.
                if (! LicenseManager.getInstance().checkBillingService()) {
                    // Stored purchases are reset only when checkBillingService returns false.
                    LicenseDbFactory.getInstance().resetPurchases();
                }
                break;
            default:
        }
        
        // Cleared after any follow-up task has been started.
        isRunning = false;
    }

    
    /**
     * Returns the shared flag, which is true from the start of doInBackground until onPostExecute
     * finishes.
     */
    public static boolean isRunning() {
        return isRunning;
    }
}
