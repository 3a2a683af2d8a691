package ch.corridor5.opm.billing;

import android.os.AsyncTask;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.billing.LicenseManager.PurchaseState;
import ch.corridor5.opm.shop.ItemPurchasedActivity;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.SecurityEncoder;
import ch.corridor5.opm.utilities.Settings;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * For all the InApp purchases stored in our database that need to be checked,
 * the verifyPurchase method is called to verify them with the Outdoor-Atlas
 * product server. 
 *
 */
public class PurchasesVerifier extends AsyncTask<Void, Void, Void> {

    public static final int RESULTCODE_OK         = 0;
    public static final int RESULTCODE_FAILED     = -1;
    public static final int RESULTCODE_REJECTED   = -2;
    
    private static final String PRODUCTSERVER_URL = "http://appserver.example/outdoor-atlas/registeroption?";

    private static boolean isRunning = false;
    private List<PurchaseOrder> notificationList = new ArrayList<PurchaseOrder>();
    
    @Override
    protected Void doInBackground(Void... params) {
        
        isRunning = true;
        Thread.currentThread().setName(this.getClass().getSimpleName());

        //---
        // Get all products that need to be checked from our database.
        //---
        try {
            List<PurchaseOrder> purchaseOrderList = LicenseDbFactory.getInstance().getPurchaseOrders2BChecked();
            for (PurchaseOrder purchaseOrder : purchaseOrderList) {
                if (purchaseOrder.getPurchaseState() == PurchaseState.IMPORTED) {
                    notificationList.add( purchaseOrder );
                }
                int resultCode = verifyPurchase( purchaseOrder );
                Log.d(this, "Verification for " + purchaseOrder.getProductId() + " was " + resultCode);
            }
        }
        catch (Exception e) {
            Log.w(this, "Error during purchase verification.", e);
        }
        
        return null;
    }


    /**
     * Sends the details of the given PurchaseOrder to the Outdoor-Atlas product server to check
     * whether it is a valid InApp purchase.
     * <p>
     * Here is the sequence:
     * <p>
     *
     * 1. Step 1: Verify purchase state<br>
     *            Contacts the product server and sends all details of the purchase together
     *            with its signature.<br>
     *            
     *            Possible result codes are:<br>
     *            If the result code is "-1", the product server can not be contacted and the order
     *            is kept in state CHECK to be verified again later.<br>
     *            If the result code is "-2", the purchase was rejected and the order is deleted.<br>
     *            If the result code is "0", the purchase was accepted and the 2nd step is applied.
     * <p>
     *            
     * 2. Step 2: Consume purchase (only called when "0" from step 1)<br>
     *            The given purchase has been successfully verified, so we can consume it.
     * @param   purchaseOrder that includes all fields of a Google-Purchase entry.
     * @return  int, returncode ("0" only if the purchase was accepted and consumed)
     * @throws  Exception when the query can not be prepared.
     */
    public static int verifyPurchase(PurchaseOrder purchaseOrder) throws Exception {
        
        int resultCode = PurchasesVerifier.RESULTCODE_FAILED;
        
        //---
        // Step 1: Verify purchase state
        //---
        String query = prepareQuery( purchaseOrder );
        int productServerResponse = submitRequestToProductServer( query );
        switch (productServerResponse) {
            case PurchasesVerifier.RESULTCODE_REJECTED:
                //The product server rejected the purchase.
                //We delete this order immediately from our database!
                LicenseDbFactory.getInstance().deletePurchaseOrder( purchaseOrder );
                Log.e(PurchasesVerifier.class, "Verification for order " + purchaseOrder.getOrderId() + " failed! Query was:" + query + ", rawData=" + purchaseOrder.getRawData());
                resultCode = PurchasesVerifier.RESULTCODE_REJECTED;
                break;
            case PurchasesVerifier.RESULTCODE_FAILED:
            case PurchasesVerifier.RESULTCODE_OK:
                //Store the result of step 1
                if (productServerResponse == PurchasesVerifier.RESULTCODE_FAILED) {
                    //Something went wrong. Needs to be verified again.
                    purchaseOrder.setPurchaseState( PurchaseState.CHECK );
                    LicenseDbFactory.getInstance().updatePurchaseOrder( purchaseOrder );
                    resultCode = PurchasesVerifier.RESULTCODE_FAILED;
                }
                else {
                    purchaseOrder.setPurchaseState( PurchaseState.ACTIVE );
                    LicenseDbFactory.getInstance().updatePurchaseOrder( purchaseOrder );
                    
                    //---
                    // Step 2: Consume purchase
                    // --- 
                    boolean consumeSuccess = consumePurchase( purchaseOrder );
                    resultCode = consumeSuccess ? PurchasesVerifier.RESULTCODE_OK : PurchasesVerifier.RESULTCODE_FAILED;
                }
        }
        
        return resultCode;
    }
    
    /**
     * Consumes the given purchase at Google Play if its product is consumable.
     * <p>
     * Consumable are:
     * <p>
     *  - all maptiles (i.e. ch.corridor5.opm.inapp.swissmap.100tiles)
     *  - ch.corridor5.opm.inapp.swissmap.blatt
     *  - all regions (ch.corridor5.opm.inapp.swissmap.region...)
     *  - ch.corridor5.opm.inapp.adfree
     *  - ch.corridor5.opm.inapp.geoportail.month and ch.corridor5.opm.inapp.geoportail.year
     * 
     * @param purchaseOrder that needs to get consumed.
     * @return boolean, if true this call was successful.
     */
    public static boolean consumePurchase(PurchaseOrder purchaseOrder) {
        
        boolean result;
        try {
            String productId = purchaseOrder.getProductId();
            
            if (productId.equals("ch.corridor5.opm.inapp.swissmap.100tiles")  ||
                productId.equals("ch.corridor5.opm.inapp.swissmap.500tiles")  ||
                productId.equals("ch.corridor5.opm.inapp.swissmap.1000tiles") ||
                productId.equals("ch.corridor5.opm.inapp.swissmap.blatt")     ||
                productId.startsWith("ch.corridor5.opm.inapp.swissmap.region")||
                productId.equals("ch.corridor5.opm.inapp.adfree")) {
                
                LicenseManager.getInstance().getBillingService().consumePurchase(3, Settings.PACKAGE, purchaseOrder.getToken());
            }
            else if (productId.equals("ch.corridor5.opm.inapp.geoportail.month")  ||
                    productId.equals("ch.corridor5.opm.inapp.geoportail.year")) {
                LicenseManager.getInstance().getBillingService().consumePurchase(3, Settings.PACKAGE, purchaseOrder.getToken());
            }
            result = true;
        }
        catch (Exception e) {
            Log.e(PurchasesVerifier.class, "Could not consume product:" + purchaseOrder.toString(), e);
            result = false;
        }
        return result;
    }
    
    private static int submitRequestToProductServer(String query) {
        
        int result = RESULTCODE_FAILED;
        try {
            Log.d(PurchasesVerifier.class, "Contacting productserver with request " + query);
            HttpPost request = new HttpPost( PRODUCTSERVER_URL );
            request.setEntity( new StringEntity(query) );
            
            HttpClient httpClient = HttpConnectionPool.getInstance().getHttpClient();
            HttpResponse response = httpClient.execute( request );
            
            if (response.getStatusLine().getStatusCode() == 200) {
                result = RESULTCODE_OK;
                Log.d(PurchasesVerifier.class, "Productserver accepted purchase order.");
            }
            else {
                result = RESULTCODE_REJECTED;
                Log.d(PurchasesVerifier.class, "Productserver rejected purchase order.");
            }
        }
        catch (IOException e) {
            //Product server not reachable, reported as RESULTCODE_FAILED.
        }
        catch (Exception e) {
            Log.w(Security.class.getName(), "Could not contact product server:", e);
        }
        
        return result;
    }
    
    private static String prepareQuery(PurchaseOrder purchaseOrder) throws JSONException {

        StringBuffer buffer = new StringBuffer();
        
        //We try to echo the rawData returned from Google.
        if (purchaseOrder.getRawData() == null || purchaseOrder.getRawData().trim().length() == 0) {
            buffer.append("{");
            addToBuffer(buffer, "orderId",          purchaseOrder.getOrderId());                   buffer.append(",");
            addToBuffer(buffer, "packageName",      Settings.PACKAGE);                      buffer.append(",");
            addToBuffer(buffer, "productId",        purchaseOrder.getProductId());                 buffer.append(",");
            addToBuffer(buffer, "purchaseTime",     purchaseOrder.getPurchaseDate());              buffer.append(",");
            addToBuffer(buffer, "purchaseState",    PurchaseState.getGooglePlayState(purchaseOrder.getPurchaseState())); buffer.append(",");
            if (purchaseOrder.getPayload() != null && purchaseOrder.getPayload().length() > 0)  {
                addToBuffer(buffer, "developerPayload", purchaseOrder.getPayload());           buffer.append(",");
            }
            addToBuffer(buffer, "purchaseToken",    purchaseOrder.getToken());
            buffer.append("}");
        }
        else {
            buffer.append( purchaseOrder.getRawData());
        }
        buffer.append("&signature=");
        buffer.append( purchaseOrder.getSignature() );

        return SecurityEncoder.encode( buffer.toString(), "ENCODER_KEY_PLACEHOLDER" );
    }
    
    private static void addToBuffer(StringBuffer buffer, String name, Object value) {
        buffer.append("\"");
        buffer.append(name);
        buffer.append("\":");
        if (value instanceof Long) {
            buffer.append( value.toString());
        }
        else if (value instanceof Integer) {
            buffer.append( value.toString());
        }
        else {
            buffer.append("\"");
            buffer.append( value.toString());
            buffer.append("\"");
        }
    }
    
    @Override
    public void onPostExecute(Void result) {
        isRunning = false;
        if (! notificationList.isEmpty()) {
            ItemPurchasedActivity.prepareAndStart4MultiOrder( OutdoorAtlasApp.getContext(), notificationList );
        }
    }

    
    public static boolean isRunning() {
        return isRunning;
    }

}
